package com.ixdenix.ags.view.activity.team

import android.app.Activity
import android.os.Looper
import android.view.View
import app.ags.net.AgsNet
import app.config2.AppConfig
import app.ids.SessionState
import com.ixdenix.ags.model.AddUserInfo
import com.ixdenix.ags.model.UserInfo
import com.ixdenix.ags.repo.net.model.VerifyCodeInfo
import com.ixdenix.ags.view.activity.press
import com.ixdenix.api.widget.ClickableRecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.time.Duration

/**
 * The stand-in server with one company: its owner (userType 1, every right) and employees added by the
 * owner, who log in by SMS code. Logging in sets SessionState.user as the login screen does.
 */
class ManageFixture {
    val server = StubServer(0).also { it.start() }

    init {
        val app = RuntimeEnvironment.getApplication()
        AppConfig(app).server = "http://127.0.0.1:${server.port()}/api"
        AgsNet.init(app, AppConfig(app).server)
        AgsNet.smsSender = "vk"
    }

    fun registerCompany(phone: String, name: String): UserInfo = runBlocking {
        assertNull(AgsNet.getVerifyCode(phone, VerifyCodeInfo.ACCOUNT_REGISTER))
        val code = server.verifyCode(phone)
        assertNull(AgsNet.checkVerifyCode(phone, code, VerifyCodeInfo.ACCOUNT_REGISTER))
        assertNull(AgsNet.registerByPhone(phone, "secret1", code, name).second)
        val (user, error) = AgsNet.loginWithPassword(phone, "secret1")
        assertNull(error)
        signIn(user!!)
    }

    /** The owner adds an employee (enabled, of the given role). */
    fun addEmployee(phone: String, name: String, userType: Int = 3) = runBlocking {
        assertNull(AgsNet.addUserInfo(AddUserInfo(phone, name, 1, userType)))
    }

    fun loginBySms(phone: String): UserInfo = runBlocking {
        assertNull(AgsNet.getVerifyCode(phone, VerifyCodeInfo.MOBILE_LOGIN))
        val (user, error) = AgsNet.loginBySms(phone, server.verifyCode(phone))
        assertNull(error)
        signIn(user!!)
    }

    private fun signIn(user: UserInfo): UserInfo {
        AgsNet.saveUserInfo(user)
        SessionState.user = user
        return user
    }

    fun stop() {
        shadowOf(Looper.getMainLooper()).idle()
        SessionState.user = null
        AgsNet.saveUserInfo(null)
        server.stop()
    }
}

/** Idles the main looper until the condition holds (the stand-in's replies come on other threads), 10 s at most. */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        Thread.sleep(20)
    }
    assertTrue("timed out waiting for $what", condition())
}

/** The list's row at [position], laid out. */
fun Activity.row(position: Int): View {
    val list = findViewById<ClickableRecyclerView>(com.ixdenix.ags.R.id.list)
    waitFor("row $position") {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        list.findViewHolderForAdapterPosition(position) != null
    }
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}

/** Presses the confirm button of the dialog on top. */
fun confirmLatestDialog() {
    val dialog = ShadowDialog.getLatestDialog()
    dialog.findViewById<View>(com.ixdenix.ags.R.id.btn_confirm).press()
}
