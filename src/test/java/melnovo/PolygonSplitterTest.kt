package melnovo

import app.geometry.Point2
import org.junit.Assert.assertEquals
import org.junit.Test
import org.locationtech.jts.geom.GeometryFactory

/** Cutting a field along a chord: the parts together cover the field. */
class PolygonSplitterTest {
    @Test
    fun splitPartsSumToWhole() {
        val factory = GeometryFactory()
        // A U-shaped field, 100 wide and 60 high, with a 40 by 40 notch from the top
        val field = listOf(
            Point2(0.0, 0.0), Point2(100.0, 0.0), Point2(100.0, 60.0), Point2(70.0, 60.0),
            Point2(70.0, 20.0), Point2(30.0, 20.0), Point2(30.0, 60.0), Point2(0.0, 60.0)
        )
        val whole = PolygonSplitter.netArea(factory, listOf(field))
        assertEquals(4400.0, whole, 1e-6)
        // A chord across both arms of the U cuts it into three parts
        val parts = PolygonSplitter.splitPolygon(factory, Point2(-10.0, 40.0), Point2(110.0, 40.0), listOf(field))
        assertEquals(3, parts.size)
        assertEquals(whole, parts.sumOf { PolygonSplitter.netArea(factory, it) }, 1e-6)
    }
}
