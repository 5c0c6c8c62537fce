/*
 * Backs the shared map interface with a Naver MapView that is added to the given container and
 * requests its map asynchronously. Every drawn marker, line or polygon is kept in extras under a
 * string tag. Line and polygon bounding boxes are kept per tag in overlayBounds. Drawing and
 * camera calls made before onMapReady are queued through whenMapReady and replayed in order once
 * the map arrives. Each queued attach first checks that extras still holds the same overlay for
 * its tag. Redrawing a known tag updates the stored overlay in place, while taps, long taps,
 * marker clicks, bearing and location updates go to the base class's notify methods and live data.
 */
package app.map

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.location.Location
import android.os.Bundle
import android.widget.FrameLayout
import app.data.GeoUtils.LatLng2
import app.data.GeoUtils.Projection
import app.format.ContextUtils
import app.geometry.Point2
import app.geometry.Polygon2
import app.text.private_
import com.naver.maps.geometry.LatLng
import com.naver.maps.geometry.LatLngBounds
import com.naver.maps.map.CameraUpdate
import com.naver.maps.map.OnMapReadyCallback
import com.naver.maps.map.MapView
import com.naver.maps.map.LocationTrackingMode
import com.naver.maps.map.NaverMap
import com.naver.maps.map.overlay.Align
import com.naver.maps.map.overlay.CircleOverlay
import com.naver.maps.map.overlay.Marker
import com.naver.maps.map.overlay.Overlay
import com.naver.maps.map.overlay.OverlayImage
import com.naver.maps.map.overlay.PolygonOverlay
import com.naver.maps.map.overlay.PolylineOverlay
import map.location.LocationTracker
import java.io.File

