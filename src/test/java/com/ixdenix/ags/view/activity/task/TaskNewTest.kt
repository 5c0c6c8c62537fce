/*
 * Drives the new-task screen and the task-detail sub-screens against a stub server that `setUp`
 * starts and registers a user on before each test. AgsNet is also pointed at that server, so tests
 * seed and verify server data directly with `runBlocking` calls. The helpers do three jobs:
 * `waitFor` polls while idling the main looper, `find` searches a view tree, and `pick` runs a
 * list picker started for a result and hands its result back. One test creates a task through the
 * pickers and a region dialog, then edits it. Another edits a task with no crops, and the last
 * attaches a field, a team and a monitor account through their screens, checking each on the
 * server.
 */
package com.ixdenix.ags.view.activity.task

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ags.net.AgsNet
import app.config2.AppConfig
import app.farm.PlanStore
import app.ids.SessionState
import com.ixdenix.ags.R
import com.ixdenix.ags.model.AddTask
import com.ixdenix.ags.model.Block
import com.ixdenix.ags.repo.net.model.VerifyCodeInfo
import com.ixdenix.ags.view.activity.CropsActivity
import com.ixdenix.ags.view.activity.press
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

/** A task is created with crop, work type, field, region and start date through the screens, then edited. */
@RunWith(RobolectricTestRunner::class)
class TaskNewTest {
    /**
     * Assigned in setUp, so it is ready in every test and in tearDown.
     */
    private lateinit var server: StubServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = runBlocking {
        // port() is read only after start(), to build the API URL below.
        server = StubServer(0)
        server.start()
        val config = AppConfig(app)
        // The URL is stored in AppConfig as well as passed to AgsNet.init, so the screens and the
        // test calls reach the same server.
        config.server = "http://127.0.0.1:${server.port()}/api"
        AgsNet.init(app, config.server)
        PlanStore.init(app)
        AgsNet.smsSender = "vk"
        val phone = "13800000002"
        AgsNet.getVerifyCode(phone, VerifyCodeInfo.ACCOUNT_REGISTER)
        val code = server.verifyCode(phone)
        AgsNet.checkVerifyCode(phone, code, VerifyCodeInfo.ACCOUNT_REGISTER)
        AgsNet.registerByPhone(phone, "secret1", code, "Farm")
        val (user, _) = AgsNet.loginWithPassword(phone, "secret1")
        AgsNet.saveUserInfo(user, phone, "secret1")
        // Signs the user in as the login screen would, so the screens under test see a session.
        SessionState.user = user
        // With the flag on, the screens send their changes to the server rather than holding them
        // back.
        SessionState.networkAvailable = true
    }

    @After
    fun tearDown() {
        // Runs any callbacks still posted while the server is up, before it is stopped.
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
    }

