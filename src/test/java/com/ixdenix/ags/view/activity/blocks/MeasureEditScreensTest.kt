/*
 * Exercises field and track measuring in MeasureActivity and editing and slicing in EditActivity,
 * with every save going to a StandInCloud. Points are given as metre offsets through a projection
 * centred at 30, 120, so expected areas follow from plain geometry: a 100 m square is 10 000 m²,
 * or 15.00 mu. Edit and slice tests first upload a field or track with AgsNet and read it back by
 * name for its id. They then pass it to EditActivity as JSON along with a mode extra. The
 * companion's serverBlocks and confirmName are shared with the drone and phone tests.
 */
package com.ixdenix.ags.view.activity.blocks

import android.app.Activity
import android.Manifest
import android.app.Dialog
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.ags.net.AgsNet
import app.config2.AppConfig
import app.config2.ParamStore
import app.data.GeoUtils
import app.ids.SessionState
import app.ids.ViewIds
import app.log.PathConverter
import app.viewmodel2.MeasureBlockModel
import com.google.gson.Gson
import com.ixdenix.ags.model.Block
import com.ixdenix.ags.view.activity.MapBaseActivity
import com.ixdenix.ags.view.activity.StandInCloud
import com.ixdenix.ags.view.activity.StandInCloud.Companion.waitFor
import com.ixdenix.ags.view.activity.press
import com.ixdenix.ags.view.fragment.block.BlockEditFragment
import com.ixdenix.ags.view.fragment.block.BlockSliceFragment
import com.ixdenix.ags.view.fragment.block.TrackEditFragment
import kotlinx.coroutines.runBlocking
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Measuring, editing and slicing fields through MeasureActivity and EditActivity, saved to the stand-in cloud. */
@RunWith(RobolectricTestRunner::class)
class MeasureEditScreensTest {
    private lateinit var cloud: StandInCloud
    private val projection = GeoUtils.Projection(30.0, 120.0)
    /**
     * Controllers of screens built through open, destroyed in tearDown.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    private fun <T : Activity> open(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent).also { screens.add(it) }.setup().get()

    private fun at(x: Double, y: Double): GeoUtils.LatLng2 = projection.toGeo(x, y)

    @Before
    fun setUp() {
        cloud = StandInCloud()
        // Online, as AgsApp's network receiver leaves it: saves go to the server.
        SessionState.networkAvailable = true
    }

    @After
    fun tearDown() {
        SessionState.networkAvailable = false
        screens.forEach { it.pause().stop().destroy() }
        cloud.stop()
    }

    /** Adds a point where the map is centred, for each (x, y) in metres. */
    private fun addMapPoints(activity: MapBaseActivity, points: List<Pair<Double, Double>>) {
        for ((x, y) in points) {
            val p = at(x, y)
            activity.canvas.setCenter(p.lat, p.lon)
            activity.findViewById<ImageView>(ViewIds.add_point).press()
            // Sleeping and then idling the main looper lets each added point and the area update
            // be processed before the map centre moves again.
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Builds a 100 m square field whose four corners are flattened into the one boundary ring.
     */
    private fun squareBlock(name: String): Block {
        val square = listOf(at(0.0, 0.0), at(100.0, 0.0), at(100.0, 100.0), at(0.0, 100.0))
        return Block(Block.TYPE_BLOCK, 0, name, arrayOf(PathConverter.flattenPoints(square)), DoubleArray(0),
            15f, null, null, null, arrayOf(DoubleArray(4)))
    }

    @Test
    fun fieldMeasuredByMapPointsShowsItsAreaAndIsSavedToTheServer() {
        val app = RuntimeEnvironment.getApplication()
        ParamStore(app).sourceType = "map"
        AppConfig(app).area = 0
        val activity = open(MeasureActivity::class.java, Intent(app, MeasureActivity::class.java))
        activity.findViewById<TextView>(ViewIds.y).press()
        shadowOf(Looper.getMainLooper()).idle()

        // A 100 m x 100 m field, each corner taken where the map is centred
        addMapPoints(activity, listOf(0.0 to 0.0, 100.0 to 0.0, 100.0 to 100.0, 0.0 to 100.0))
        val area = activity.findViewById<TextView>(ViewIds.area_text)
        waitFor { area.text.toString() == "Estimated area: 15.00 mu" }
        assertEquals("Estimated area: 15.00 mu", area.text.toString())

        // A 20 m x 20 m obstacle inside takes 400 m2 = 0.6 mu off
        activity.findViewById<ImageView>(ViewIds.mode_button).press()
        addMapPoints(activity, listOf(40.0 to 40.0, 60.0 to 40.0, 60.0 to 60.0, 40.0 to 60.0))
        // 10 000 − 400 = 9 600 m², which is 14.40 mu.
        waitFor { area.text.toString() == "Estimated area: 14.40 mu" }
        assertEquals("Estimated area: 14.40 mu", area.text.toString())

        // The obstacle is closed, then back to the field's outline (obstacle, pole, calibration point, field), where the next button is
        activity.findViewById<ImageView>(ViewIds.new_barrier).press()
        repeat(3) { activity.findViewById<ImageView>(ViewIds.mode_button).press() }
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<ImageView>(ViewIds.next_button).press()
        confirmName("North field")
        assertTrue(waitFor { serverBlocks().any { it.blockName == "North field" } })
        val saved = serverBlocks().first { it.blockName == "North field" }
        // Four corners with two values each give 8 numbers in the outline ring. The second ring is
        // the obstacle, and the saved area is the outline less the obstacle.
        assertEquals(8, saved.boundary[0].size)
        assertEquals(14.4f, saved.area, 0.1f)
        assertEquals(2, saved.boundary.size)
    }

    @Test
    fun editedFieldPointIsSavedToTheServer() {
        runBlocking { AgsNet.uploadBlocks(listOf(squareBlock("Orchard"))) }
        // Read back by name to get the id the server knows the field by.
        val block = serverBlocks().first { it.blockName == "Orchard" }
        val intent = Intent(RuntimeEnvironment.getApplication(), EditActivity::class.java)
            .putExtra("block", Gson().toJson(block)).putExtra("mode", "edit")
        val activity = open(EditActivity::class.java, intent)
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<BlockEditFragment>().single()

        // The third corner is dragged 50 m further out: the field grows by a quarter
        val moved = at(150.0, 100.0)
        // Key 2 is the third corner, at (100, 100). Moving it to (150, 100) makes a trapezoid with
        // parallel sides of 100 m and 150 m and a height of 100 m: 12 500 m², or 18.75 mu.
        fragment.onTouchStart(activity.canvas.getPointKey(2), moved)
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(fragment.isReady())
        activity.findViewById<ImageView>(ViewIds.next_button).press()
        // null leaves the name the dialog already shows.
        confirmName(null)

        // Waiting for an area above 18 skips the unchanged 15 mu field until the edit arrives.
        assertTrue(waitFor { runBlocking { AgsNet.getBlock(block.blockId).first }?.area?.let { it > 18f } == true })
        val edited = runBlocking { AgsNet.getBlock(block.blockId).first }!!
        // The test expects two values per point in the flat ring, so index 4 is the third point's
        // latitude.
        assertEquals(moved.lat, edited.boundary[0][4], 1e-6)
        assertEquals(18.75f, edited.area, 0.1f)
    }

    @Test
    fun slicedFieldPartsAreSavedToTheServer() {
        runBlocking { AgsNet.uploadBlocks(listOf(squareBlock("Meadow"))) }
        val block = serverBlocks().first { it.blockName == "Meadow" }
        val intent = Intent(RuntimeEnvironment.getApplication(), EditActivity::class.java)
            .putExtra("block", Gson().toJson(block)).putExtra("mode", "slice")
        val activity = open(EditActivity::class.java, intent)
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<BlockSliceFragment>().single()

        // Opposite corners are picked: the diagonal cuts the square into two halves
        fragment.onMarker(activity.canvas.getPointKey(0))
        fragment.onMarker(activity.canvas.getPointKey(2))
        assertTrue(waitFor { fragment.isReady() })
        activity.findViewById<ImageView>(ViewIds.pa).press()

        // Three fields start with "Meadow": the original stays and the two halves are added.
        assertTrue(waitFor { serverBlocks().count { it.blockName.startsWith("Meadow") } == 3 })
        val parts = serverBlocks().filter { it.blockName.startsWith("Meadow") && it.blockId != block.blockId }
        assertEquals(2, parts.size)
        // Together the halves keep the square's 15 mu.
        assertEquals(15f, parts.sumOf { it.area.toDouble() }.toFloat(), 0.1f)
    }

    /**
     * Builds a straight track of four points 100 m apart along y, 300 m in all.
     */
    private fun track(name: String): Block {
        val line = listOf(at(0.0, 0.0), at(0.0, 100.0), at(0.0, 200.0), at(0.0, 300.0))
        return Block(Block.TYPE_TRACK, 0, name, arrayOf(PathConverter.flattenPoints(line)), DoubleArray(0),
            0f, null, null, null, arrayOf(DoubleArray(4)))
    }

    @Test
    fun trackMeasuredOnTheMapIsSaved() {
        val app = RuntimeEnvironment.getApplication()
        ParamStore(app).sourceType = "map"
        val activity = open(MeasureActivity::class.java, Intent(app, MeasureActivity::class.java))
        activity.findViewById<TextView>(ViewIds.I9).press()
        shadowOf(Looper.getMainLooper()).idle()

        addMapPoints(activity, listOf(0.0 to 0.0, 0.0 to 100.0, 0.0 to 250.0))
        val length = activity.findViewById<TextView>(ViewIds.track_length)
        // Points at 0, 100 and 250 m along one line give a length of 250.
        waitFor { length.text.toString() == "Track length: 250" }
        assertEquals("Track length: 250", length.text.toString())

        activity.findViewById<ImageView>(ViewIds.confirm).press()
        confirmName("Orchard row")
        assertTrue(waitFor { serverBlocks().any { it.blockName == "Orchard row" } })
        val saved = serverBlocks().first { it.blockName == "Orchard row" }
        assertEquals(Block.TYPE_TRACK, saved.blockType)
        // Three points with two values each.
        assertEquals(6, saved.boundary[0].size)
    }

    @Test
    fun unfinishedTrackResumesWithItsOwnHeightsAfterAFieldIsMeasured() {
        val app = RuntimeEnvironment.getApplication()
        ParamStore(app).sourceType = "map"
        val intent = Intent(app, MeasureActivity::class.java)
        // A 4-point track, then a 3-corner field, each measured on a screen closed before it is finished
        Robolectric.buildActivity(MeasureActivity::class.java, intent).setup().apply {
            get().findViewById<TextView>(ViewIds.I9).press()
            shadowOf(Looper.getMainLooper()).idle()
            addMapPoints(get(), listOf(0.0 to 0.0, 0.0 to 100.0, 0.0 to 200.0, 0.0 to 300.0))
        }.pause().stop().destroy()
        Robolectric.buildActivity(MeasureActivity::class.java, intent).setup().apply {
            get().findViewById<TextView>(ViewIds.y).press()
            shadowOf(Looper.getMainLooper()).idle()
            addMapPoints(get(), listOf(0.0 to 0.0, 100.0 to 0.0, 100.0 to 100.0))
        }.pause().stop().destroy()

        // Track measurement opened again resumes the track's 4 points, not paired with the field's 3 heights
        val activity = open(MeasureActivity::class.java, intent)
        activity.findViewById<TextView>(ViewIds.I9).press()
        shadowOf(Looper.getMainLooper()).idle()
        val length = activity.findViewById<TextView>(ViewIds.track_length)
        // Four points 100 m apart give 300.
        waitFor { length.text.toString() == "Track length: 300" }
        assertEquals("Track length: 300", length.text.toString())
    }

    @Test
    fun editedTrackPointIsSaved() {
        runBlocking { AgsNet.uploadBlocks(listOf(track("Vine row"))) }
        val block = serverBlocks().first { it.blockName == "Vine row" }
        val intent = Intent(RuntimeEnvironment.getApplication(), EditActivity::class.java)
            .putExtra("block", Gson().toJson(block)).putExtra("mode", "edit")
        val activity = open(EditActivity::class.java, intent)
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<TrackEditFragment>().single()

        // The last point is dragged 100 m further along the row
        val moved = at(0.0, 400.0)
        // Key 3 is the fourth point, at 300 m along the row.
        fragment.onTouchStart(activity.canvas.getPointKey(3), moved)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(fragment.isReady())
        activity.findViewById<ImageView>(ViewIds.confirm).press()
        confirmName(null)

        // Index 6 is the fourth point's latitude in the flat ring of two values per point.
        assertTrue(waitFor { runBlocking { AgsNet.getBlock(block.blockId).first }?.boundary?.get(0)?.get(6) == moved.lat })
    }

    @Test
    fun slicedTrackPartsAreSaved() {
        runBlocking { AgsNet.uploadBlocks(listOf(track("Long row"))) }
        val block = serverBlocks().first { it.blockName == "Long row" }
        val intent = Intent(RuntimeEnvironment.getApplication(), EditActivity::class.java)
            .putExtra("block", Gson().toJson(block)).putExtra("mode", "slice")
        val activity = open(EditActivity::class.java, intent)
        shadowOf(Looper.getMainLooper()).idle()

        // Cut at the third point: the parts are points 1-2 and 3-4
        activity.findViewById<EditText>(ViewIds.slice_point).setText("3")
        activity.findViewById<ImageView>(ViewIds.slice_done).press()
        assertTrue(waitFor { serverBlocks().any { it.blockName == "Long row2" } })
        // Each part holds two points, which is four values, and is named after the original with 1
        // or 2 appended.
        assertEquals(4, serverBlocks().first { it.blockName == "Long row1" }.boundary[0].size)
        assertEquals(4, serverBlocks().first { it.blockName == "Long row2" }.boundary[0].size)
    }

    companion object {
        fun serverBlocks(): List<Block> = runBlocking {
            // Returns an empty list when the call yields no result, so callers can still use any,
            // first or count.
            AgsNet.getBlocks(1, 50, null, null, null, null).first?.list ?: emptyList()
        }

        /** Types [name] into the open name dialog and confirms it. */
        fun confirmName(name: String?) {
            // Takes the latest dialog, so it must be called right after the press that opens the
            // name dialog.
            val dialog: Dialog = ShadowDialog.getLatestDialog()
            // The name field is the first child of layout_inputs.
            val input = dialog.findViewById<LinearLayout>(ViewIds.layout_inputs).getChildAt(0) as EditText
            if (name != null) input.setText(name)
            dialog.findViewById<TextView>(ViewIds.btn_confirm).press()
        }
    }
}
