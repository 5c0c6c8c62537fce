/*
 * Drives the profile home screen and its settings screen against the local server that `cloud`
 * starts. One test seeds a notice, a drone and an uploaded sortie through AgsNet before building
 * MineActivity, then checks the name, masked phone, unread mark and statistics the screen loads.
 * The `checkUpdate` helper publishes an upgrade whose version is set relative to the installed
 * versionCode, walks Me → Settings, and presses "Check update". The tests then follow either the
 * download-and-install path or the no-newer-version toast. `tearDown` stops the server and clears
 * the session and saved user.
 */
package com.ixdenix.ags.view.activity.mine

import android.app.Activity
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.TextView
import app.ags.net.AgsNet
import app.config2.AppConfig
import app.ids.SessionState
import com.ixdenix.ags.R
import com.ixdenix.ags.model.Sortie
import com.ixdenix.ags.view.activity.StandInCloud
import com.ixdenix.ags.view.activity.StandInCloud.Companion.waitFor
import com.ixdenix.ags.view.activity.press
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/** The profile home against the stand-in cloud server, as the home screen opens it once signed in. */
@RunWith(RobolectricTestRunner::class)
class MineScreenTest {
    private val cloud = StandInCloud("13800000061")
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        cloud.stop()
        SessionState.user = null
        AgsNet.saveUserInfo(null)
    }

    @Test
    fun profileStatisticsAndTheUnreadMark() {
        cloud.server.publishNotice(SessionState.user!!.userId, "Spray window", "Wind below 3 m/s from six")
        runBlocking {
            // A null result means the call succeeded: the drone is activated, then locked, before
            // a sortie is uploaded for it.
            assertNull(AgsNet.activateDrone("D-61"))
            assertNull(AgsNet.lockDrone("D-61", 2))
            // Online, as AgsApp's network receiver leaves it: a 50-minute sortie goes to the server
            SessionState.networkAvailable = true
            AgsNet.uploadPlanSortie(null, Sortie("D-61", 1, 3f, 2, 5f, 1.5f, mutableListOf(), System.currentTimeMillis(), null, 100, 300, 1.5, "rice")
                .apply { flightime = 3000 })
            // Set back off once the upload has returned.
            SessionState.networkAvailable = false
        }
        // Built only after the seeding, so its first loads already see the notice and the sortie.
        val screen = Robolectric.buildActivity(MineActivity::class.java).setup().get()
        assertEquals("Farm", screen.findViewById<TextView>(R.id.user_name).text)
        assertEquals("138****61", screen.findViewById<TextView>(R.id.user_phone).text)
        val warnings = screen.findViewById<TextView>(R.id.message_count)
        // The counts load in the background, so the mark is awaited rather than checked at once.
        assertTrue(waitFor { warnings.visibility == View.VISIBLE })
        assertEquals("1", warnings.text)
        assertTrue(waitFor { screen.findViewById<TextView>(R.id.fly_count).text.toString() == "1" })
        // The 3000-second sortie is 50 minutes, 50 / 60 ≈ 0.83 hours, shown to one decimal as
        // "0.8".
        assertEquals("0.8", screen.findViewById<TextView>(R.id.work_time).text)

        screen.findViewById<View>(R.id.message_layout).press()
        assertEquals(MessageActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // Pressing the message row starts MessageActivity and, with that screen never built here,
        // the unread mark on this screen must still hide.
        assertTrue(waitFor { warnings.visibility == View.GONE })
    }

    /** Me → Settings → "Check update", the upgrade host setting pointing at the stand-in. */
    private fun checkUpdate(version: Int, url: String): PersonSettingActivity {
        // Points upgrade checks at the local server's port, so the checks below read the upgrade
        // published next.
        AppConfig(app).upgradeHost = "http://127.0.0.1:${cloud.server.port()}"
        // Versions are set relative to the installed versionCode, so the test does not depend on
        // the app's real version. With installed 10, version 1 publishes 11 (newer) and -1
        // publishes 9 (older).
        val installed = app.packageManager.getPackageInfo(app.packageName, 0).versionCode
        cloud.server.addUpgrade("eft-vk-ags2.txt", mapOf("version" to installed + version, "version7" to installed + version,
            "url" to url, "content-en" to "Faster route upload"))
        val mine = Robolectric.buildActivity(MineActivity::class.java).setup().get()
        mine.findViewById<View>(R.id.person_setting).press()
        // The settings screen is built from the intent MineActivity started, as the system would
        // launch it.
        val settings = Robolectric.buildActivity(PersonSettingActivity::class.java, shadowOf(mine).nextStartedActivity).setup().get()
        settings.findViewById<View>(R.id.checkUpdateLayout).press()
        // The check runs in the background after the press, so callers must wait for its dialog or
        // toast.
        return settings
    }

    @Test
    fun checkUpdateDownloadsANewerVersionAndHandsItToTheInstaller() {
        // Robolectric keeps shared storage's root apart from its Downloads folder, which on a phone lies in it
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).parentFile!!.toPath())
        val apk = "a newer package".toByteArray()
        // addUpgradePackage hosts the bytes and returns their URL, which becomes the upgrade's
        // "url".
        val settings = checkUpdate(1, cloud.server.addUpgradePackage("ags2-new.apk", apk))
        // The update dialog shows the upgrade's "content-en" text once the check has returned.
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_detail)?.text?.toString() == "Faster route upload" })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).press()

        // the installer asks once to allow installs from this app, then gets the downloaded file
        assertTrue(waitFor { shadowOf(settings).peekNextStartedActivity() != null })
        val allow = shadowOf(settings).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.action)
        // Reports the user allowing installs, which lets the screen go on to start the installer.
        shadowOf(settings).receiveResult(allow, Activity.RESULT_OK, null)
        val install = shadowOf(settings).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // its uri names the downloaded file in the app's file provider (file_paths.xml's "external" root)
        val file = java.io.File(Environment.getExternalStorageDirectory(), install.data!!.path!!.removePrefix("/external/"))
        assertArrayEquals(apk, file.readBytes())
    }

    @Test
    fun checkUpdateWithOnlyAnOlderVersionSaysThereIsNone() {
        // An older version with no package URL, so no download should start.
        checkUpdate(-1, "")
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.noUpgradeMessage) })
    }
}
