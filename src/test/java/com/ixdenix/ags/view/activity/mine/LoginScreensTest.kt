/*
 * Drives the login screen through registration, password login, SMS-code login and password reset,
 * with every request answered by the local server that `cloud` starts. JUnit builds a fresh
 * instance for each test, so each test gets its own `cloud`, and `registerWithAnSmsCode` runs
 * first to create the account "Rice Farm" with password "field2024". `codeFor` lets a test wait
 * for a verification code newer than any the server already issued. `tearDown` stops the server
 * and clears both the in-memory and the saved user, so the next test starts signed out.
 */
package com.ixdenix.ags.view.activity.mine

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import app.ags.net.AgsNet
import app.ids.SessionState
import com.ixdenix.ags.R
import com.ixdenix.ags.view.activity.StandInCloud
import com.ixdenix.ags.view.activity.StandInCloud.Companion.waitFor
import com.ixdenix.ags.view.activity.press
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Registering and signing in on the login screen against the stand-in cloud server, as the home screen opens it. */
@RunWith(RobolectricTestRunner::class)
class LoginScreensTest {
    private val cloud = StandInCloud("13800000049")
    private val number = "13900000051"
    private val account = "+86-$number"

    @After
    fun tearDown() {
        cloud.stop()
        SessionState.user = null
        AgsNet.saveUserInfo(null)
    }

    private fun openLogin(): LoginActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java).putExtra("target", "mine")
        // setup() takes the activity through create, start and resume, so the views are ready for
        // findViewById.
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    private fun LoginActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun LoginActivity.press(id: Int) {
        findViewById<View>(id).press()
        // Runs what the press posted to the main looper, so the next line sees its effect.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The code the server issues for this request: not the one an earlier step was sent. */
    private fun LoginActivity.codeFor(id: Int): String {
        // The code taken before the press lets the wait below tell a newly issued code from an
        // older one. In logInWithAnSmsCode the registration in @Before already left a code for
        // this account, and without the comparison the wait would pass at once with that code.
        val earlier = cloud.server.verifyCode(account)
        press(id)
        assertTrue(waitFor { cloud.server.verifyCode(account).let { it != null && it != earlier } })
        // Read again after the wait; this is the code that made the condition true.
        return cloud.server.verifyCode(account)
    }

    @Before
    fun registerWithAnSmsCode() {
        SessionState.user = null
        val login = openLogin()
        login.press(R.id.tipView)
        login.type(R.id.phone, number)
        val code = login.codeFor(R.id.getCode)
        login.type(R.id.code, code)
        login.type(R.id.name, "Rice Farm")
        login.type(R.id.password, "field2024")
        login.type(R.id.confirmPassword, "field2024")
        // With every field filled, register stays disabled until the agreement box is ticked on
        // the next line.
        assertFalse(login.findViewById<View>(R.id.register).isEnabled)
        login.findViewById<CheckBox>(R.id.agreeCheck).isChecked = true
        login.press(R.id.register)
        // The screen finishing is the sign that registration went through; SessionState.user then
        // holds the new account.
        assertTrue(waitFor { login.isFinishing })
        assertEquals("Rice Farm", SessionState.user!!.userName)
    }

    @Test
    fun logInWithPasswordAfterAWrongOne() {
        val login = openLogin()
        login.type(R.id.phone, number)
        login.type(R.id.password, "field2025")
        // Clears earlier toasts so the wait below is met only by a toast from this press.
        ShadowToast.reset()
        login.press(R.id.login)
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() != null })
        assertFalse(login.isFinishing)
        assertNull(SessionState.user)

        // The same screen, retried with the right password, must now finish and sign in.
        login.type(R.id.password, "field2024")
        login.press(R.id.login)
        assertTrue(waitFor { login.isFinishing })
        assertEquals(account, SessionState.user!!.userPhone)
    }

    @Test
    fun logInWithAnSmsCode() {
        val login = openLogin()
        login.press(R.id.change_mode)
        login.type(R.id.phone, number)
        login.type(R.id.code, "0000")
        ShadowToast.reset()
        login.press(R.id.login)
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() != null })
        assertFalse(login.isFinishing)

        login.type(R.id.code, login.codeFor(R.id.get_code))
        login.press(R.id.login)
        assertTrue(waitFor { login.isFinishing })
        assertEquals("Rice Farm", SessionState.user!!.userName)
    }

    @Test
    fun resetAForgottenPassword() {
        // Clears the user that the registration in @Before signed in, so the reset runs with no
        // session.
        SessionState.user = null
        val login = openLogin()
        login.press(R.id.forgot_password)
        login.type(R.id.phone, number)
        login.type(R.id.code, login.codeFor(R.id.get_code))
        login.type(R.id.new_password, "paddy2025")
        login.type(R.id.confirm_password, "paddy2025")
        login.press(R.id.confirm)
        assertTrue(waitFor { login.isFinishing })
        // Checks through the network layer, not the screen: the old password now returns an error
        // (second non-null) and the new one returns none.
        runBlocking {
            assertTrue(AgsNet.loginWithPassword(account, "field2024").second != null)
            assertNull(AgsNet.loginWithPassword(account, "paddy2025").second)
        }
    }
}
