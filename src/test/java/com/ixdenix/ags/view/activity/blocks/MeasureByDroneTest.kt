package com.ixdenix.ags.view.activity.blocks

import android.content.Intent
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.config2.ParamStore
import app.data.GeoUtils
import app.ids.SessionState
import app.ids.ViewIds
import app.viewmodel2.DroneModel
import com.ixdenix.ags.view.activity.StandInCloud
import com.ixdenix.ags.view.activity.StandInCloud.Companion.waitFor
import com.ixdenix.ags.view.activity.StandInLink
import com.ixdenix.ags.view.activity.press
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.StandInDrone

/** Measuring a field at the positions the drone reports, flown to each corner (the stand-in drone on loopback). */
@RunWith(RobolectricTestRunner::class)
class MeasureByDroneTest {
    private lateinit var cloud: StandInCloud
    private lateinit var drone: StandInDrone
    /**
     * Projection centred on latitude 30, longitude 120 that turns (x, y) metre offsets into
     * geographic points.
     */
    private val projection = GeoUtils.Projection(30.0, 120.0)
    private var screen: ActivityController<MeasureActivity>? = null

    @Before
    fun setUp() {
        cloud = StandInCloud()
        SessionState.networkAvailable = true
        // The view models' shared factory keeps the first test's application
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
        drone = StandInLink.connect()
    }

    @After
    fun tearDown() {
        SessionState.networkAvailable = false
        // The controller is null if the test failed before building the screen, hence the safe
        // calls.
        screen?.pause()?.stop()?.destroy()
        StandInLink.disconnect(drone)
        cloud.stop()
    }

    @Test
    fun fieldMeasuredAtTheDronesPositionsIsSaved() {
        val app = RuntimeEnvironment.getApplication()
        ParamStore(app).sourceType = "drone"
        val activity = Robolectric.buildActivity(MeasureActivity::class.java, Intent(app, MeasureActivity::class.java))
            .also { screen = it }.setup().get()
        activity.findViewById<TextView>(ViewIds.y).press()
        shadowOf(Looper.getMainLooper()).idle()

        for ((x, y) in listOf(0.0 to 0.0, 100.0 to 0.0, 100.0 to 100.0, 0.0 to 100.0)) {
            val p = projection.toGeo(x, y)
            drone.lat = p.lat
            drone.lon = p.lon
            // Positions arrive asynchronously over the link. The 1e-7 degree tolerance waits for
            // this exact corner rather than the previous one.
            assertTrue(waitFor { DroneModel.imuInfo.value?.let { Math.abs(it.latitude - p.lat) < 1e-7 && Math.abs(it.longitude - p.lon) < 1e-7 } == true })
            // The real sleep gives background work time, and idling then runs whatever it posted
            // to the main looper before the point is added.
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
            activity.findViewById<ImageView>(ViewIds.add_point).press()
        }
        val area = activity.findViewById<TextView>(ViewIds.area_text)
        // The result is ignored. If the wait times out, the following assertEquals reports the
        // actual text.
        waitFor { area.text.toString() == "Estimated area: 15.00 mu" }
        assertEquals("Estimated area: 15.00 mu", area.text.toString())

        activity.findViewById<ImageView>(ViewIds.next_button).press()
        MeasureEditScreensTest.confirmName("Flown field")
        assertTrue(waitFor { MeasureEditScreensTest.serverBlocks().any { it.blockName == "Flown field" } })
    }
}
