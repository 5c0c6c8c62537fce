package com.ixdenix.ags.view.activity

import android.content.Intent
import android.os.Looper
import android.view.View
import app.ags.net.AgsNet
import app.config2.AppConfig
import app.ids.SessionState
import com.ixdenix.ags.R
import com.ixdenix.ags.repo.net.model.VerifyCodeInfo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * The stand-in cloud server with one signed-up company owner logged in, as AgsApp and LoginActivity leave it; with
 * [serviceProvider] the company is a service provider.
 */
class StandInCloud(phone: String = "13800000009", serviceProvider: Boolean = false) {
    val server = StubServer(0)

    init {
        server.start()
        val app = RuntimeEnvironment.getApplication()
        AppConfig(app).server = "http://127.0.0.1:${server.port()}/api"
        AgsNet.init(app, AppConfig(app).server)
        AgsNet.smsSender = "vk"
        runBlocking {
            assertNull(AgsNet.getVerifyCode(phone, VerifyCodeInfo.ACCOUNT_REGISTER))
            val code = server.verifyCode(phone)
            assertNull(AgsNet.checkVerifyCode(phone, code, VerifyCodeInfo.ACCOUNT_REGISTER))
            val (owner, failure) = AgsNet.registerByPhone(phone, "secret1", code, "Farm")
            assertNull(failure)
            if (serviceProvider) server.markServiceProvider(owner!!.accountId)
            val (user, error) = AgsNet.loginWithPassword(phone, "secret1")
            assertNull(error)
            AgsNet.saveUserInfo(user, phone, "secret1")
            SessionState.user = user
        }
    }

    fun stop() {
        shadowOf(Looper.getMainLooper()).idle()
        server.stop()
    }

    /** Presses the Manage menu's tile [title] as the signed-in user sees it; the screen it starts. */
    fun openFromManageMenu(title: Int): Intent {
        val manage = Robolectric.buildActivity(ManageActivity::class.java).setup().get()
        val tiles = ArrayList<View>()
        manage.findViewById<View>(R.id.menuContainer).findViewsWithText(tiles, manage.getString(title), View.FIND_VIEWS_WITH_TEXT)
        tiles.single().press()
        return shadowOf(manage).nextStartedActivity
    }

    companion object {
        /** Idles the main looper until [done] holds (10 s at most); false when it never does. */
        fun waitFor(done: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return true
                Thread.sleep(20)
            }
            return false
        }
    }
}

/** Presses this view as a user can: only when it is shown and enabled. */
fun View.press() {
    assertTrue("$this is not shown", isShown)
    assertTrue("$this is disabled", isEnabled)
    performClick()
}
