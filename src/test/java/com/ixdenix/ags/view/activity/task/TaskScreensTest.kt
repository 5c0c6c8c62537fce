/*
 * Drives the task list, task detail and their sub-screens against the local server that `cloud`
 * starts for a service-provider user. FieldWorkSeed adds a task with a team, a field, a work
 * record and a sortie, which the assertions expect. The tests then build each screen from the
 * intent the previous one started, so the navigation is checked through intents. Server state is
 * read back with AgsNet calls, which confirm that finishing a task is stored on the server.
 */
package com.ixdenix.ags.view.activity.task

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ags.net.AgsNet
import app.ids.SessionState
import com.ixdenix.ags.R
import com.ixdenix.ags.model.AddTask
import com.ixdenix.ags.view.activity.StandInCloud
import com.ixdenix.ags.view.activity.StandInCloud.Companion.waitFor
import com.ixdenix.ags.view.activity.press
import com.ixdenix.ags.view.activity.work.FieldWorkSeed
import com.ixdenix.ags.view.activity.work.FieldWorkSeed.Companion.clickRow
import com.ixdenix.ags.view.activity.work.FieldWorkSeed.Companion.waitForRows
import com.ixdenix.ags.view.activity.work.WorkDetailActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The task list (a service provider's manage menu's tasks tile), a task's detail and its work records, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class TaskScreensTest {
    private val cloud = StandInCloud("13800000152", serviceProvider = true)
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        cloud.stop()
        SessionState.user = null
        AgsNet.saveUserInfo(null)
    }

    @Test
    fun listsTasksAndOpensOne() {
        val seed = FieldWorkSeed()
        // Added after the seed, so it is the newer task and the list holds two.
        runBlocking { assertNull(AgsNet.addTask(AddTask(null, "Autumn seeding", 1_600_000_000_000, 156, "", 5f, "", "", null, null))) }
        val screen = Robolectric.buildActivity(TaskManageActivity::class.java, cloud.openFromManageMenu(R.string.titleTask)).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.list)
        waitForRows(list, 2)
        assertEquals("Tasks: 2", screen.findViewById<TextView>(R.id.titleText).text.toString())
        // Newest first: the second task, then the seeded one with its team.
        assertTrue(waitFor { list.findViewHolderForAdapterPosition(1) != null })
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Spring spraying", row.findViewById<TextView>(R.id.manageTaskName).text.toString())
        assertEquals("Team A", row.findViewById<TextView>(R.id.manageTeam).text.toString())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.addButton).visibility)

        // Only the intent is checked here; no detail screen is built for row 1.
        clickRow(list, 1)
        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(TaskDetailActivity::class.java.name, opened.component!!.className)
        assertEquals(seed.taskId, opened.getLongExtra("TASKID", 0))

        // The new task has no work records yet.
        clickRow(list, 0)
        val detail = Robolectric.buildActivity(TaskDetailActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        assertTrue(waitFor { detail.findViewById<TextView>(R.id.task_name).text.toString() == "Autumn seeding" })
        assertEquals("0", detail.findViewById<TextView>(R.id.work_count).text.toString())
    }

    @Test
    fun taskDetailShowsFieldsTeamsRecordsAndSorties() {
        val seed = FieldWorkSeed()
        // Seeded before the detail loads, so the region resolves to "China".
        cloud.server.addCountry(156, "China", 0)
        val detail = Robolectric.buildActivity(TaskDetailActivity::class.java,
            Intent(app, TaskDetailActivity::class.java).putExtra("TASKID", seed.taskId)).setup().get()
        val text = { id: Int -> detail.findViewById<TextView>(id).text.toString() }
        assertTrue(waitFor { text(R.id.task_name) == "Spring spraying" })
        assertEquals("1", text(R.id.team_count))
        assertEquals("1", text(R.id.add_block))
        assertEquals("1", text(R.id.work_count))
        assertEquals("1", text(R.id.task_sortie_count))
        // The progress shown for the seed's one field: "1/1".
        assertEquals("1/1", text(R.id.block_progress))
        assertEquals("China", text(R.id.task_region))
        assertEquals(app.getString(R.string.task_status_ongoing), text(R.id.task_status))

        // The sorties row lists the task's sorties with their flight time: the one 5-minute sortie.
        detail.findViewById<View>(R.id.task_sorties_layout).press()
        val sorties = Robolectric.buildActivity(TaskSortiesListActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
        assertTrue(waitFor { sorties.findViewById<TextView>(R.id.tvTitle).text.toString() == app.getString(R.string.sortieCountFormat, 1) })
        // The one sortie's flight time, shown as 5 minutes.
        assertEquals("5", sorties.findViewById<TextView>(R.id.tvTotalDuration).text.toString())

        // The work records row lists the task's works; a record opens its work detail.
        detail.findViewById<View>(R.id.task_record_layout).press()
        val opened = shadowOf(detail).nextStartedActivity
        assertEquals(TaskRecordListActivity::class.java.name, opened.component!!.className)
        val records = Robolectric.buildActivity(TaskRecordListActivity::class.java, opened).setup().get()
        val list = records.findViewById<RecyclerView>(R.id.list)
        waitForRows(list, 1)
        assertEquals("Work records: 1", records.findViewById<TextView>(R.id.titleText).text.toString())
        assertEquals("North field", list.findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<TextView>(R.id.recordBlockName).text.toString())
        clickRow(list, 0)
        val work = shadowOf(records).nextStartedActivity
        assertEquals(WorkDetailActivity::class.java.name, work.component!!.className)
        // The work id is read from the server, filtered by the seed's task, to compare with the
        // extra the record row passed.
        val workId = runBlocking { AgsNet.getBlockWorks(1, 20, null, null, null, null, seed.taskId, null) }.first!!.list[0].workId
        assertEquals(workId, work.getLongExtra("workId", 0))

        // The creator edits the task on the new-task screen, filled from the detail.
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.edit_task).visibility)
        detail.findViewById<View>(R.id.edit_task).press()
        val edit = shadowOf(detail).nextStartedActivity
        assertEquals(TaskNewActivity::class.java.name, edit.component!!.className)
        assertEquals(seed.taskId, edit.getLongExtra("TASKID", 0))
        assertEquals("Spring spraying", edit.getStringExtra("task_name"))

        // Finishing the task, once confirmed, marks it complete on the server and on the screen.
        detail.findViewById<View>(R.id.finish_task).press()
        // Finishing happens only after the confirm dialog is accepted.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).press()
        assertTrue(waitFor { text(R.id.task_status) == app.getString(R.string.task_status_complete) })
        assertTrue(runBlocking { AgsNet.getTaskDetail(seed.taskId) }.first!!.isComplete)
        // Once the task is complete, the finish button is hidden.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.finish_task).visibility)
    }
}
