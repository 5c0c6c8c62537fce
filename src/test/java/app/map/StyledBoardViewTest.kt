package app.map

import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import app.data.GeoUtils.LatLng2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The default canvas: a drawn block is fitted on screen, and taps find the block and a label. */
@RunWith(RobolectricTestRunner::class)
class StyledBoardViewTest {
    private fun tap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test
    fun projectsBlockAndHitsLabel() {
        val container = FrameLayout(RuntimeEnvironment.getApplication())
        val canvas = BoardView.create(container, null, false, "mapbox")
        container.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        container.layout(0, 0, 800, 600)
        val surface = container.getChildAt(0)

        val block = listOf(LatLng2(30.0, 120.0), LatLng2(30.0, 120.002), LatLng2(30.001, 120.002), LatLng2(30.001, 120.0))
        canvas.drawBlock("field", block, true)
        canvas.drawText("label", 30.0005, 120.001, "A", Color.BLUE)
        canvas.invalidate()

        // Fitted inside the view less its 50 px padding
        val px = block.map { canvas.toPixelPoint(it.lat, it.lon) }
        px.forEach { assertTrue(it.x > 49 && it.x < 751 && it.y > 49 && it.y < 551) }

        // A tap inside the block, off the label, comes back as a point the block contains
        val clicks = mutableListOf<LatLng2>()
        canvas.addClickListener(object : BoardView.ClickListener {
            override fun onMapClick(pt: LatLng2) { clicks.add(pt) }
        })
        val inside = canvas.toPixelPoint(30.0002, 120.0003)
        tap(surface, inside.x.toFloat(), inside.y.toFloat())
        assertEquals(1, clicks.size)
        assertEquals(30.0002, clicks[0].lat, 1e-6)
        assertEquals(120.0003, clicks[0].lon, 1e-6)
        assertEquals(listOf("field"), canvas.getPointLabels(clicks[0]))

        // A tap on the label's pin reports the label, not a point
        val markers = mutableListOf<String>()
        canvas.addMarkerListener(object : BoardView.MarkerListener {
            override fun onMarker(marker: String) { markers.add(marker) }
        })
        val pin = canvas.toPixelPoint(30.0005, 120.001)
        tap(surface, pin.x.toFloat(), pin.y.toFloat() - 10f)
        assertEquals(listOf("label"), markers)
        assertEquals(1, clicks.size)
    }
}
