/*
 * Drives the account screens under Robolectric against a StandInCloud signed in with one phone
 * number: phone and e-mail binding, password change, messages, local logs, profile, settings,
 * logout and the user's sortie list. Screens are built directly with open, which puts only boolean
 * extras on the intent. Server-side effects are checked in two ways: through the cloud's server,
 * which holds the sent verification codes and published notices, or through AgsNet and
 * SessionState once a screen finishes. tearDown stops the cloud and clears the session user and
 * the stored user info.
 */
package com.ixdenix.ags.view.activity.mine

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.ags.net.AgsNet
import app.ids.SessionState
import com.ixdenix.ags.R
import com.ixdenix.ags.model.Sortie
import com.ixdenix.ags.view.activity.StandInCloud
import com.ixdenix.ags.view.activity.StandInCloud.Companion.waitFor
import com.ixdenix.ags.view.activity.press
import com.ixdenix.ags.view.fragment.mine.MsgNoticeFragment
import com.ixdenix.ags.view.fragment.mine.MsgWarningFragment
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The account screens against the stand-in cloud server, opened as the settings and profile screens open them. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private val phone = "13800000031"
    private val cloud = StandInCloud(phone)
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        cloud.stop()
        SessionState.user = null
        AgsNet.saveUserInfo(null)
    }

    /**
     * Each pair becomes a boolean extra. The bind screens read "change" to pick between their bind
     * and change titles, as the title checks show.
     */
    private fun <T : Activity> open(cls: Class<T>, vararg extras: Pair<String, Boolean>): T {
        val intent = Intent(app, cls)
        extras.forEach { intent.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * Returns a TextView's text as a String, so it can be compared with plain string literals.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun bindPhoneThenEmailWithSentCodes() {
        // Opened in bind mode, with "change" set to false.
        val bindPhone = open(BindPhoneActivity::class.java, "change" to false)
        assertEquals("Bind phone", bindPhone.text(R.id.title))
        bindPhone.findViewById<EditText>(R.id.phone).setText("13900000032")
        bindPhone.findViewById<View>(R.id.send_code).press()
        // Sending runs in the background, so the test polls the server until it has stored a code.
        // The number is keyed with the +86- prefix, although it was typed without one.
        assertTrue(waitFor { cloud.server.verifyCode("+86-13900000032") != null })
        // The code is read from the server, so the bind succeeds with the exact value that was
        // sent.
        bindPhone.findViewById<EditText>(R.id.code).setText(cloud.server.verifyCode("+86-13900000032"))
        bindPhone.findViewById<View>(R.id.bind).press()
        assertTrue(waitFor { bindPhone.isFinishing })
        assertEquals("Bound", ShadowToast.getTextOfLatestToast())
        // The session's user now holds the prefixed number, so the local copy was updated as well
        // as the server.
        assertEquals("+86-13900000032", SessionState.user!!.userPhone)

        val bindEmail = open(BindEmailActivity::class.java, "change" to false)
        bindEmail.findViewById<EditText>(R.id.email).setText("farm@example.com")
        bindEmail.findViewById<View>(R.id.send_code).press()
        assertTrue(waitFor { cloud.server.verifyCode("farm@example.com") != null })
        bindEmail.findViewById<EditText>(R.id.code).setText(cloud.server.verifyCode("farm@example.com"))
        bindEmail.findViewById<View>(R.id.bind).press()
        assertTrue(waitFor { bindEmail.isFinishing })
        assertEquals("farm@example.com", SessionState.user!!.email)
    }

    @Test
    fun inputRulesOfTheBindScreens() {
        val bindPhone = open(BindPhoneActivity::class.java)
        val sendPhone = bindPhone.findViewById<View>(R.id.send_code)
        val bindButton = bindPhone.findViewById<View>(R.id.bind)
        // A mainland number has 11 digits.
        bindPhone.findViewById<EditText>(R.id.phone).setText("1390000003")
        // Ten digits leave send disabled; eleven enable it.
        assertFalse(sendPhone.isEnabled)
        bindPhone.findViewById<EditText>(R.id.phone).setText("13900000033")
        assertTrue(sendPhone.isEnabled)
        // The code has exactly four digits.
        for (code in listOf("123", "12a4", "12345")) {
            bindPhone.findViewById<EditText>(R.id.code).setText(code)
            // Too short, a letter and too long each leave bind disabled. The code is used as the
            // assertion message, so a failure names the input.
            assertFalse(code, bindButton.isEnabled)
        }
        bindPhone.findViewById<EditText>(R.id.code).setText("1234")
        assertTrue(bindButton.isEnabled)

        // With change set to true, the same screen titles itself for changing the address.
        val bindEmail = open(BindEmailActivity::class.java, "change" to true)
        assertEquals("Change e-mail", bindEmail.text(R.id.title))
        val sendEmail = bindEmail.findViewById<View>(R.id.send_code)
        // A missing domain, a missing @, a missing local part and a domain without a dot are each
        // rejected.
        for (address in listOf("farm@", "farm.example.com", "@example.com", "farm@example")) {
            bindEmail.findViewById<EditText>(R.id.email).setText(address)
            assertFalse(address, sendEmail.isEnabled)
        }
        bindEmail.findViewById<EditText>(R.id.email).setText("farm.team@example.com")
        assertTrue(sendEmail.isEnabled)
        // Bind enables here although no code was sent, so the button depends only on the formats
        // of the fields. A code with leading zeros is accepted.
        bindEmail.findViewById<EditText>(R.id.code).setText("0042")
        assertTrue(bindEmail.findViewById<View>(R.id.bind).isEnabled)
    }

    @Test
    fun changePasswordThenSignInWithTheNewOne() {
        val screen = open(ChangePasswordActivity::class.java)
        val confirm = screen.findViewById<View>(R.id.confirmButton)
        screen.findViewById<EditText>(R.id.oldPassword).setText("secret1")
        screen.findViewById<EditText>(R.id.newPassword).setText("12345678")
        screen.findViewById<EditText>(R.id.confirmPassword).setText("12345678")
        // Digits alone are not a password.
        assertFalse(confirm.isEnabled)
        // Letters plus digits pass the rule. The old password has to match the account's current
        // one for the change to go through.
        screen.findViewById<EditText>(R.id.newPassword).setText("field2024")
        screen.findViewById<EditText>(R.id.confirmPassword).setText("field2024")
        confirm.press()
        assertTrue(waitFor { screen.isFinishing })
        runBlocking {
            // The second element of the login result is the error: non-null for the old password,
            // null for the new one.
            assertNotNull(AgsNet.loginWithPassword(phone, "secret1").second)
            assertNull(AgsNet.loginWithPassword(phone, "field2024").second)
        }
    }

    @Test
    fun readNoticesAndWarnings() {
        // The notice is published straight into the server for the signed-in user. Locking a drone
        // produces the warning that shows as "drone locked".
        cloud.server.publishNotice(SessionState.user!!.userId, "Spray window", "Wind below 3 m/s from six")
        runBlocking {
            assertNull(AgsNet.activateDrone("D-31"))
            assertNull(AgsNet.lockDrone("D-31", 2))
        }
        val intent = Intent(app, MessageActivity::class.java).putExtra("extra_message_type", 1)
        // Opened with extra_message_type 1. Both the notice fragment and the warning fragment are
        // then present, and each is checked.
        val screen = Robolectric.buildActivity(MessageActivity::class.java, intent).setup().get()
        val fragments = screen.supportFragmentManager.fragments
        val notices = fragments.first { it is MsgNoticeFragment }.requireView().findViewById<RecyclerView>(R.id.list)
        val warnings = fragments.first { it is MsgWarningFragment }.requireView().findViewById<RecyclerView>(R.id.list)
        assertTrue(waitFor { notices.adapter!!.itemCount == 1 && warnings.adapter!!.itemCount == 1 })
        // A list has children only after a layout pass, so each list is measured and laid out
        // before getChildAt(0).
        notices.measure(0, 0); notices.layout(0, 0, 1000, 2000)
        warnings.measure(0, 0); warnings.layout(0, 0, 1000, 2000)
        assertEquals("Spray window", notices.getChildAt(0).findViewById<TextView>(R.id.tv_title).text)
        assertEquals("Wind below 3 m/s from six", notices.getChildAt(0).findViewById<TextView>(R.id.tv_content).text)
        assertEquals("D-31", warnings.getChildAt(0).findViewById<TextView>(R.id.tv_drone_id).text)
        assertEquals("drone locked", warnings.getChildAt(0).findViewById<TextView>(R.id.tv_odd_des).text)
    }

    @Test
    fun listUploadAndClearLocalLogs() {
        val dir = app.getExternalFilesDir("applog")!!
        // The file name carries a timestamp, and the row's name text starts with that part of the
        // name.
        File(dir, "ags-20240102-030405.log").writeText("pump 1 stalled\n")
        val screen = open(AppLogActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.list)
        assertTrue(waitFor { list.adapter!!.itemCount == 1 })
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        val row = list.getChildAt(0)
        assertTrue(row.findViewById<TextView>(R.id.nameText).text.startsWith("20240102-030405"))

        row.findViewById<View>(R.id.uploadButton).press()
        val note = ShadowDialog.getLatestDialog()
        note.findViewById<EditText>(R.id.etNote).setText("pump stalls after refill")
        note.findViewById<View>(R.id.confirm).press()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("http://127.0.0.1") == true })

        val toolbar = screen.findViewById<Toolbar>(R.id.ibt_toolbar_toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }
            .first { it is TextView && it.text == "Clear" }.press()
        val confirm = ShadowDialog.getLatestDialog()
        confirm.findViewById<View>(R.id.btn_confirm).press()
        // After the confirm, the list is empty, the empty view shows and no files are left in the
        // log directory.
        assertTrue(waitFor { list.adapter!!.itemCount == 0 })
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.empty).visibility)
        assertTrue(dir.list()!!.isEmpty())
    }

    @Test
    fun profileShowsTheSignedInUser() {
        val screen = open(PersonInfoActivity::class.java)
        assertEquals("Personal info", screen.text(R.id.titleText))
        // Name and phone come from the cloud account's signed-in user.
        assertEquals("Farm", screen.text(R.id.userNameText))
        val settings = open(PersonSettingActivity::class.java)
        assertEquals("Phone bound", settings.text(R.id.phoneTitleText))
        // The phone is shown masked: its first three and last two digits, with four stars between
        // them.
        assertEquals("138****31", settings.text(R.id.phoneValueText))
        // With no e-mail bound, the value reads Not set.
        assertEquals("Not set", settings.text(R.id.emailValueText))
    }

    @Test
    fun logOutFromTheSettings() {
        val screen = open(PersonSettingActivity::class.java)
        screen.findViewById<View>(R.id.logoutText).press()
        val dialog = ShadowDialog.getLatestDialog()
        // Logging out asks for confirmation first.
        assertEquals("Log out of this account?", dialog.findViewById<TextView>(R.id.tv_detail).text.toString())
        dialog.findViewById<View>(R.id.btn_confirm).press()
        // Confirming clears SessionState.user at once, then finishes the screen with RESULT_OK.
        assertNull(SessionState.user)
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun mySortiesInADateRangeWithTheirStatistics() {
        val now = System.currentTimeMillis()
        val track = mutableListOf("30.1000,120.1000", "30.1010,120.1010")
        runBlocking {
            // One sortie is from ten days back (10 × 86,400,000 ms) and one is from now, each with
            // flightime 1800 s.
            SessionState.networkAvailable = true
            // Half an hour each
            AgsNet.uploadPlanSortie(null, Sortie("D-81", 1, 3f, 2, 5f, 1.5f, track, now - 10 * 86_400_000L, null, 100, 300, 1.5, "rice").apply { flightime = 1800 })
            AgsNet.uploadPlanSortie(null, Sortie("D-81", 2, 3f, 2, 5f, 1.5f, track, now, null, 100, 300, 1.5, "rice").apply { flightime = 1800 })
            SessionState.networkAvailable = false
        }
        val screen = open(MySortieListActivity::class.java)
        assertTrue(waitFor { screen.text(R.id.sortieCountText) == app.getString(R.string.sortieCountFormat, 2) && screen.text(R.id.totalSortie) == "2" })
        // Total flight time is shown in hours: 2 × 1800 s = 3600 s, which reads 1.0.
        assertEquals("1.0", screen.text(R.id.totalFlightTime))

        // From the start of today: today's flight alone, in the list and in the totals.
        screen.findViewById<View>(R.id.timeFilter).press()
        // The filter panel's start-time row opens a picker dialog. Its OK is pressed without
        // changing anything, which sets the start to the beginning of today.
        val panel = ShadowDialog.getLatestDialog()
        panel.findViewById<View>(R.id.startTimeLayout).press()
        // A depth-first search through the view tree that returns the first Button labelled OK, or
        // null if there is none.
        fun ok(view: View): Button? = when {
            view is Button && view.text == "OK" -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { ok(view.getChildAt(it)) }
            else -> null
        }
        ok(ShadowDialog.getLatestDialog().window!!.decorView)!!.press()
        panel.findViewById<View>(R.id.confirmButton).press()
        assertTrue(waitFor { screen.text(R.id.sortieCountText) == app.getString(R.string.sortieCountFormat, 1) && screen.text(R.id.totalSortie) == "1" })
        // Only today's 1800 s sortie remains, 1800 / 3600 = 0.5 hours; the ten-day-old one falls
        // before the start.
        assertEquals("0.5", screen.text(R.id.totalFlightTime))
    }
}
