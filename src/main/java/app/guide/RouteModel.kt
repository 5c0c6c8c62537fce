package app.guide

import app.data.GeoUtils.LatLng2
import app.gps.TrackPoint
import app.geometry.Point2

class RouteModel {

    /**
     * Plans the route starting from the given position, if any, and hands the
     * resulting points to [onRouteReady] before passing them on.
     *
     * @param currentLngLat  The start position, or null if no position is available.
     * @param onRouteReady   Optional callback invoked with the planned points.
     */
    private suspend fun planNaviTree(currentLngLat: LatLng2?, onRouteReady: ((List<TrackPoint>) -> Unit)?) {
        // Stays 0 when no position is given, so setStartIndex and lineSpacing then get 0 and the
        // direction flag is left unchanged.
        var rawLength = 0
        currentLngLat?.let { startPoint ->
            val startCoord = gf.createPoint(startPoint)
            rawLength = routeLength(startCoord)
            // Reaching the value of [pixels] flips the direction flag
            if (rawLength == pixels) backInTimeModeMobileAhead = !backInTimeModeMobileAhead
        }
        setStartIndex(rawLength)
        val route = lineSpacing(rawLength, backInTimeModeMobileAhead)
        // Deliver the generated route to listeners, if provided
        onRouteReady?.invoke(route)
        // Runs after the callback, so in-place edits such as FirstItemUpdater's first-point
        // overwrite are already in the route.
        triggerAngularDeltas(route)
    }

    /**
     * Overwrites the first point's lat and lon in place; an empty list or a null position leaves
     * it untouched.
     */
    class FirstItemUpdater(private val currentLngLat: LatLng2?) : (List<TrackPoint>) -> Unit {
        override fun invoke(free: List<TrackPoint>) {
            if (free.isNotEmpty() && currentLngLat != null) {
                free[0].lat = currentLngLat.lat
                free[0].lon = currentLngLat.lon
            }
        }
    }

    class RouteListRefresher(private val model: RouteModel) : (List<EdgePoint>) -> Unit {
        override fun invoke(all: List<EdgePoint>) {
            model.shellRings(all, model.averageStepLength * model.zoomLevelDivisor)
        }
    }

    /**
     * Every element must be a LineHit, or the cast throws ClassCastException.
     */
    class RouteSortComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int = compareValues(
            (o1 as LineHit).newTerms,
            (o2 as LineHit).newTerms
        )
    }

    class RouteSegmentComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int = compareValues(
            (o1 as RouteSegment).a.idx,
            (o2 as RouteSegment).a.idx
        )
    }
    class RouteDistanceComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int = compareValues(
            (o1 as Point2).x,
            (o2 as Point2).x
        )
    }
}
