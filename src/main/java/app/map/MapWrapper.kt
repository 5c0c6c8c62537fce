/*
 * Hosts a Google MapView inside the given container and draws named markers, polylines and
 * polygons on it for BoardView. Drawing, removal, reset and camera moves go through whenMapReady,
 * which queues them until the map has been delivered by getMapAsync and has finished loading, then
 * runs them in request order. Each overlay is kept in extras under its name, so a later draw with
 * the same name updates it in place. boundsByName holds the lat/lng box that invalidate and
 * zoomToShapes use to fit the camera. Clicks, long clicks, marker taps, camera idle and location
 * updates are passed to listeners as LatLng2 values or names, and the host must forward its
 * lifecycle calls through onStart, onResume and the rest.
 */
package app.map

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.location.Location
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import app.data.GeoUtils.LatLng2
import app.data.GeoUtils.Projection
import app.geometry.Point2
import app.geometry.Polygon2
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import java.io.File
import java.util.ArrayList

class MapWrapper(
    container: FrameLayout,
    private val enableLocation: Boolean,
    savedState: Bundle?
) : BoardView(container.context),
    OnMapReadyCallback,
    GoogleMap.OnMapClickListener,
    GoogleMap.OnMapLongClickListener,
    GoogleMap.OnMarkerClickListener,
    GoogleMap.OnCameraIdleListener,
    GoogleMap.OnMyLocationChangeListener {

    /**
     * Null until onMapReady; members that read it directly rather than through whenMapReady do
     * nothing, or return a fallback, before then.
     */
    private var googleMap: GoogleMap? = null
    private val mapView = MapView(context)
    private val boundsByName = mutableMapOf<String, LatLngBounds>()
    /**
     * Filled by whenMapReady and drained once, in insertion order, when the map finishes loading.
     */
    private val pendingActions = mutableListOf<(GoogleMap) -> Unit>()
    /**
     * Set only in the load callback; together with a non-null googleMap it decides whether
     * whenMapReady runs a block or queues it.
     */
    private var mapLoaded = false

    /**
     * The view is given full-size layout params and attached before onCreate, and getMapAsync
     * comes last, so onMapReady can only arrive for a created view.
     */
    init {
        restoreState(savedState)
        mapView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        container.addView(mapView)
        mapView.onCreate(savedState)
        mapView.getMapAsync(this)
    }

    // Runs the action right away when the map is available, otherwise queues it until the map calls back.
    private fun whenMapReady(block: (GoogleMap) -> Unit) {
        val map = googleMap
        if (map == null || !mapLoaded) {
            pendingActions += block
        } else {
            block(map)
        }
    }

    /**
     * Creates or updates the Marker stored under name. An existing marker is moved, rotated only
     * when rotation is non-null, and given the new z-index. Its icon is rebuilt only when deflat
     * is true, so drawText keeps the first icon while drawMarker reloads it on every call.
     */
    private fun upsertMarker(
        name: String,
        lat: Double,
        lng: Double,
        rotation: Float?,
        z: Int,
        anchor: Int?,
        deflat: Boolean,
        buildIcon: () -> BitmapDescriptor
    ) {
        whenMapReady { map ->
            val wrap = extras[name]
            val latLng = LatLng(lat, lng)
            if (wrap is Marker) {
                wrap.setPosition(latLng)
                rotation?.let { wrap.setRotation(it) }
                wrap.setZIndex(z.toFloat())
                if (deflat) wrap.setIcon(buildIcon())
            } else {
                val options = MarkerOptions()
                    .position(latLng)
                    .icon(buildIcon())
                    .zIndex(z.toFloat())
                    .draggable(isDragEnable)
                // Anchor 0 centres the icon on the point (0.5, 0.5), and anchor 1 puts the point
                // at the bottom middle (0.5, 1); null keeps the library default.
                when (anchor) {
                    0 -> options.anchor(0.5f, 0.5f)
                    1 -> options.anchor(0.5f, 1f)
                    null -> {}
                }
                rotation?.let { options.rotation(it) }
                // If addMarker returns null, nothing is stored. Otherwise the tag holds the name,
                // which onMarkerClick reads back.
                val newMarker = map.addMarker(options) ?: return@whenMapReady
                newMarker.setTag(name)
                extras[name] = newMarker
            }
        }
    }

    /**
     * Every programmatic camera move sets isBreakEnabled. onMyLocationChange checks that flag, so
     * once the camera has been moved, a location fix no longer recentres it.
     */
    private fun moveCamera(update: CameraUpdate) {
        whenMapReady { map ->
            isBreakEnabled = true
            map.moveCamera(update)
        }
    }

    /**
     * LatLngBounds.Builder.build throws when nothing was included. drawLinesImpl and drawBlockImpl
     * reach here only with at least two or three points.
     */
    private fun toBounds(points: List<LatLng>): LatLngBounds =
        LatLngBounds.Builder().apply { points.forEach { include(it) } }.build()

    private fun toLatLngGroups(blocks: List<List<LatLng2>>): List<List<LatLng>> {
        return blocks.map { it.map(::toLatLng) }
    }

    private fun toLatLngs(block: List<LatLng2>): MutableList<LatLng> {
        val latLngs = ArrayList<LatLng>()
        for (pt in block) latLngs.add(toLatLng(pt))
        return latLngs
    }

    private fun toLatLng(it: LatLng2) = LatLng(it.lat, it.lon)

    /**
     * Planar test with longitude as x and latitude as y, using only the list passed in. For a
     * Polygon overlay that is its outer ring, so holes are not considered.
     */
    private fun isInsidePolygon(pt: LatLng2, latLngs: List<LatLng>): Boolean {
        fun LatLng.toPoint2() = Point2(longitude, latitude)
        return Polygon2(latLngs.map { it.toPoint2() }).contains(Point2(pt.lon, pt.lat))
    }

    /**
     * The point and the circle centre go through the same Projection, and the point counts as
     * inside only when it is strictly closer than radius.
     */
    private fun isInsideCircle(p: Projection, line: Point2, circle: Circle): Boolean {
        val pt = line
        val c = circle.center.run { p.toLocalXY(latitude, longitude) }
        return pt.distance(c) < circle.radius
    }

    /**
     * A MapView needs the host's lifecycle calls; these overrides each forward one of them
     * unchanged.
     */
    override fun onStart() {
        mapView.onStart()
    }

    override fun onStop() {
        mapView.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The base state is written first, then the MapView adds its own entries to the same
        // bundle.
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    override fun onPause() {
        mapView.onPause()
    }

    override fun onResume() {
        mapView.onResume()
    }

    override fun onDestroy() {
        mapView.onDestroy()
    }

    override fun removePoint(name: String) {
        // Queued like the draws, so a draw still waiting for the map cannot bring it back.
        whenMapReady {
            when (val marker = extras[name]) {
                is Polygon -> marker.remove()
                is Polyline -> marker.remove()
                is Circle -> marker.remove()
                is Marker -> marker.remove()
            }
            extras.remove(name)
        }
        // Bounds are dropped at once rather than in the queued block. The queue runs in order, so
        // any zoom queued later finds neither the overlay nor its bounds.
        boundsByName.remove(name)
    }

    /**
     * snapshot is asynchronous: onBitmap, saveBitmap and complete run later, in that order. None
     * of them runs if the map is not ready yet or the bitmap comes back null.
     */
    override fun exportBitmap(file: File, complete: () -> Unit, onBitmap: (Bitmap) -> Unit) {
        googleMap?.snapshot { bitmap ->
            bitmap?.run {
                onBitmap(this)
                saveBitmap(this, file)
                complete()
            }
        }
    }

    override fun toPixelPoint(lat: Double, lng: Double): Point2 {
        // Before the map is ready this returns (-1000, -1000), a position above and left of the
        // view, instead of projecting.
        val map = googleMap ?: return Point2(-1000.0, -1000.0)
        val point = LatLng(lat, lng).run(map.projection::toScreenLocation)
        return Point2(point.x.toDouble(), point.y.toDouble())
    }

    /**
     * Fits the camera, with 50 px padding, to everything drawn: markers add their position, and
     * shapes add the corners of their stored bounds.
     */
    override fun invalidate() {
        whenMapReady { map ->
            val builder = LatLngBounds.Builder()
            // hasAny ends as the count of entries of a recognised overlay type, because the else
            // branch subtracts the one the increment below adds back. For two markers and one
            // unknown entry it ends at 2.
            var hasAny = 0
            for ((key, wrap) in extras) {
                when (wrap) {
                    is Polygon, is Polyline, is Circle -> {
                        val bounds = boundsByName[key]
                        if (bounds != null) {
                            builder.include(bounds.southwest)
                            builder.include(bounds.northeast)
                        }
                    }

                    is Marker -> builder.include(wrap.position)
                    else -> hasAny--
                }
                hasAny++
            }
            if (hasAny > 0) {
                val update = CameraUpdateFactory.newLatLngBounds(builder.build(), 50)
                moveCamera(update)
            }
        }
    }

    override fun drawLinesImpl(
        name: String,
        pts: List<LatLng2>,
        color: Int,
        width: Float,
        zIndex: Int,
        fill: Boolean
    ) {
        // Fewer than two points removes the line instead of drawing it.
        if (pts.size < 2) return removePoint(name)
        val points = toLatLngs(pts)
        whenMapReady { map ->
            if (fill) points.add(points[0])
            val wrap = extras[name]
            // An existing Polyline only gets new points; color, width and zIndex apply only when
            // it is first created.
            if (wrap is Polyline) {
                wrap.setPoints(points)
            } else {
                map.addPolyline(
                    PolylineOptions()
                        .zIndex(zIndex.toFloat())
                        .width(width)
                        .color(color)
                        .addAll(points)
                ).also { extras[name] = it }
            }
        }
        // Bounds are stored right away, even while the draw is still queued, so invalidate and
        // zoomToShapes can use them as soon as it runs.
        boundsByName[name] = toBounds(points)
    }

    /**
     * Like invalidate but limited to the listed names, with 100 px padding, and markers do not
     * count. For names a (polygon), m (marker) and x (absent), hasAny ends at 1.
     */
    override fun zoomToShapes(names: List<String>) {
        whenMapReady { map ->
            val builder = LatLngBounds.Builder()
            var hasAny = 0
            for (labelName in names) {
                when (extras[labelName]) {
                    is Polygon, is Polyline, is Circle -> {
                        val bounds = boundsByName[labelName]
                        if (bounds != null) {
                            builder.include(bounds.southwest)
                            builder.include(bounds.northeast)
                        }
                    }
                    else -> hasAny--
                }
                hasAny++
            }
            if (hasAny > 0) {
                val update = CameraUpdateFactory.newLatLngBounds(builder.build(), 100)
                moveCamera(update)
            }
        }
    }

    override fun onMyLocationChange(location: Location) {
        googleMap?.also { map ->
            if (!isBreakEnabled) {
                if (!isNoMove) {
                    LatLng(location.latitude, location.longitude).also {
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(it, 15f))
                    }
                    isNoMove = true
                }
                isBreakEnabled = true
            }
            // Every fix, not only the first, is published as a LatLng2.
            stateLiveData.value = LatLng2(location.latitude, location.longitude)
        }
    }

    override val bearing: Float
        get() = googleMap?.cameraPosition?.bearing ?: 0f

    override fun onMapLongClick(location: LatLng) {
        notifyPointListeners(LatLng2(location.latitude, location.longitude))
    }

    override val lastPoint: LatLng2?
        get() = googleMap?.run {
            LatLng2(cameraPosition.target.latitude, cameraPosition.target.longitude)
        }

    /**
     * Returning true consumes the tap, so the map skips its default marker behaviour, such as
     * centring the marker or opening an info window.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        (marker.tag as String?)?.also {
            // Names containing "--" are not passed to marker listeners.
            if (!it.contains("--")) notifyMarkerListeners(it)
        }
        return true
    }

    override fun drawText(name: String, lat: Double, lng: Double, letter: String, color: Int) {
        // z 200 places labels at the base that drawLabel raises to 210. Because deflat is false,
        // an existing label only moves, and its icon changes through drawLabel.
        upsertMarker(name, lat, lng, null, 200, labelRenderer.anchorMode, false) {
            BitmapDescriptorFactory.fromBitmap(labelRenderer.renderLabel(letter, color))
        }
    }

    override fun setSatellite(on: Boolean) {
        // Called before the map is ready, this has no effect, and onMapReady then starts the map
        // in hybrid.
        googleMap?.mapType = if (on) GoogleMap.MAP_TYPE_HYBRID else GoogleMap.MAP_TYPE_NORMAL
    }

    /**
     * The lint check is suppressed for isMyLocationEnabled; that call is made only when
     * enableLocation was true.
     */
    @SuppressLint("MissingPermission")
    override fun onMapReady(map: GoogleMap) {
        this.googleMap = map
        this.googleMap?.run {
            // Starts in hybrid, the same type setSatellite(true) picks.
            mapType = GoogleMap.MAP_TYPE_HYBRID
            uiSettings.isZoomControlsEnabled = false
            uiSettings.isMyLocationButtonEnabled = false
            setOnMapClickListener(this@MapWrapper)
            setOnMapLongClickListener(this@MapWrapper)
            setOnMarkerClickListener(this@MapWrapper)
            setOnCameraIdleListener(this@MapWrapper)
            if (enableLocation) {
                isMyLocationEnabled = true
                setOnMyLocationChangeListener(this@MapWrapper)
            }
        }
        // Queued actions run in the callback passed to class_. Calls made before that callback
        // fires are queued as well, so everything runs in the order it was requested.
        this.googleMap?.run {
            setOnMapLoadedCallback {
                // mapLoaded is set before draining, so anything a queued action requests through
                // whenMapReady runs at once instead of being added to the list being iterated.
                mapLoaded = true
                pendingActions.forEach { it(map) }
                pendingActions.clear()
            }
        }
    }

    override fun onCameraIdle() {
        // Listeners get the camera bearing after each gesture or animation settles.
        googleMap?.also { notifyBearingChanged(it.cameraPosition.bearing) }
    }

    override fun setHighlighted(name: String, b: Boolean) {
        // Acts directly, not through whenMapReady, so a shape whose draw is still queued is not
        // found and nothing changes.
        when (val wrap = extras[name]) {
            is Polygon -> {
                wrap.setFillColor(if (b) StyleDefaults.orange else StyleDefaults.paleBlue)
                wrap.setStrokeColor(if (b) StyleDefaults.deepRed else StyleDefaults.whiteColor)
                // A highlighted shape is raised to z 20 and the others sit at 10, so the
                // highlighted one draws on top.
                wrap.setZIndex(if (!b) 10f else 20f)
            }
            is Circle -> {
                wrap.setFillColor(if (b) StyleDefaults.orange else StyleDefaults.paleBlue)
                wrap.setStrokeColor(if (b) StyleDefaults.deepRed else StyleDefaults.whiteColor)
                wrap.setZIndex(if (!b) 10f else 20f)
            }
            else -> {}
        }
    }

    override fun drawLabel(name: String, letter: String, color: Int, visit: Boolean) {
        // Only restyles an existing marker. Its z is 210 when visit is true and 200 otherwise,
        // lifting visited labels above the 200 used by drawText.
        val wrap = extras[name] ?: return
        if (wrap is Marker) {
            wrap.setIcon(BitmapDescriptorFactory.fromBitmap(labelRenderer.renderLabel(letter, color)))
            wrap.setZIndex(if (visit) 200f + 10 else 200f)
        }
    }

    override fun reset() {
        // Overlays are removed in the queued block, after any draws still waiting. Their bounds
        // are cleared at once.
        clearPoints()
        whenMapReady {
            extras.values.forEach { marker ->
                when (marker) {
                    is Polygon -> marker.remove()
                    is Polyline -> marker.remove()
                    is Circle -> marker.remove()
                    is Marker -> marker.remove()
                }
            }
            extras.clear()
        }
        boundsByName.clear()
    }

    override fun drawBlockImpl(
        name: String,
        block: List<LatLng2>,
        strokeColor: Int,
        strokeWidth: Float,
        fillColor: Int,
        zIndex: Int
    ) {
        // Fewer than three points removes the polygon instead of drawing it.
        if (block.size < 3) return removePoint(name)
        val points = toLatLngs(block)
        whenMapReady { map ->
            val wrap = extras[name]
            // An existing Polygon only gets new points and stroke width; the colors and zIndex
            // passed here apply only when it is first created.
            if (wrap != null && wrap is Polygon) {
                wrap.setPoints(points)
                wrap.setStrokeWidth(strokeWidth)
            } else {
                val options = PolygonOptions()
                    .strokeWidth(strokeWidth)
                    .strokeColor(strokeColor)
                    .fillColor(fillColor)
                    .addAll(points)
                    .zIndex(zIndex.toFloat())
                map.addPolygon(options).also { extras[name] = it }
            }
        }
        boundsByName[name] = toBounds(points)
    }

    override fun drawMarker(name: String, lat: Double, lng: Double, res: Int, z: Int, zOffset: Int) {
        // Marker icons are centred on the point and reloaded from res on each call.
        upsertMarker(name, lat, lng, null, z, 0, true) {
            BitmapDescriptorFactory.fromResource(res)
        }
    }

    /**
     * Returns the names of Polygon and Circle overlays that contain pt; markers and polylines
     * never match. One Projection instance converts both the point and every circle centre, so all
     * distances share one frame.
     */
    override fun getPointLabels(pt: LatLng2): List<String> {
        val result = mutableListOf<String>()
        val projection = Projection()
        extras.forEach { (name, overlay) ->
            val contains = when (overlay) {
                is Polygon -> {
                    isInsidePolygon(pt, overlay.points)
                }
                is Circle -> {
                    isInsideCircle(projection, projection.toLocalXY(pt.lat, pt.lon), overlay)
                }
                else -> false
            }
            if (contains) result.add(name)
        }
        return result
    }

    /**
     * The first group is the outer ring, and later groups become holes only when they have at
     * least three points. For groups of 5, 4 and 2 points, one hole is added and the 2-point group
     * is dropped.
     */
    override fun drawNestedBlocksImpl(
        name: String,
        block: List<List<LatLng2>>,
        strokeColor: Int,
        strokeWidth: Float,
        fillColor: Int,
        zIndex: Int
    ) {
        val latLngGroups = toLatLngGroups(block)
        whenMapReady { map ->
            val wrap = extras[name]
            if (wrap != null && wrap is Polygon) {
                val holes = mutableListOf<List<LatLng>>()
                latLngGroups.forEachIndexed { index, list ->
                    when {
                        index == 0 -> wrap.setPoints(list)
                        list.size >= 3 -> holes.add(list)
                    }
                }
                // If no group qualifies as a hole, the polygon's holes are cleared.
                wrap.setHoles(holes)
            } else {
                val options = PolygonOptions()
                    .strokeWidth(strokeWidth)
                    .strokeColor(strokeColor)
                    .fillColor(fillColor)
                    .addAll(latLngGroups[0])
                    .zIndex(zIndex.toFloat())
                latLngGroups.forEachIndexed { index, list ->
                    if (index > 0 && list.size >= 3) {
                        options.addHole(list)
                    }
                }
                map.addPolygon(options).also { extras[name] = it }
            }
        }
        // Bounds come from the outer ring only, since holes lie inside it.
        boundsByName[name] = toBounds(latLngGroups[0])
    }

    override fun onMapClick(location: LatLng) {
        notifyClickListeners(LatLng2(location.latitude, location.longitude))
    }

    override fun setCenter(lat: Double, lng: Double) {
        // Like every call through moveCamera, this stops the first location fix from recentring
        // the camera.
        moveCamera(CameraUpdateFactory.newLatLng(LatLng(lat, lng)))
    }

    override fun setCenterZoom(lat: Double, lng: Double, zoom: Float) {
        // The zoom is passed to the library unchanged.
        moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), zoom))
    }
}