class NaverMapView(
    private val activity: Activity,
    container: FrameLayout,
    private val showLocation: Boolean,
    bundle: Bundle?
) : BaseMapView(container.context), OnMapReadyCallback,
    NaverMap.a_2,
    Overlay.OnClickListener,
    NaverMap.OnLocationChangeListener,
    NaverMap.b_2,
    NaverMap.e_2
{

    // 내부 프로퍼티
    private val mapView = MapView(context)
    // Stays null until onMapReady, so every reader either falls back to a default value or defers
    // its work through whenMapReady.
    private var naverMap: NaverMap? = null
    // Filled only by the line and polygon draw methods, and read by invalidate and zoomToShapes.
    // Circles never get an entry here, so they add no points to those bounds.
    private val overlayBounds = mutableMapOf<String, LatLngBounds>()

    // 처음 사용할 때 생성되는 기본 아이콘
    private var defaultIcon: OverlayImage? = null

    // 맵 준비 완료 전에 쌓이는 작업 큐
    private val pendingActions = mutableListOf<NaverMap.() -> Unit>()

    // getMapAsync runs last, after the view is attached and restored, so onMapReady can only
    // follow construction; until then draw calls land in pendingActions.
    init {
        restoreState(bundle)
        mapView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        container.addView(mapView)
        mapView.else_(bundle)
        mapView.getMapAsync(this)
    }

    // Evaluated on each read, but the bitmap is built only once and cached in defaultIcon.
    private val defaultOverlayImage: OverlayImage
        get() = getOrCreateDefaultIcon()

    /** 내부 유틸 **/
    private fun List<LatLng>.boundsOf(): LatLngBounds =
        LatLngBounds.Builder().apply { forEach { include(it) } }.build()

    // In drawNestedBlocksImpl the first converted ring becomes the outer boundary and every later
    // ring is a hole candidate.
    private fun List<List<LatLng2>>.toNestedLatLngLists(): MutableList<List<LatLng>> =
        this.map { it.toLatLngList() }.toMutableList()

    private fun List<LatLng2>.toLatLngList(): MutableList<LatLng> =
        this.map { LatLng(it.lat, it.lon) }.toMutableList()

    // Creates or updates the Marker under tag. An update changes only position, zIndex, the angle
    // when given, and the icon when updateIcon is set. anchorMode is read only on creation: 0
    // gives anchor (0.5, 0.5), 1 gives (0.5, 1), and any other value keeps the default.
    // iconProvider runs with the marker as receiver, so it can style the marker before returning
    // the image.
    private fun upsertMarker(
        tag: String,
        lat: Double,
        lng: Double,
        angle: Float?,
        zIndex: Int,
        anchorMode: Int?, // 0: center, 1: bottom-center
        updateIcon: Boolean,
        iconProvider: Marker.() -> OverlayImage
    ) {
        val position = LatLng(lat, lng)
        val existing = extras[tag]
        if (existing is Marker) {
            existing.position = position
            if (angle != null) existing.angle = angle
            existing.zIndex = zIndex
            if (updateIcon) existing.icon = existing.iconProvider()
        } else {
            val newMarker = Marker().apply {
                this.position = position
                icon = this.iconProvider()
                this.zIndex = zIndex
                anchorMode?.let {
                    when (it) {
                        0 -> anchor = PointF(0.5f, 0.5f)
                        1 -> anchor = PointF(0.5f, 1f)
                    }
                }
                if (angle != null) this.angle = angle
            }
            // The tag enters extras at once; the marker is attached once the map is ready, unless
            // the tag has been removed or redrawn by then.
            newMarker.tag = tag
            newMarker.setOnClickListener(this@NaverMapView)
            extras[tag] = newMarker
            whenMapReady {
                if (extras[tag] === newMarker) newMarker.map = this
            }
        }
    }

    // Called from onMapReady only when showLocation is true. NoFollow keeps the location source
    // active without the map moving the camera, which leaves recentring to onLocationChange.
    private fun setupMap(m: NaverMap) {
        m.transient_().apply { isVisible = true }
        m.locationSource = LocationTracker(activity, 9527)
        m.locationTrackingMode = LocationTrackingMode.NoFollow
        m.const_(this)
    }

    // Runs the action at once when the map exists and otherwise queues it; onMapReady replays the
    // queue in insertion order and then clears it.
    private fun whenMapReady(action: NaverMap.() -> Unit) {
        val map = naverMap
        if (map == null) pendingActions.add(action) else map.action()
    }

    private fun getOrCreateDefaultIcon(): OverlayImage {
        if (defaultIcon == null) {
            defaultIcon = OverlayImage.fromBitmap(labelRenderer.renderText("", Color.BLACK))
        }
        return defaultIcon!!
    }

    // Every camera move made here, including the fits from invalidate and zoomToShapes, sets the
    // break flag first. That stops onLocationChange from later jumping the camera to the user.
    private fun moveCamera(update: CameraUpdate) {
        whenMapReady {
            setBreakEnabled(true)
            moveCamera(update)
        }
    }

    // ===== Public API =====

    override fun exportBitmap(file: File, onProgress: () -> Unit, onReadyBitmap: (Bitmap) -> Unit) {
        // 미지원
    }

    // Before the map is ready this returns the fixed point (-1000, -1000), which lies at negative
    // screen coordinates; otherwise the point comes from the map projection.
    override fun toPixelPoint(lat: Double, lon: Double): Point2 {
        return naverMap?.let { map ->
            val p = map.projection.toScreenLocation(LatLng(lat, lon))
            Point2(p.x.toDouble(), p.y.toDouble())
        } ?: Point2(-1000.0, -1000.0)
    }

    // Fits the camera to everything drawn, with 50 px padding. A marker adds its position, and a
    // shape adds the two points new_ and private_ read from its stored bounds. The camera does not
    // move when extras holds no shape or marker.
    override fun invalidate() {
        val builder = LatLngBounds.Builder()
        var total = 0
        for ((tag, obj) in extras) {
            when (obj) {
                is PolygonOverlay, is PolylineOverlay, is CircleOverlay -> {
                    overlayBounds[tag]?.let {
                        builder.include(it.new_())
                        builder.include(it.private_())
                    }
                    total++
                }
                is Marker -> {
                    builder.include(obj.position)
                    total++
                }
                else -> {}
            }
        }
        if (total > 0) {
            moveCamera(CameraUpdate.fitBounds(builder.build(), 50))
        }
    }

    // Fewer than two points removes the tag instead of drawing. With isClosed the first point is
    // appended, so A, B, C becomes the path A, B, C, A. An existing polyline only gets new coords,
    // because width, color and zIndex apply on creation. The width is truncated, so 2.7f gives 2.
    override fun drawLinesImpl(
        tag: String,
        lines: List<LatLng2>,
        color: Int,
        lineWidth: Float,
        zIndex: Int,
        isClosed: Boolean
    ) {
        if (lines.size < 2) {
            removePoint(tag); return
        }
        val coords = lines.toLatLngList()
        if (isClosed) coords.add(coords.first())

        val existing = extras[tag]
        if (existing is PolylineOverlay) {
            existing.coords = coords
        } else {
            PolylineOverlay().apply {
                this.zIndex = zIndex
                width = lineWidth.toInt()
                this.color = color
                this.coords = coords
            }.also { poly ->
                extras[tag] = poly
                whenMapReady { if (extras[tag] === poly) poly.map = this }
            }
        }
        // Recomputed on every call, including any closing point, so later fits use the latest
        // coordinates.
        overlayBounds[tag] = coords.boundsOf()
    }

    // Works like invalidate but is limited to the given tags and uses 100 px padding. Markers,
    // non-shapes and unknown tags are skipped.
    override fun zoomToShapes(labels: List<String>) {
        val builder = LatLngBounds.Builder()
        var total = 0
        for (tag in labels) {
            when (extras[tag]) {
                is PolygonOverlay, is PolylineOverlay, is CircleOverlay -> {
                    overlayBounds[tag]?.let {
                        builder.include(it.new_())
                        builder.include(it.private_())
                    }
                    total++
                }
                else -> {}
            }
        }
        if (total > 0) {
            moveCamera(CameraUpdate.fitBounds(builder.build(), 100))
        }
    }

    // Returns 0 before the map is ready.
    override fun getBearing(): Float {
        return naverMap?.cameraPosition?.bearing?.toFloat() ?: 0f
    }

    // Detaches the overlay and drops it and its bounds; an unknown tag does nothing. Removing the
    // entry also cancels any pending attach, because that check compares against extras.
    override fun removePoint(tag: String) {
        when (val obj = extras[tag]) {
            is PolygonOverlay -> obj.map = null
            is PolylineOverlay -> obj.map = null
            is CircleOverlay -> obj.map = null
            is Marker -> obj.map = null
        }
        extras.remove(tag)
        overlayBounds.remove(tag)
    }

    // Deferred until the map is ready, like every move through moveCamera.
    override fun setCenter(lat: Double, lon: Double) {
        moveCamera(CameraUpdate.scrollTo(LatLng(lat, lon)))
    }

    override fun setCenterZoom(lat: Double, lon: Double, level: Float) {
        moveCamera(CameraUpdate.scrollAndZoomTo(LatLng(lat, lon), level.toDouble()))
    }

    // Only restyles an existing Marker; an unknown tag or any other overlay type is ignored.
    // Selected labels sit at zIndex 210, above the 200 used otherwise and by drawText.
    override fun drawLabel(tag: String, text: String, color: Int, isSelected: Boolean) {
        val marker = extras[tag] ?: return
        if (marker is Marker) {
            // For example, 0x80FF0000 gives alpha 128/255 ≈ 0.502 and the opaque tint 0xFFFF0000.
            toAlphaTint(color).also { (alpha, col) ->
                marker.iconTintColor = col
                marker.alpha = alpha
                marker.zIndex = if (isSelected) 210 else 200
            }
        }
    }

    // Uses a centre anchor and rebuilds the icon from iconResId on every call, so a redraw can
    // swap images.
    override fun drawMarker(tag: String, lat: Double, lon: Double, iconResId: Int, zIndex: Int, icon: Int) {
        upsertMarker(tag, lat, lon, null, zIndex, 0, true) {
            OverlayImage.fromResource(iconResId)
        }
    }

    // Text labels are markers with a caption over the default icon. Since updateIcon is false, the
    // provider runs only on the first draw. Later calls with the same id move the marker but keep
    // the first text and color.
    override fun drawText(id: String, lat: Double, lon: Double, text: String, color: Int) {
        upsertMarker(
            tag = id,
            lat = lat,
            lng = lon,
            angle = null,
            zIndex = 200,
            anchorMode = labelRenderer.alignMode,
            updateIcon = false
        ) {
            toAlphaTint(color).also { (alpha, col) ->
                iconTintColor = col
                this.alpha = alpha
            }
            captionText = text
            // alignMode 0 centres the caption. alignMode 1 aligns it to the top and shifts it by
            // -18 dp in pixels. Any other value keeps the marker defaults.
            when (labelRenderer.alignMode) {
                0 -> captionAlign = Align.Center
                1 -> {
                    captionAlign = Align.Top
                    captionOffset = -ContextUtils.dpToPx(context, 18f)
                }
            }
            captionColor = labelRenderer.captionColor
            captionHaloColor = Color.TRANSPARENT
            captionTextSize = 12f
            defaultOverlayImage
        }
    }

    // Polygons and circles switch between the selected and default color sets and move between
    // zIndex 20 and 10. This replaces the zIndex given at draw time, and other overlay types are
    // ignored.
    override fun setHighlighted(id: String, visible: Boolean) {
        when (val obj = extras[id]) {
            is PolygonOverlay -> {
                obj.color = if (visible) OverlayColorSet.selectedColor else OverlayColorSet.defaultColor
                obj.outlineColor = if (visible) OverlayColorSet.selectedOutlineColor else OverlayColorSet.defaultOutlineColor
                obj.zIndex = if (visible) 20 else 10
            }
            is CircleOverlay -> {
                obj.color = if (visible) OverlayColorSet.selectedColor else OverlayColorSet.defaultColor
                obj.outlineColor = if (visible) OverlayColorSet.selectedOutlineColor else OverlayColorSet.defaultOutlineColor
                obj.zIndex = if (visible) 20 else 10
            }
            else -> {}
        }
    }

    // After clearPoints, this detaches every overlay still in extras and then empties both maps,
    // which also cancels any pending attach.
    override fun reset() {
        clearPoints()
        // 모든 오버레이 제거
        for (row in extras.entries) {
            when (val v = row.value) {
                is PolygonOverlay -> v.map = null
                is PolylineOverlay -> v.map = null
                is CircleOverlay -> v.map = null
                is Marker -> v.map = null
            }
        }
        extras.clear()
        overlayBounds.clear()
    }

    // Converts the pressed coordinate and reports it through notifyLongTap.
    override fun catch_(point: PointF, coord: LatLng) {
        notifyLongTap(LatLng2(coord.latitude, coord.longitude))
    }

    // Only markers whose String tag fails k.private_("--") reach notifyMarkerListeners. The click
    // is consumed for every overlay, including ones that are ignored.
    override fun onClick(overlay: Overlay): Boolean {
        (overlay as? Marker)?.let { m ->
            (m.tag as String?)?.let { k ->
                if (!k.private_("--")) notifyMarkerListeners(k)
            }
        }
        return true // 이벤트 소비
    }

    // The first ring is the outer boundary. Later rings with at least three points become holes,
    // and shorter ones are dropped, so [outer, h1 with 4 points, h2 with 2 points] yields holes
    // [h1]. An update changes only coords and holes, and the bounds come from the outer ring
    // alone.
    override fun drawNestedBlocksImpl(
        tag: String,
        blocks: List<List<LatLng2>>,
        borderColor: Int,
        outlineWidth: Float,
        fillColor: Int,
        zIndex: Int
    ) {
        val nested = blocks.toNestedLatLngLists()
        val existing = extras[tag]
        if (existing is PolygonOverlay) {
            val holes = mutableListOf<List<LatLng>>()
            nested.forEachIndexed { idx, ring ->
                if (idx == 0) existing.coords = ring
                else if (ring.size >= 3) holes.add(ring)
            }
            existing.holes = holes
        } else {
            val holes = mutableListOf<List<LatLng>>()
            nested.forEachIndexed { idx, ring -> if (idx > 0 && ring.size >= 3) holes.add(ring) }
            PolygonOverlay().apply {
                this.outlineWidth = outlineWidth.toInt()
                this.outlineColor = borderColor
                color = fillColor
                coords = nested[0]
                this.zIndex = zIndex
                if (holes.isNotEmpty()) this.holes = holes
                // Attaches at once when the map is already ready; otherwise the whenMapReady call
                // below attaches it later.
                map = naverMap
            }.also { poly ->
                extras[tag] = poly
                whenMapReady { if (extras[tag] === poly) poly.map = this }
            }
        }
        overlayBounds[tag] = nested[0].boundsOf()
    }

    // Fewer than three points removes the tag instead of drawing. An update changes coords and
    // outline width but keeps the colors and zIndex set on creation.
    override fun drawBlockImpl(
        tag: String,
        lines: List<LatLng2>,
        borderColor: Int,
        outlineWidth: Float,
        fillColor: Int,
        zIndex: Int
    ) {
        if (lines.size < 3) { removePoint(tag); return }
        val coords = lines.toLatLngList()
        val existing = extras[tag]
        if (existing is PolygonOverlay) {
            existing.apply {
                this.coords = coords
                this.outlineWidth = outlineWidth.toInt()
            }
        } else {
            PolygonOverlay().apply {
                this.outlineWidth = outlineWidth.toInt()
                this.outlineColor = borderColor
                color = fillColor
                this.coords = coords
                this.zIndex = zIndex
            }.also { poly ->
                extras[tag] = poly
                whenMapReady { if (extras[tag] === poly) poly.map = this }
            }
        }
        overlayBounds[tag] = coords.boundsOf()
    }

    // Returns the camera target, or null before the map is ready.
    override fun getLastPoint(): LatLng2? =
        naverMap?.let {
            val pos = it.cameraPosition.target
            LatLng2(pos.latitude, pos.longitude)
        }

    // Hit-tests polygons against their outer coords, ignoring holes, and tests circles in a local
    // projection. Markers and polylines never match, and tags come out in the iteration order of
    // extras.
    override fun getPointLabels(coord: LatLng2): List<String> {
        val hits = mutableListOf<String>()
        val proj = Projection()
        extras.forEach { (tag, obj) ->
            val contains = when (obj) {
                is PolygonOverlay -> polygonContains(coord, obj.coords)
                is CircleOverlay -> {
                    val p = proj.toLocalXY(coord.lat, coord.lon)
                    circleContains(proj, p, obj)
                }
                else -> false
            }
            if (contains) hits.add(tag)
        }
        return hits
    }

    /** 유틸: 다각형 포함 판단 **/
    private fun polygonContains(pt: LatLng2, polygon: List<LatLng>): Boolean {
        // Maps each vertex to x = longitude and y = latitude, the same order used for the query
        // point.
        val ring = polygon.map { latLng -> Point2(latLng.longitude, latLng.latitude) }
        return Polygon2(ring).contains(Point2(pt.lon, pt.lat))
    }

    /** 컬러-알파 분리 **/
    private fun toAlphaTint(color: Int): Pair<Float, Int> {
        val newColor = Color.rgb(Color.red(color), Color.green(color), Color.blue(color))
        return Color.alpha(color) / 255f to newColor
    }

    /** 원형 포함 판단(로컬 투영) **/
    private fun circleContains(proj: Projection, pt: Point2, obj: CircleOverlay): Boolean {
        val center = obj.center
        val localCenter = proj.toLocalXY(center.latitude, center.longitude)
        // The test is strict, so a point exactly at the radius distance does not count as inside.
        return pt.distance(localCenter) < obj.radius
    }



    // Stores the map first, so any whenMapReady call from here on runs immediately. It then sets
    // the map type, passes this to the map calls below, and runs the optional location setup.
    // Queued actions run last, in the order they were added.
    @SuppressLint("MissingPermission")
    override fun onMapReady(map: NaverMap) {
        naverMap = map
        map.mapType = NaverMap.MapType.Hybrid
        map.g().continue_(false)
        map.g().native_(false)
        map.J(this)
        map.K(this)
        map.catch_(this)
        if (showLocation) setupMap(map)

        // 대기 중인 작업 실행
        pendingActions.forEach { it.invoke(map) }
        pendingActions.clear()
    }

    // The bearing is read from the current camera position rather than from the arguments.
    override fun new_(reason: Int, byPinch: Boolean) {
        naverMap?.let { map ->
            notifyBearingChanged(map.cameraPosition.bearing.toFloat())
        }
    }

    override fun this_(point: PointF, coord: LatLng) {
        notifyTap(LatLng2(coord.latitude, coord.longitude))
    }

    // While the break flag is clear, the first fix moves the camera to the user at zoom 15 and
    // sets the no-move flag so this happens once. The break flag is then set, so later fixes skip
    // the camera. Every fix received while the map exists is published to stateLiveData.
    override fun onLocationChange(location: Location) {
        naverMap?.let { map ->
            if (!isBreakEnabled()) {
                if (!isNoMove()) {
                    map.moveCamera(CameraUpdate.scrollAndZoomTo(
                        LatLng(location.latitude, location.longitude), 15.0
                    ))
                    setNoMove(true)
                }
                setBreakEnabled(true)
            }
            stateLiveData.value = LatLng2(location.latitude, location.longitude)
        }
    }

    // ===== Lifecycle =====
    override fun onStart() = mapView.this_()
    override fun onStop() = mapView.break_()
    // The base class writes its state before the MapView adds its own.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.catch_(outState)
    }
    override fun onPause() = mapView.class_()
    override fun onResume() = mapView.const_()
    override fun onDestroy() = mapView.goto_()
}
