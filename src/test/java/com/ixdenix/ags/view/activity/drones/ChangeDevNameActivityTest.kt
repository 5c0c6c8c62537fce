/*
 * Drives the rename screen under Robolectric against a StandInCloud. A drone is activated through
 * AgsNet, and the screen is launched with that drone's id. A new name is typed and submitted. Once
 * the screen finishes, the drone's detail is read back through AgsNet to check the stored name.
 * tearDown stops the cloud after each test.
 */
package com.ixdenix.ags.view.activity.drones

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import app.ags.net.AgsNet
import app.ids.ViewIds
import com.ixdenix.ags.view.activity.StandInCloud
import com.ixdenix.ags.view.activity.press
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

@RunWith(RobolectricTestRunner::class)
class ChangeDevNameActivityTest {
    private val cloud = StandInCloud()

    @After
    fun tearDown() = cloud.stop()

    @Test
    fun renamesTheDrone() {
        // A null result from activateDrone is taken as success, so the drone exists before the
        // screen tries to rename it.
        runBlocking { assertNull(AgsNet.activateDrone("SN100")) }
        val intent = Intent(RuntimeEnvironment.getApplication(), ChangeDevNameActivity::class.java)
            .putExtra("extra_drone_name", "").putExtra("extra_drone_id", "SN100").putExtra("isMaker", false)
        val activity = Robolectric.buildActivity(ChangeDevNameActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(ViewIds.name).setText("North 7")
        activity.findViewById<Button>(ViewIds.submit).press()
        // The screen finishing marks the submit round-trip as done; reading the detail before this
        // could still see the old name.
        assertTrue(StandInCloud.waitFor { activity.isFinishing })
        val (detail, error) = runBlocking { AgsNet.getDroneDetail("SN100") }
        assertNull(error)
        assertEquals("North 7", detail!!.staticInfo.droneName)
    }
}
