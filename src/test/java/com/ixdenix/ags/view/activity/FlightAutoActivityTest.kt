package com.ixdenix.ags.view.activity

import android.content.Intent
import android.widget.ListView
import android.widget.TextView
import app.ags.net.AgsNet
import app.data.GeoUtils.LatLng2
import app.farm.PlanStore
import app.ids.SessionState
import com.ixdenix.ags.R
import com.ixdenix.ags.model.Block
import com.ixdenix.ags.view.activity.StandInCloud.Companion.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
/** The field-work screen lists the fields around the map centre from the server. */
class FlightAutoActivityTest {
    private lateinit var cloud: StandInCloud

    @Before
    fun setUp() {
        cloud = StandInCloud()
    }

    @After
    fun tearDown() {
        SessionState.networkAvailable = false
        cloud.stop()
    }

    @Test
    fun listsTheFieldsAroundTheMapCentre() {
        val app = RuntimeEnvironment.getApplication()
        val near = Block(0, 0, "North field", arrayOf(doubleArrayOf(30.0, 120.0, 30.001, 120.0, 30.001, 120.001)),
            doubleArrayOf(), 2f, null, "Li", "13800000001")
        // About 110 km away: outside the box the screen asks for.
        val far = Block(0, 0, "Far field", arrayOf(doubleArrayOf(31.0, 120.0, 31.001, 120.0, 31.001, 120.001)),
            doubleArrayOf(), 2f, null, null, null)
        // Measured while offline: kept on this device, then sent up by the store's check once online.
        val offline = Block(0, 0, "South field", arrayOf(doubleArrayOf(29.9995, 120.0, 29.9999, 120.0, 29.9999, 120.0004)),
            doubleArrayOf(), 1f, null, null, null)
        runBlocking {
            SessionState.networkAvailable = false
            AgsNet.uploadBlocks(listOf(offline))
            SessionState.networkAvailable = true
            AgsNet.uploadBlocks(listOf(near, far))
            assertTrue(PlanStore.checkUpload())
        }

        // MainActivity's "auto" tile opens the screen; it starts on the field list.
        val screen = Robolectric.buildActivity(FlightAutoActivity::class.java, Intent(app, FlightAutoActivity::class.java)).setup().get()
        // The map settles on its centre, and the fields around it load.
        screen.canvas.stateLiveData.value = LatLng2(30.0005, 120.0005)
        val list = screen.findViewById<ListView>(R.id.block_list)
        assertTrue(waitFor { list.adapter != null && list.adapter.count > 0 })
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        assertEquals(listOf("North field", "South field").sorted(),
            rows.map { it.findViewById<TextView>(R.id.block_name).text.toString() }.sorted())
        val north = rows.first { it.findViewById<TextView>(R.id.block_name).text.toString() == "North field" }
        assertEquals("Li/13800000001", north.findViewById<TextView>(R.id.farmer_info).text.toString())
    }
}
