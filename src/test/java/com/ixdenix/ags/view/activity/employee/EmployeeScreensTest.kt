package com.ixdenix.ags.view.activity.employee

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import app.ags.net.AgsNet
import com.ixdenix.ags.R
import com.ixdenix.ags.model.AddUserInfo
import com.ixdenix.ags.view.activity.press
import com.ixdenix.ags.view.activity.team.ManageFixture
import com.ixdenix.ags.view.activity.team.confirmLatestDialog
import com.ixdenix.ags.view.activity.team.row
import com.ixdenix.ags.view.activity.team.waitFor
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
import org.robolectric.shadows.ShadowToast

/** The company's employees through the employee screens, logged in as the company's owner on the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class EmployeeScreensTest {
    private val fixture = ManageFixture()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = fixture.stop()

    /** Opens the screen [from] started for a result, lets [act] work on it, and hands its result back. */
    private fun <T : Activity> throughNext(from: Activity, cls: Class<T>, act: (T) -> Unit) {
        // nextStartedActivityForResult takes the most recent start off Robolectric's queue. It
        // must therefore run right after the press that caused the start, and only once per start.
        val started = shadowOf(from).nextStartedActivityForResult.intent
        assertEquals(cls.name, started.component!!.className)
        val screen = Robolectric.buildActivity(cls, started).setup().get()
        act(screen)
        waitFor("${cls.simpleName} to finish") { screen.isFinishing }
        // The child's recorded result code and data are passed back, so the list's result handling
        // runs as it would after a real return.
        shadowOf(from).receiveResult(started, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    /**
     * Names in list order. In both tests the owner appears first, under the company's name.
     */
    private fun EmployeeManageActivity.names() = items.map { it.userName }

    @Test
    fun addsEditsAndDeletesAnEmployee() {
        fixture.registerCompany("13800000001", "Farm Co")
        val manage = Robolectric.buildActivity(EmployeeManageActivity::class.java, Intent(app, EmployeeManageActivity::class.java)).setup().get()
        waitFor("the owner listed") { manage.names() == listOf("Farm Co") }

        manage.findViewById<View>(R.id.fab_add).press()
        throughNext(manage, EmployeeAddActivity::class.java) { add ->
            add.findViewById<EditText>(R.id.user_name).setText("Wang")
            add.findViewById<EditText>(R.id.user_account).setText("13800000005")
            add.findViewById<View>(R.id.submit_add).press()
            // No role chosen yet: nothing is sent.
            assertEquals(app.getString(R.string.please_choose_user_type), ShadowToast.getTextOfLatestToast())
            // Role 4 is checked again later: on the row as the user_type_4 label, and on the edit
            // screen as the checked radio button.
            add.findViewById<RadioButton>(R.id.user_type_4).press()
            add.findViewById<View>(R.id.submit_add).press()
        }
        waitFor("the new employee listed") { manage.names() == listOf("Farm Co", "Wang") }
        val wang = manage.row(1)
        assertEquals("13800000005", wang.findViewById<TextView>(R.id.phone).text.toString())
        assertEquals(app.getString(R.string.user_type_4), wang.findViewById<TextView>(R.id.type).text.toString())

        wang.findViewById<View>(R.id.content).press()
        throughNext(manage, EmployeeEditActivity::class.java) { edit ->
            val name = edit.findViewById<EditText>(R.id.user_name)
            waitFor("the employee's detail") { name.text.toString() == "Wang" }
            assertTrue(edit.findViewById<RadioButton>(R.id.user_type_4).isChecked)
            name.setText("Wang Wei")
            edit.findViewById<View>(R.id.submit_modify).press()
            // Saving the edit asks for confirmation. Accepting it lets the request go out, and the
            // screen finishes, which throughNext waits for.
            confirmLatestDialog()
        }
        waitFor("the edited name listed") { manage.names() == listOf("Farm Co", "Wang Wei") }

        // Delete also goes through a confirm dialog; the list shrinks back to the owner only after
        // it is accepted.
        manage.row(1).findViewById<View>(R.id.delete).press()
        confirmLatestDialog()
        waitFor("the employee gone") { manage.names() == listOf("Farm Co") }
        assertEquals(app.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun togglingTheStatusKeepsTheDataAuthority() {
        fixture.registerCompany("13800000001", "Farm Co")
        // The employee is added straight through AgsNet with dataAuth = 2. The test can then check
        // that disabling from the list leaves that value alone.
        runBlocking { assertNull(AgsNet.addUserInfo(AddUserInfo("13800000005", "Wang", 1, 3, dataAuth = 2))) }
        val manage = Robolectric.buildActivity(EmployeeManageActivity::class.java, Intent(app, EmployeeManageActivity::class.java)).setup().get()
        waitFor("the employee listed") { manage.names() == listOf("Farm Co", "Wang") }

        val status = manage.row(1).findViewById<TextView>(R.id.status)
        assertEquals(app.getString(R.string.disable), status.text.toString())
        status.press()
        // userStatus 2 on the list item marks the employee as disabled. The server detail then
        // shows isEnable 0, while dataAuth is still 2.
        waitFor("the employee disabled") { manage.items[1].userStatus == 2 }
        val detail = runBlocking { AgsNet.getEmployeeDetail(manage.items[1].userId).first!! }
        assertEquals(0, detail.isEnable)
        assertEquals(2, detail.dataAuth)
    }
}