    /**
     * Checks the condition before each idle, so a condition already true returns without idling.
     * It throws AssertionError with `what` after about 10 s, and the 20 ms sleep gives background
     * replies time to arrive.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what")
            Thread.sleep(20)
        }
    }

    /**
     * Depth-first and pre-order: the view itself is tested before its children, the first match
     * wins, and null comes back when nothing in the tree matches.
     */
    private fun find(view: View, match: (View) -> Boolean): View? = when {
        match(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), match) }
        else -> null
    }

    /**
     * Only views currently shown count, so a hidden view with the same id in the latest dialog is
     * skipped.
     */
    private fun dialogView(id: Int): View? = find(ShadowDialog.getLatestDialog().window!!.decorView) { it.id == id && it.isShown }

    /** Ticks the first row of a list screen, presses its confirm view and hands the result back. */
    private fun pick(from: Activity, click: Int, confirm: Int, opened: (Intent) -> Activity) {
        from.findViewById<View>(click).press()
        val started = shadowOf(from).nextStartedActivityForResult
        val picker = opened(started.intent)
        val list = picker.findViewById<RecyclerView>(R.id.list)
        // Waits until the list has rows and row 0 is bound, since the picker loads its rows from
        // the server.
        waitFor("rows") { (list.adapter?.itemCount ?: 0) > 0 && list.findViewHolderForAdapterPosition(0) != null }
        (find(list.findViewHolderForAdapterPosition(0)!!.itemView) { it is CheckBox } as CheckBox).press()
        picker.findViewById<View>(confirm).press()
        // Confirming with a row ticked must finish the picker with a result.
        assertTrue(picker.isFinishing)
        // Robolectric does not pass results between activities built separately, so the picker's
        // result intent is handed to `from` here with RESULT_OK.
        shadowOf(from).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
    }

    @Test
    fun createsATaskAndEditsIt() {
        // Only one crop and one work type are seeded, so the first row `pick` ticks is "Rice",
        // then "Spraying".
        val cropId = server.addCrop("Rice")
        val workTypeId = server.addWorkType("Spraying")
        server.addCountry(156, "China", 0)
        val field = Block(0, 0, "North field", arrayOf(doubleArrayOf(30.0, 120.0, 30.001, 120.0, 30.001, 120.001)),
            doubleArrayOf(), 2f, null, null, null)
        runBlocking { AgsNet.uploadBlocks(listOf(field)) }

        // TaskManage opens the new-task screen without extras.
        val screen = Robolectric.buildActivity(TaskNewActivity::class.java, Intent(app, TaskNewActivity::class.java)).setup().get()
        screen.findViewById<EditText>(R.id.task_name).setText("Spring spraying")
        screen.findViewById<EditText>(R.id.detailed).setText("East bank")
        screen.findViewById<EditText>(R.id.estimate).setText("12.5")

        // The crop picker confirms with fabConfirm, the work-type picker with addButton.
        pick(screen, R.id.crops_layout, R.id.fabConfirm) { Robolectric.buildActivity(CropsActivity::class.java, it).setup().get() }
        waitFor("crop name") { screen.findViewById<TextView>(R.id.crops_name).text.toString() == "Rice" }
        pick(screen, R.id.work_type_layout, R.id.addButton) { Robolectric.buildActivity(TaskOpeTypeActivity::class.java, it).setup().get() }
        waitFor("work type name") { screen.findViewById<TextView>(R.id.work_type_name).text.toString() == "Spraying" }

        screen.findViewById<View>(R.id.region_layout).press()
        waitFor("regions") { dialogView(R.id.recycler) != null }
        // Confirmed without choosing; with only country 156 seeded, the region becomes "China".
        dialogView(R.id.confirm)!!.press()
        assertEquals("China", screen.findViewById<TextView>(R.id.region_name).text.toString())

        screen.findViewById<View>(R.id.start_time_layout).press()
        (find(ShadowDialog.getLatestDialog().window!!.decorView) { it is Button && it.text == "OK" })!!.press()
        // Save is enabled only once name, crop, work type, region and start date are all filled.
        assertTrue(screen.findViewById<Button>(R.id.save).isEnabled)

        screen.findViewById<View>(R.id.save).press()
        var taskId = 0L
        // taskId is set inside the condition; 0 means the list has no task yet, so polling goes on
        // until the save reaches the server.
        waitFor("task on the server") {
            taskId = runBlocking { AgsNet.getTaskList(1, 20, null).first?.list?.firstOrNull()?.taskId ?: 0L }
            taskId != 0L
        }
        val created = runBlocking { AgsNet.getTaskDetail(taskId) }.first!!
        assertEquals("Spring spraying", created.taskName)
        // Ids come back as a string; with a single crop it is just that id.
        assertEquals("$cropId", created.cropIds)
        assertEquals("$workTypeId", created.workTypeIds)
        assertEquals(156, created.region)

        // TaskDetail's edit button passes the task's values.
        val edit = Robolectric.buildActivity(TaskNewActivity::class.java, Intent(app, TaskNewActivity::class.java)
            .putExtra("TASKID", taskId).putExtra("task_start_time", created.startTime).putExtra("task_name", created.taskName)
            .putExtra("task_geograp", created.regionName).putExtra("task_geop_detail", created.address)
            .putExtra("estimated_area", "12.5").putExtra("task_crop_cropIds", created.cropIds)
            .putExtra("task_work_typeIds", created.workTypeIds).putExtra("task_region", created.region)).setup().get()
        // The edit screen resolves the crop name from the ids in the background; waiting for it
        // means the ids are loaded before save is pressed.
        waitFor("crop name") { edit.findViewById<TextView>(R.id.crops_name).text.toString() == "Rice" }
        edit.findViewById<EditText>(R.id.task_name).setText("Summer spraying")
        edit.findViewById<View>(R.id.save).press()
        waitFor("edited name") { runBlocking { AgsNet.getTaskDetail(taskId) }.first?.taskName == "Summer spraying" }
        // second is the error of the call; null means the detail loaded without error.
        assertNull(runBlocking { AgsNet.getTaskDetail(taskId) }.second)
    }

    @Test
    fun editsATaskThatHasNoCrops() {
        // The task is added straight on the server with empty crop and work type ids, so no picker
        // runs.
        runBlocking { assertNull(AgsNet.addTask(AddTask(null, "Spring spraying", 1_600_000_000_000, 156, "", 3f, "East bank", "", null, null))) }
        val taskId = runBlocking { AgsNet.getTaskList(1, 20, null) }.first!!.list[0].taskId
        val task = runBlocking { AgsNet.getTaskDetail(taskId) }.first!!
        // TaskDetail's edit button passes the task's values, here empty crop and work type ids.
        val edit = Robolectric.buildActivity(TaskNewActivity::class.java, Intent(app, TaskNewActivity::class.java)
            .putExtra("TASKID", taskId).putExtra("task_start_time", task.startTime).putExtra("task_name", task.taskName)
            .putExtra("task_geograp", task.regionName).putExtra("task_geop_detail", task.address)
            .putExtra("estimated_area", "3.0").putExtra("task_crop_cropIds", task.cropIds)
            .putExtra("task_work_typeIds", task.workTypeIds).putExtra("task_region", task.region)).setup().get()
        edit.findViewById<EditText>(R.id.task_name).setText("Summer spraying")
        // Save must become enabled even though the task has no crop or work type ids.
        waitFor("save enabled") { edit.findViewById<Button>(R.id.save).isEnabled }
        edit.findViewById<View>(R.id.save).press()
        waitFor("edited name") { runBlocking { AgsNet.getTaskDetail(taskId) }.first?.taskName == "Summer spraying" }
    }

    @Test
    fun givesATaskFieldsTeamsAndMonitorAccounts() {
        val field = Block(0, 0, "North field", arrayOf(doubleArrayOf(30.0, 120.0, 30.001, 120.0, 30.001, 120.001)),
            doubleArrayOf(), 2f, null, null, null)
        runBlocking {
            AgsNet.uploadBlocks(listOf(field))
            assertNull(AgsNet.createGroup("Team A"))
            assertNull(AgsNet.addTask(AddTask(null, "Spring spraying", 1_600_000_000_000, 156, "", 3f, "East bank", "", null, null)))
        }
        val taskId = runBlocking { AgsNet.getTaskList(1, 20, null) }.first!!.list[0].taskId
        // Builds the intent each TaskDetail sub-screen expects: the task id and TASKSTATUS 2.
        val extras = { cls: Class<*> -> Intent(app, cls).putExtra("TASKID", taskId).putExtra("TASKSTATUS", 2) }

        // Fields: TaskDetail's add-field row.
        val blocks = Robolectric.buildActivity(TaskAddBlockActivity::class.java,
            extras(TaskAddBlockActivity::class.java).putExtra("TASKBLOCKIDS", "")).setup().get()
        val list = blocks.findViewById<RecyclerView>(R.id.list)
        // The field uploaded above is row 0, the only one.
        waitFor("fields") { (list.adapter?.itemCount ?: 0) > 0 && list.findViewHolderForAdapterPosition(0) != null }
        (find(list.findViewHolderForAdapterPosition(0)!!.itemView) { it is CheckBox } as CheckBox).press()
        blocks.findViewById<View>(R.id.tv_confirm).press()
        waitFor("fields saved") { blocks.isFinishing }
        // The server now lists the ticked field under the task.
        assertEquals(listOf("North field"), runBlocking { AgsNet.getBlockList(taskId) }.first!!.blocks.map { it.blockName })

        // Teams: TaskDetail's assign-team row.
        val teams = Robolectric.buildActivity(TaskAssignTeamActivity::class.java, extras(TaskAssignTeamActivity::class.java)).setup().get()
        val teamList = teams.findViewById<ListView>(R.id.teamListView)
        waitFor("teams") { teamList.adapter.count > 0 }
        // Selects team row 0 without a row view, as a tap on it would.
        teamList.performItemClick(null, 0, 0)
        teams.findViewById<View>(R.id.submitButton).press()
        // Polled, because the submit is sent in the background.
        waitFor("team saved") { runBlocking { AgsNet.getGroupList(taskId) }.first?.groups?.size == 1 }
        assertEquals("Team A", runBlocking { AgsNet.getGroupList(taskId) }.first!!.groups[0].groupName)

        // Monitor accounts: TaskDetail's add-account row.
        val accounts = Robolectric.buildActivity(TaskAddAcountActivity::class.java, extras(TaskAddAcountActivity::class.java)).setup().get()
        accounts.findViewById<View>(R.id.confirmButton).press()
        accounts.findViewById<EditText>(R.id.accountInput).setText("13800000009")
        accounts.findViewById<View>(R.id.addAccountText).press()
        val accountList = accounts.findViewById<ListView>(R.id.accountListView)
        waitFor("account listed") { accountList.adapter.count == 1 }
        // The added account shows in the list and is counted on the server as the task's one
        // monitor user.
        assertEquals(1, runBlocking { AgsNet.getTaskDetail(taskId) }.first!!.monitorUserCount)
    }
}
