package com.ixdenix.ags.view.activity.blocks

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.config2.ParamStore
import app.data.GeoUtils
import app.ids.SessionState
import app.ids.ViewIds
import com.ixdenix.ags.view.activity.StandInCloud
import com.ixdenix.ags.view.activity.StandInCloud.Companion.waitFor
import com.ixdenix.ags.view.activity.press
import java.time.Duration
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

/** Measuring a field by walking its corners with the phone, whose fixes are the position source. */
@RunWith(RobolectricTestRunner::class)
class MeasureByPhoneTest {
    private lateinit var cloud: StandInCloud
    private val projection = GeoUtils.Projection(30.0, 120.0)
    private var screen: ActivityController<MeasureActivity>? = null

    /**
     * Converts metre offsets from the projection origin at latitude 30, longitude 120 into a
     * geographic point.
     */
    private fun at(x: Double, y: Double): GeoUtils.LatLng2 = projection.toGeo(x, y)

    @Before
    fun setUp() {
        cloud = StandInCloud()
        SessionState.networkAvailable = true
        // The view models' shared factory keeps the first test's application; the position
        // source must read this test's settings
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() {
        SessionState.networkAvailable = false
        screen?.pause()?.stop()?.destroy()
        cloud.stop()
    }

    @Test
    fun fieldMeasuredByWalkingWithThePhoneIsSaved() {
        val app = RuntimeEnvironment.getApplication()
        ParamStore(app).sourceType = "phone"
        // The permission grant and the enabled GPS provider are in place before the activity is
        // built, so the screen starts with a usable provider.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val activity = Robolectric.buildActivity(MeasureActivity::class.java, Intent(app, MeasureActivity::class.java)).also { screen = it }.setup().get()
        activity.findViewById<TextView>(ViewIds.y).press()
        shadowOf(Looper.getMainLooper()).idle()

        // The user walks to each corner of a 100 m x 100 m field and adds the phone's fix there
        for ((x, y) in listOf(0.0 to 0.0, 100.0 to 0.0, 100.0 to 100.0, 0.0 to 100.0)) {
            val p = at(x, y)
            // fixes come at most every 2 s
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = p.lat; longitude = p.lon; accuracy = 1f; time = System.currentTimeMillis()
                // Each fix carries the current wall-clock time and elapsed-realtime time.
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            // A real pause followed by idling lets the fix reach the screen before the point is
            // added.
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
            activity.findViewById<ImageView>(ViewIds.add_point).press()
        }
        val area = activity.findViewById<TextView>(ViewIds.area_text)
        waitFor { area.text.toString() == "Estimated area: 15.00 mu" }
        assertEquals("Estimated area: 15.00 mu", area.text.toString())

        // Next leads to the name dialog, and confirmName types the name and confirms it.
        activity.findViewById<ImageView>(ViewIds.next_button).press()
        MeasureEditScreensTest.confirmName("Walked field")
        assertTrue(waitFor { MeasureEditScreensTest.serverBlocks().any { it.blockName == "Walked field" } })
    }
}
