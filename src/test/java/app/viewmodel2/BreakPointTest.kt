package app.viewmodel2

import android.os.Looper
import app.gps.TrackPoint
import app.protocol.BkInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A sortie stops part way along the route; the next one resumes from the stored point. */
@RunWith(RobolectricTestRunner::class)
class BreakPointTest {
    private val track = List(4) { TrackPoint(30.0, 120.0 + it * 0.001, true, 0) }

    @Test
    fun resumeStartsFromTheStoredPoint() {
        val flown = TaskRealModel()
        flown.init(1000L, track, 1f)
        // the drone is reported half way along the second leg (points 1 and 2), then a break
        // point is stored there
        flown.fly(30.0, 120.0015, 2, false) { _, _, _ -> }
        shadowOf(Looper.getMainLooper()).idle()
        val bk = BkInfo().apply { index = 2; latitude = 30.0; longitude = 120.0015 }
        flown.moveAnchor(bk)
        val additional = flown.createSortie("D1", 0, mutableListOf(), 1, 5f, 3, 0f, 0.0, 3, null).getAdditional()

        val resumed = TaskRealModel()
        resumed.init(2000L, track, 1f)
        var start = -1
        var flownPart = listOf<app.data.GeoUtils.LatLng2>()
        resumed.applyInfo(additional) { points, index -> flownPart = points; start = index }
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(2, start)
        // points 0 and 1 are flown, then the break point half way to point 2
        assertEquals(120.0015, flownPart[2].lon, 1e-6)
        assertEquals(120.0015, DroneModel.breakPoint().value!!.longitude, 1e-6)
    }

    @Test
    fun breakPointOnTheFirstLegIsPutOnTheRoute() {
        val flown = TaskRealModel()
        flown.init(1000L, track, 1f)
        // the drone is reported half way along the first leg (points 0 and 1); the break point it
        // stores there lies a little off the line
        flown.fly(30.0, 120.0005, 1, false) { _, _, _ -> }
        shadowOf(Looper.getMainLooper()).idle()
        flown.moveAnchor(BkInfo().apply { index = 1; latitude = 30.0001; longitude = 120.0005 })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(30.0, DroneModel.breakPoint().value!!.latitude, 1e-6)
    }
}
