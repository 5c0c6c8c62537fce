/*
 * Three Robolectric tests run the work screens against data seeded by FieldWorkSeed. The first
 * covers the list, its keyword search and a row tap. The second covers the team filter round trip
 * through WorkFilterTeamActivity. The third covers a work's detail with its flight history, field
 * and related-task links. Each test logs in through its own StandInCloud, and tearDown stops it
 * and clears both SessionState.user and the saved user info. Screens are built from an explicit
 * intent or from the intent the previous screen started, and every value that loads asynchronously
 * is awaited with waitFor or waitForRows.
 */
package com.ixdenix.ags.view.activity.work

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ags.net.AgsNet
import app.ids.SessionState
import com.ixdenix.ags.R
import com.ixdenix.ags.view.activity.StandInCloud
import com.ixdenix.ags.view.activity.StandInCloud.Companion.waitFor
import com.ixdenix.ags.view.activity.blocks.BlockInfoActivity
import com.ixdenix.ags.view.activity.press
import com.ixdenix.ags.view.activity.task.TaskDetailActivity
import com.ixdenix.ags.view.activity.work.FieldWorkSeed.Companion.clickRow
import com.ixdenix.ags.view.activity.work.FieldWorkSeed.Companion.waitForRows
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The work records (manage menu's works tile), a work's detail and its related task, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class WorkScreensTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own StandInCloud.
     */
    private val cloud = StandInCloud("13800000153")
    /**
     * A getter, so the application is fetched from Robolectric's current environment on each use
     * rather than at construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        cloud.stop()
        // Both the in-memory user and the stored copy are cleared.
        SessionState.user = null
        AgsNet.saveUserInfo(null)
    }

    /**
     * Reads a TextView of a row that is already bound; the caller must first wait for the holder
     * to exist, or the !! throws.
     */
    private fun rowText(list: RecyclerView, position: Int, id: Int) =
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()

    @Test
    fun listsWorksSearchesThemAndOpensOne() {
        // The seed leaves two works, one per field, and waitForRows waits for both rows.
        val seed = FieldWorkSeed()
        val screen = Robolectric.buildActivity(WorkManageActivity::class.java, Intent(app, WorkManageActivity::class.java)).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.list)
        waitForRows(list, 2)
        assertEquals("Work records: 2", screen.findViewById<TextView>(R.id.work_count_text).text.toString())

        // The keyword search matches field name, number or farmer.
        val search = screen.findViewById<EditText>(R.id.search_edit)
        search.setText("Wang")
        // The search is fired through the editor's IME search action, as the keyboard would fire
        // it.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Only the south field's farmer is Wang, so one row remains; the wait also requires that
        // row to be bound and to show the new data rather than the old first row.
        assertTrue(waitFor { list.adapter?.itemCount == 1 && list.findViewHolderForAdapterPosition(0) != null
            && rowText(list, 0, R.id.item_block_name) == "South field" })
        assertEquals("Wang", rowText(list, 0, R.id.item_farmer_name))
        // The south work belongs to no task, so its task cell shows the task_name_empty string.
        assertEquals(app.getString(R.string.task_name_empty), rowText(list, 0, R.id.item_task_name))

        clickRow(list, 0)
        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(WorkDetailActivity::class.java.name, opened.component!!.className)
        // The expected id is read back from the server with the keyword South, so it is the work
        // the tapped row stands for.
        val southWork = runBlocking { AgsNet.getBlockWorks(1, 20, "South", null, null, null, null, null) }.first!!.list[0].workId
        // getLongExtra falls back to 0 when workId is missing, which fails the comparison.
        assertEquals(southWork, opened.getLongExtra("workId", 0))
    }

    /**
     * Popup views are looked up on the latest dialog, so the popup must be the most recently shown
     * dialog.
     */
    private fun popupView(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id)

    @Test
    fun filtersWorksByTeam() {
        FieldWorkSeed()
        val screen = Robolectric.buildActivity(WorkManageActivity::class.java, Intent(app, WorkManageActivity::class.java)).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.list)
        waitForRows(list, 2)

        // The filter popup's team row picks teams on the team filter screen.
        screen.findViewById<View>(R.id.team_filter_layout).press()
        // Drains pending main-thread work so the popup is showing before its team row is pressed.
        shadowOf(Looper.getMainLooper()).idle()
        popupView(R.id.ll_team).press()
        // The recorded intent is passed back to receiveResult below, so the result is matched to
        // the request that started the filter screen.
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(WorkFilterTeamActivity::class.java.name, pick.intent.component!!.className)
        val filter = Robolectric.buildActivity(WorkFilterTeamActivity::class.java, pick.intent).setup().get()
        val teams = filter.findViewById<ListView>(R.id.team_list)
        assertTrue(waitFor { teams.adapter.count == 1 })
        // Team A is the only team; clicking item 0 selects it before confirm sets the result
        // intent.
        teams.performItemClick(teams.adapter.getView(0, null, teams), 0, 0)
        filter.findViewById<View>(R.id.confirm).press()
        // The filter screen's result intent goes back to the manage screen as RESULT_OK, after
        // which the popup's team row shows the chosen team.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(filter).resultIntent)
        assertEquals("Team A", (popupView(R.id.tv_team) as TextView).text.toString())

        // The popup's search applies the team filter, and only the north sortie was flown by Team
        // A, so one row is left.
        popupView(R.id.tv_search).press()
        assertTrue(waitFor { list.adapter?.itemCount == 1 && list.findViewHolderForAdapterPosition(0) != null
            && rowText(list, 0, R.id.item_block_name) == "North field" })
        assertEquals("Team A", rowText(list, 0, R.id.item_group_name))
    }

    @Test
    fun workDetailShowsItsFieldFlightsAndRelatedTask() {
        val seed = FieldWorkSeed()
        // Filtering by the seeded task leaves the one work that holds the north field.
        val work = runBlocking { AgsNet.getBlockWorks(1, 20, null, null, null, null, seed.taskId, null) }.first!!.list[0]
        val detail = Robolectric.buildActivity(WorkDetailActivity::class.java,
            Intent(app, WorkDetailActivity::class.java).putExtra("workId", work.workId)).setup().get()
        // A lambda so each poll reads the current text again.
        val text = { id: Int -> detail.findViewById<TextView>(id).text.toString() }
        assertTrue(waitFor { text(R.id.blockName) == "North field" })
        // One sortie was flown over the north field.
        assertEquals("1", text(R.id.flightCount))
        assertEquals("Spring spraying", text(R.id.taskName))
        assertEquals("Team A", text(R.id.groupName))
        assertEquals("Li", text(R.id.farmerName))

        // The flight history totals the work's one 5-minute sortie.
        detail.findViewById<View>(R.id.flyHistory).press()
        val history = Robolectric.buildActivity(WorkFlyHistoryActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
        // The work's single sortie has a flightime of 300 s, shown as 5:00.
        assertTrue(waitFor { history.findViewById<TextView>(R.id.work_time).text.toString() == "5:00" })

        detail.findViewById<View>(R.id.blockInfo).press()
        val field = shadowOf(detail).nextStartedActivity
        assertEquals(BlockInfoActivity::class.java.name, field.component!!.className)
        // The field screen gets the north block id under blockId.
        assertEquals(seed.north, field.getLongExtra("blockId", 0))

        // A work with a task opens the related-task screen, which lists that task and opens its detail.
        detail.findViewById<View>(R.id.relatedTask).press()
        val related = shadowOf(detail).nextStartedActivity
        assertEquals(WorkRelatedTaskActivity::class.java.name, related.component!!.className)
        val screen = Robolectric.buildActivity(WorkRelatedTaskActivity::class.java, related).setup().get()
        val list = screen.findViewById<ListView>(R.id.listRelatedTasks)
        // The related-task list holds only the seeded task.
        assertTrue(waitFor { list.adapter.count == 1 })
        val row = list.adapter.getView(0, null, list)
        assertEquals("Spring spraying", row.findViewById<TextView>(R.id.textName).text.toString())
        assertEquals("Team A", row.findViewById<TextView>(R.id.textGroups).text.toString())
        // performItemClick with row 0 fires the list's item click listener, which starts the task
        // detail.
        list.performItemClick(row, 0, 0)
        val task = shadowOf(screen).nextStartedActivity
        assertEquals(TaskDetailActivity::class.java.name, task.component!!.className)
        // The task detail gets the task id under TASKID, and the default 0 would fail the
        // comparison.
        assertEquals(seed.taskId, task.getLongExtra("TASKID", 0))
    }
}
