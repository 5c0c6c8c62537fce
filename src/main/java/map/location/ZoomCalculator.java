/*
 * Computes a zoom level at which the given bounds fit the map's area once the left, top, right and
 * bottom insets are removed. It measures the bounds in screen pixels at the current zoom, then
 * shifts the zoom by the base-2 logarithm of how much they must grow or shrink to fit.
 */
package map.location;

import android.graphics.PointF;

import com.naver.maps.geometry.LatLng;
import com.naver.maps.geometry.LatLngBounds;
import com.naver.maps.map.NaverMap;

public class ZoomCalculator {
    /**
     * Dividing by ln 2 turns Math.log into a base-2 logarithm.
     */
    private static final double LN2 = Math.log(2.0);

    public static double calculateZoom(NaverMap naverMap, LatLngBounds bounds,
                                       int left, int top, int right, int bottom) {
        double initialZoom = naverMap.private_().zoom;
        LatLng[] corners = bounds.abstract_();

        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;

        // Each corner from abstract_() is projected with d().this_ at the current zoom, and the
        // pixel extent is the box spanning all projected corners.
        for (LatLng corner : corners) {
            PointF coord = naverMap.d().this_(
                    corner,
                    initialZoom,
                    0.0,
                    0.0,
                    false);

            if (coord.x < minX) minX = coord.x;
            if (coord.y < minY) minY = coord.y;
            if (coord.x > maxX) maxX = coord.x;
            if (coord.y > maxY) maxY = coord.y;
        }

        // Example: 800 px available against a 400 px extent gives a ratio of 2, and log2 of 2 adds
        // one zoom step. The smaller ratio decides, so both axes fit. A zero extent on one axis
        // makes that ratio infinite, which leaves the other axis to decide.
        double ratio1 = (1.0 * (naverMap.strictfp_() - left - right)) / (maxX - minX);
        double ratio2 = (1.0 * (naverMap.abstract_() - top - bottom)) / (maxY - minY);
        double zoom = Math.log(Math.min(ratio1, ratio2)) / LN2 + initialZoom;
        // The computed zoom is passed to util.MathUtils.clamp together with c() and b().
        return util.MathUtils.clamp(zoom, naverMap.c(), naverMap.b());
    }
}
