package app.guide

import android.os.Looper
import app.data.GeoUtils.LatLngAlt
import app.data.GeoUtils.Projection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
/** Route planning over a rectangular field: parallel passes at the spacing asked, inside the field. */
class RouteModelTest {
    @Test
    fun plansBackAndForthRouteInsideField() {
        val model = RouteModel(RuntimeEnvironment.getApplication())
        val proj = Projection(30.0, 120.0)
        // A 100 m by 60 m field
        val field = listOf(proj.toGeo(0.0, 0.0), proj.toGeo(100.0, 0.0), proj.toGeo(100.0, 60.0), proj.toGeo(0.0, 60.0))
            .map { LatLngAlt(it.lat, it.lon, 0.0) }
        model.setBlock(field, emptyList())
        model.distances = listOf(0f, 0f, 0f, 0f)
        model.lineSpacing = 5f
        model.headingDegrees = 0
        model.routeMode = 0
        model.replan(true)
        val deadline = System.currentTimeMillis() + 10000
        while (model.routeResult.value == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val route = model.routeResult.value!!
        val pts = route.map { proj.toLocalXY(it.lat, it.lon) }
        assertEquals(24, pts.size)
        pts.forEach { assertTrue(it.x > -0.01 && it.x < 100.01 && it.y > -0.01 && it.y < 60.01) }
        // Two points a row, rows 5 m apart, each row run the other way from the one before
        for (row in 0 until pts.size / 2) {
            val a = pts[2 * row]
            val b = pts[2 * row + 1]
            assertEquals(a.y, b.y, 1e-6)
            assertEquals(2.5 + 5.0 * row, a.y, 1e-3)
            assertEquals(100.0, abs(b.x - a.x), 1e-3)
            if (row > 0) assertTrue((b.x - a.x) * (pts[2 * row - 1].x - pts[2 * row - 2].x) < 0)
        }
    }

    @Test
    fun replanFromBreakPointResumesThere() {
        val model = RouteModel(RuntimeEnvironment.getApplication())
        val proj = Projection(30.0, 120.0)
        val first = planField(model, proj)
        // The drone broke off halfway along the third pass (route points 4 and 5), as the work
        // screen hands it on: the index one past the segment's end index.
        val a = proj.toLocalXY(first[4].lat, first[4].lon)
        val bk = proj.toGeo((a.x + proj.toLocalXY(first[5].lat, first[5].lon).x) / 2, a.y)
        model.setBreakPoint(LatLngAlt(bk.lat, bk.lon, 0.0))
        model.setBreakIndex(5 + 1)
        model.setReplanStart(LatLngAlt(first[0].lat, first[0].lon, 0.0))
        model.replanFrom(model.getReplanIndex(), model.getWorkStart())
        val pts = waitForRoute(model, first).map { proj.toLocalXY(it.lat, it.lon) }
        // The two passes flown are dropped; the broken pass resumes at the break point.
        assertEquals(first.size - 4, pts.size)
        pts.forEach { assertTrue(it.y > a.y - 0.01) }
        val bkXY = proj.toLocalXY(bk.lat, bk.lon)
        assertTrue(pts.any { abs(it.x - bkXY.x) < 0.01 && abs(it.y - bkXY.y) < 0.01 })
    }

    @Test
    fun replanFromBreakPointBeforeTheFirstPass() {
        val model = RouteModel(RuntimeEnvironment.getApplication())
        val proj = Projection(30.0, 120.0)
        val first = planField(model, proj)
        // The drone broke off on its way to route point 0, as the work screen hands it on: 0 + 1.
        model.setBreakPoint(LatLngAlt(first[0].lat, first[0].lon, 0.0))
        model.setBreakIndex(0 + 1)
        model.setReplanStart(LatLngAlt(first[0].lat, first[0].lon, 0.0))
        model.replanFrom(model.getReplanIndex(), model.getWorkStart())
        // Nothing was flown, so every pass is planned again.
        val again = waitForRoute(model, first)
        assertTrue(again !== first)
        assertEquals(first.size, again.size)
    }

    @Test
    fun zigzagReplanFromBreakPointLeavesOutTheRowsFlown() {
        val model = RouteModel(RuntimeEnvironment.getApplication())
        val proj = Projection(30.0, 120.0)
        // An eight-cornered field planned in zigzag mode: four rows between its corners
        val field = listOf(
            proj.toGeo(0.0, 0.0), proj.toGeo(40.0, -10.0), proj.toGeo(80.0, -10.0), proj.toGeo(120.0, 0.0),
            proj.toGeo(120.0, 60.0), proj.toGeo(80.0, 70.0), proj.toGeo(40.0, 70.0), proj.toGeo(0.0, 60.0)
        ).map { LatLngAlt(it.lat, it.lon, 0.0) }
        model.setBlock(field, emptyList())
        model.distances = List(8) { 0f }
        model.routeMode = 2
        model.replan(true)
        val first = waitForRoute(model, null)
        assertEquals(8, first.size)
        // The drone broke off halfway along the third row (route points 4 and 5); the work screen
        // hands on the index one past the row's end and the drone's position as the replan start.
        val a = proj.toLocalXY(first[4].lat, first[4].lon)
        val b = proj.toLocalXY(first[5].lat, first[5].lon)
        val bk = proj.toGeo((a.x + b.x) / 2, (a.y + b.y) / 2)
        model.setBreakPoint(LatLngAlt(bk.lat, bk.lon, 0.0))
        model.setBreakIndex(5 + 1)
        model.setReplanStart(LatLngAlt(bk.lat, bk.lon, 0.0))
        model.replanFrom(model.getReplanIndex(), model.getWorkStart())
        val again = waitForRoute(model, first)
        // The two rows flown are left out; the rest are the rows not yet flown.
        assertEquals(first.subList(4, 8).map { it.lat to it.lon }, again.map { it.lat to it.lon })
    }

    /** Plans the 100 m by 60 m field with passes 5 m apart and returns the route. */
    private fun planField(model: RouteModel, proj: Projection): List<app.gps.TrackPoint> {
        val field = listOf(proj.toGeo(0.0, 0.0), proj.toGeo(100.0, 0.0), proj.toGeo(100.0, 60.0), proj.toGeo(0.0, 60.0))
            .map { LatLngAlt(it.lat, it.lon, 0.0) }
        model.setBlock(field, emptyList())
        model.distances = listOf(0f, 0f, 0f, 0f)
        model.lineSpacing = 5f
        model.routeMode = 0
        model.replan(true)
        return waitForRoute(model, null)
    }

    private fun waitForRoute(model: RouteModel, old: List<app.gps.TrackPoint>?): List<app.gps.TrackPoint> {
        val deadline = System.currentTimeMillis() + 10000
        while ((model.routeResult.value == null || model.routeResult.value === old) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return model.routeResult.value!!
    }
}
