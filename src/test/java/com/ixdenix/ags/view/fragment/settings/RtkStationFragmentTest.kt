package com.ixdenix.ags.view.fragment.settings

import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.ags.net.AgsNet
import app.connection.BaseConnection
import app.viewmodel2.RtkSourceManager
import com.ixdenix.ags.R
import com.ixdenix.ags.view.activity.BaseActivity
import com.ixdenix.ags.view.activity.StandInCloud
import com.ixdenix.ags.view.activity.StandInCloud.Companion.waitFor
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

/** The settings page of the Bluetooth RTK base: the RTK account the base's serial holds on the server. */
@RunWith(RobolectricTestRunner::class)
class RtkStationFragmentTest {
    /** A screen to hold the page, as SettingActivity holds its pages. */
    class Host : BaseActivity(R.layout.placeholder_screen)

    private lateinit var cloud: StandInCloud
    private lateinit var page: RtkStationFragment
    private lateinit var station: RtkStationFragment.RtkStationViewModel

    @Before
    fun open() {
        cloud = StandInCloud()
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        page = RtkStationFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        station = ViewModelProvider(page)[RtkStationFragment.RtkStationViewModel::class.java]
    }

    @After
    fun close() {
        // the qx source outlives the page (RtkSourceManager keeps it): it is closed for the next tests
        val source = RtkSourceManager::class.java.getDeclaredField("source").apply { isAccessible = true }
        (source.get(RtkSourceManager) as BaseConnection?)?.close()
        cloud.stop()
    }

    private fun text(id: Int) = page.requireView().findViewById<TextView>(id)

    @Test
    fun accountStateOfTheBaseIsShownIncludingNotFound() {
        // the base reports its serial (its product number) once connected
        station.onText("BS-UNKNOWN")
        assertTrue(waitFor { text(R.id.qxinfo).text.toString() == "No RTK account for this device" })

        assertNull(runBlocking { AgsNet.removeDroneByName("BS-0001") })
        station.onText("BS-0001")
        assertTrue(waitFor { text(R.id.qxinfo).text.startsWith("RTK account valid until: 20") })
        assertEquals(View.VISIBLE, text(R.id.qxinfo).visibility)
    }

    @Test
    fun startOpensTheAccountsCorrectionsAndStopEndsIt() {
        assertNull(runBlocking { AgsNet.removeDroneByName("BS-0002") })
        station.onText("BS-0002")
        assertTrue(waitFor { text(R.id.qxinfo).text.startsWith("RTK account valid until") })

        text(R.id.btn_qx_start).performClick()
        assertTrue(waitFor { RtkSourceManager.sourceTypeLive.value == "qx" && RtkSourceManager.isConnected })
        assertEquals(View.VISIBLE, text(R.id.btn_qx_stop).visibility)
        assertEquals(View.INVISIBLE, text(R.id.btn_qx_start).visibility)

        text(R.id.btn_qx_stop).performClick()
        assertEquals(View.GONE, text(R.id.btn_qx_stop).visibility)
        assertEquals(View.VISIBLE, text(R.id.btn_qx_start).visibility)
        assertTrue(text(R.id.btn_qx_start).isEnabled)
    }
}
