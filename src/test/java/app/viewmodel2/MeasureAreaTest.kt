package app.viewmodel2

import android.os.Looper
import app.data.GeoUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeasureAreaTest {

    private fun waitForArea(model: MeasureBlockModel, expected: Double): Double? {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val area = model.areaLive.value
            if (area != null && Math.abs(area - expected) < 0.05) return area
            Thread.sleep(20)
        }
        return model.areaLive.value
    }

    // Each point starts its own background calculation; a late one for fewer points could land
    // last, so the last point is added only once the earlier ones have posted.
    private fun addSettled(points: List<GeoUtils.LatLngAlt>, add: (GeoUtils.LatLngAlt) -> Unit) {
        points.dropLast(1).forEach(add)
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        add(points.last())
    }

    @Test
    fun tappedSquareWithObstacleGivesItsAreaInMu() {
        val projection = GeoUtils.Projection(30.0, 120.0)
        fun at(x: Double, y: Double): GeoUtils.LatLngAlt {
            val p = projection.toGeo(x, y)
            return GeoUtils.LatLngAlt(p.lat, p.lon, 0.0)
        }
        val model = MeasureBlockModel()
        // A 100 m x 100 m field: 10000 m2 = 15 mu.
        addSettled(listOf(at(0.0, 0.0), at(100.0, 0.0), at(100.0, 100.0), at(0.0, 100.0))) { model.addBoundaryPoint(it) }
        val field = waitForArea(model, 15.0)
        assertNotNull(field)
        assertEquals(15.0, field!!, 0.05)

        // A 20 m x 20 m obstacle inside takes 400 m2 = 0.6 mu off.
        addSettled(listOf(at(40.0, 40.0), at(60.0, 40.0), at(60.0, 60.0), at(40.0, 60.0))) { model.addCurrentPoint(it) }
        assertEquals(14.4, waitForArea(model, 14.4)!!, 0.05)
    }
}
