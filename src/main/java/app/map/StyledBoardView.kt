/*
 * Draws the board's overlays on a plain-coloured View with its own Web Mercator camera: a centre
 * in normalised world units and a fractional zoom. Overlays live in the inherited extras map as
 * Shape or Pin objects keyed by name. The draw and remove methods replace entries there and
 * invalidate the Surface, whose onDraw paints them in ascending z. Touches on the Surface pan and
 * pinch-zoom the camera and report taps and long presses, and cameraIdle runs when a moving
 * gesture ends. fit frames a set of points, and waits for onSizeChanged if the Surface has no size
 * yet.
 */
package app.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import app.data.GeoUtils.LatLng2
import app.geometry.Point2
import app.geometry.Polygon2
import java.io.File
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh

/**
 * Canvas for the tile styles ("mapbox", "tiandi", "google"). It draws its overlays itself on a
 * View in Web Mercator, with zoom levels as on the other maps (256 dp world at zoom 0). No tile
 * source is set, so the ground is a plain colour.
 */
class StyledBoardView(
    container: FrameLayout,
    private val enableLocation: Boolean,
    val style: String,
    savedState: Bundle?
) : BoardView(container.context) {

    // A line or a block. Lines have no fill; closed lines and blocks join their last point to the first.
    private class Shape(
        val rings: List<List<LatLng2>>,
        var strokeColor: Int,
        var strokeWidth: Float,
        var fillColor: Int,
        var z: Float,
        val closed: Boolean,
        val filled: Boolean
    )

    // A bitmap on a point; anchor 0 centres it, 1 puts its bottom centre on the point.
    private class Pin(var lat: Double, var lng: Double, var icon: Bitmap, var z: Float, val anchor: Int)

    /**
     * Surface is an inner class, so its gestures read and change the camera fields below directly.
     */
    private val surface = Surface(context)
    /**
     * This is the pixel width of the world at zoom 0 (256 dp), e.g. 512 px at density 2.0.
     */
    private val tileSize = 256.0 * context.resources.displayMetrics.density
    /**
     * The camera centre is in 0..1 units: x runs west to east and y runs north to south, so 0.5,
     * 0.5 is latitude 0, longitude 0.
     */
    private var centerX = 0.5
    private var centerY = 0.5
    /**
     * Each assignment in fit, onScale and setCenterZoom clamps the zoom to MIN_ZOOM..MAX_ZOOM.
     */
    private var zoom = MIN_ZOOM
    /**
     * This holds a fit asked for before layout; onSizeChanged runs it once and clears it, and a
     * later request replaces an earlier one.
     */
    private var pendingFit: Pair<List<LatLng2>, Int>? = null
    /**
     * Pans and pinches set this flag, so the end of a gesture calls cameraIdle only when the
     * camera actually moved.
     */
    private var cameraMoved = false
    /**
     * All drawing shares this Paint; drawShape sets the style and colour before each draw.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        restoreState(savedState)
        surface.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        container.addView(surface)
    }

    /**
     * The world width in pixels doubles per zoom level, e.g. zoom 2 at density 1 gives 256 × 4 =
     * 1024 px.
     */
    private fun worldSize(): Double = tileSize * 2.0.pow(zoom)

    /**
     * Maps longitude to 0..1: -180 gives 0, 0 gives 0.5 and 180 gives 1.
     */
    private fun mercatorX(lng: Double): Double = (lng + 180.0) / 360.0

    private fun mercatorY(lat: Double): Double {
        // Latitude is clamped to ±85.05°, where the Mercator square ends; at a pole 1 - s or 1 + s
        // would be 0 and the log would be infinite.
        val s = sin(Math.toRadians(lat.coerceIn(-85.05, 85.05)))
        // This equals 0.5 - ln(tan(π/4 + φ/2)) / (2π): latitude 0 gives s = 0 and y = 0.5, and
        // northern latitudes give a smaller y.
        return 0.5 - ln((1 + s) / (1 - s)) / (4 * PI)
    }

    /**
     * The offset from the centre is scaled to world pixels and shifted to the middle of the
     * Surface, e.g. 0.001 east of centre in a 100,000 px world lands 100 px right of the middle.
     */
    private fun toScreen(lat: Double, lng: Double): Point2 {
        val size = worldSize()
        return Point2(
            (mercatorX(lng) - centerX) * size + surface.width / 2.0,
            (mercatorY(lat) - centerY) * size + surface.height / 2.0
        )
    }

    /**
     * This is the inverse of toScreen; latitude comes back through atan(sinh(π(1 - 2y))), so y =
     * 0.5 gives 0°.
     */
    private fun fromScreen(x: Float, y: Float): LatLng2 {
        val size = worldSize()
        val mx = centerX + (x - surface.width / 2.0) / size
        val my = centerY + (y - surface.height / 2.0) / size
        return LatLng2(Math.toDegrees(atan(sinh(PI * (1 - 2 * my)))), mx * 360.0 - 180.0)
    }

    /**
     * Centres the camera on the points and zooms so they fit inside the view less padding. Before
     * the view has a size the fit waits for it.
     */
    private fun fit(points: List<LatLng2>, padding: Int) {
        // With no points, the camera stays as it is.
        if (points.isEmpty()) return
        // Before layout the size is 0, so the request is parked for onSizeChanged.
        if (surface.width == 0 || surface.height == 0) {
            pendingFit = points to padding
            return
        }
        // The bounds start inverted, so the first point sets both the minimum and the maximum.
        var minX = 1.0
        var maxX = 0.0
        var minY = 1.0
        var maxY = 0.0
        for (pt in points) {
            val x = mercatorX(pt.lon)
            val y = mercatorY(pt.lat)
            if (x < minX) minX = x
            if (x > maxX) maxX = x
            if (y < minY) minY = y
            if (y > maxY) maxY = y
        }
        // This is the box left after padding on each side; it is kept at least 1 px so the ratios
        // below stay positive.
        val w = (surface.width - 2 * padding).coerceAtLeast(1)
        val h = (surface.height - 2 * padding).coerceAtLeast(1)
        val dx = maxX - minX
        val dy = maxY - minY
        // Identical points have no extent and go to MAX_ZOOM. Otherwise the tighter of the width
        // and height ratios decides, e.g. w = 1000 px over 62.5 px of world at zoom 0 gives 16, so
        // the zoom is 4. A zero extent on one axis divides to infinity, so the other axis decides.
        zoom = if (dx <= 0 && dy <= 0) MAX_ZOOM
        else log2(min(w / (dx * tileSize), h / (dy * tileSize))).coerceIn(MIN_ZOOM, MAX_ZOOM)
        // The camera centres on the midpoint of the box in Mercator units, not in degrees.
        centerX = (minX + maxX) / 2
        centerY = (minY + maxY) / 2
        cameraIdle()
    }

    /**
     * This redraws and passes the bearing to notifyBearingChanged; it runs after each programmatic
     * camera change and after a gesture that moved the camera.
     */
    private fun cameraIdle() {
        surface.invalidate()
        notifyBearingChanged(bearing)
    }

    /**
     * Collects the outer ring of each named Shape and, when withPins is set, each named Pin's
     * position; names with no overlay add nothing.
     */
    private fun shapePoints(names: Collection<String>, withPins: Boolean): List<LatLng2> {
        val points = mutableListOf<LatLng2>()
        for (name in names) {
            when (val o = extras[name]) {
                is Shape -> if (o.rings.isNotEmpty()) points.addAll(o.rings[0])
                is Pin -> if (withPins) points.add(LatLng2(o.lat, o.lng))
            }
        }
        return points
    }

    /**
     * This is a pin's box at its bitmap size: anchor 1 puts the bottom centre on the point and any
     * other anchor centres it. Drawing and hit-testing both use it, so a tap matches what is
     * shown.
     */
    private fun pinRect(pin: Pin): RectF {
        val p = toScreen(pin.lat, pin.lng)
        val w = pin.icon.width
        val h = pin.icon.height
        val top = if (pin.anchor == 1) p.y - h else p.y - h / 2.0
        return RectF((p.x - w / 2.0).toFloat(), top.toFloat(), (p.x + w / 2.0).toFloat(), (top + h).toFloat())
    }

    /**
     * This is the sort key for draw and tap order; anything that is not a Shape or a Pin counts as
     * 0.
     */
    private fun zOf(o: Any?): Float = when (o) {
        is Shape -> o.z
        is Pin -> o.z
        else -> 0f
    }

    private fun drawShape(canvas: Canvas, shape: Shape) {
        // All rings go into one path, and with EVEN_ODD a ring inside the outer one stays
        // unfilled, which is how the holes of nested blocks appear.
        val path = Path()
        path.fillType = Path.FillType.EVEN_ODD
        for (ring in shape.rings) {
            if (ring.isEmpty()) continue
            ring.forEachIndexed { i, pt ->
                val p = toScreen(pt.lat, pt.lon)
                if (i == 0) path.moveTo(p.x.toFloat(), p.y.toFloat()) else path.lineTo(p.x.toFloat(), p.y.toFloat())
            }
            // Open lines stay unclosed, so no segment joins the last point back to the first.
            if (shape.closed) path.close()
        }
        // The fill is drawn before the stroke, so the border lies on top of it.
        if (shape.filled) {
            paint.style = Paint.Style.FILL
            paint.color = shape.fillColor
            canvas.drawPath(path, paint)
        }
        // A width of 0 or less draws no border.
        if (shape.strokeWidth > 0) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = shape.strokeWidth
            paint.color = shape.strokeColor
            canvas.drawPath(path, paint)
        }
    }

    // An existing pin only moves and changes z; its icon is rebuilt only when newIcon is set.
    private fun upsertPin(name: String, lat: Double, lng: Double, z: Int, anchor: Int, newIcon: Boolean, buildIcon: () -> Bitmap?) {
        val pin = extras[name]
        if (pin is Pin) {
            pin.lat = lat
            pin.lng = lng
            pin.z = z.toFloat()
            if (newIcon) buildIcon()?.let { pin.icon = it }
        } else {
            // A new pin needs an icon; if buildIcon gives null, nothing is added.
            val icon = buildIcon() ?: return
            extras[name] = Pin(lat, lng, icon, z.toFloat(), anchor)
        }
        surface.invalidate()
    }

    /**
     * Rasterises a drawable resource at its intrinsic size, or 48 × 48 px when it has none, e.g. a
     * plain colour; it returns null when no drawable resolves.
     */
    private fun iconOf(res: Int): Bitmap? {
        val drawable = ContextCompat.getDrawable(context, res) ?: return null
        val w = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 48
        val h = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 48
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, w, h)
        drawable.draw(Canvas(bitmap))
        return bitmap
    }

    // A tap on a pin reports the pin (pins whose name holds "--" take the tap silently); elsewhere it reports the point.
    private fun onTap(x: Float, y: Float) {
        // Pins are tested from the highest z down, so where pins overlap, the one drawn on top
        // takes the tap.
        val hit = extras.entries
            .filter { it.value is Pin }
            .sortedByDescending { zOf(it.value) }
            .firstOrNull { pinRect(it.value as Pin).contains(x, y) }
        if (hit != null) {
            if (!hit.key.contains("--")) notifyMarkerListeners(hit.key)
        } else {
            notifyClickListeners(fromScreen(x, y))
        }
    }

    private inner class Surface(ctx: Context) : View(ctx) {
        private val gestures = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true on down lets the detector go on to report taps, scrolls and long
            // presses.
            override fun onDown(e: MotionEvent): Boolean = true

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                onTap(e.x, e.y)
                return true
            }

            override fun onLongPress(e: MotionEvent) {
                notifyPointListeners(fromScreen(e.x, e.y))
            }

            // The scroll distances are the reverse of the finger's movement, so adding them moves
            // the content with the drag; dividing by the world size turns pixels into 0..1 units.
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                val size = worldSize()
                centerX += distanceX / size
                centerY += distanceY / size
                cameraMoved = true
                invalidate()
                return true
            }
        })

        private val scaler = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // The point under the fingers stays put while the zoom changes.
                val fx = detector.focusX - width / 2.0
                val fy = detector.focusY - height / 2.0
                // This is the world point under the focus before the zoom changes.
                val wx = centerX + fx / worldSize()
                val wy = centerY + fy / worldSize()
                // scaleFactor is a ratio per event, so its log2 is added to the zoom: a factor of
                // 2 raises it one level.
                zoom = (zoom + log2(detector.scaleFactor.toDouble())).coerceIn(MIN_ZOOM, MAX_ZOOM)
                // The centre is solved back so the same world point lies under the focus at the
                // new zoom.
                centerX = wx - fx / worldSize()
                centerY = wy - fy / worldSize()
                cameraMoved = true
                invalidate()
                return true
            }
        })

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            // Runs a fit that was parked before layout, now that the Surface has a size.
            pendingFit?.let {
                pendingFit = null
                fit(it.first, it.second)
            }
        }

        override fun onDraw(canvas: Canvas) {
            canvas.drawColor(GROUND)
            // Overlays are drawn in ascending z; sortedBy is stable, so entries of equal z keep
            // the map's iteration order.
            for (o in extras.values.sortedBy { zOf(it) }) {
                when (o) {
                    is Shape -> drawShape(canvas, o)
                    is Pin -> canvas.drawBitmap(o.icon, null, pinRect(o), null)
                }
            }
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            // The scale detector sees every event, but the gesture detector is skipped mid-pinch
            // so a two-finger zoom is not also read as a scroll.
            scaler.onTouchEvent(event)
            if (!scaler.isInProgress) gestures.onTouchEvent(event)
            val action = event.actionMasked
            // When the finger lifts after a pan or pinch, cameraIdle runs once and the flag
            // resets.
            if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && cameraMoved) {
                cameraMoved = false
                cameraIdle()
            }
            // Consuming every event keeps the rest of the gesture coming to the Surface.
            return true
        }
    }

    // The canvas is drawn north up.
    override val bearing: Float
        get() = 0f

    // The camera's target.
    override val lastPoint: LatLng2
        get() = fromScreen(surface.width / 2f, surface.height / 2f)

    override fun removePoint(name: String) {
        extras.remove(name)
        surface.invalidate()
    }

    override fun exportBitmap(file: File, onStart: () -> Unit, onResult: (Bitmap) -> Unit) {
        // Nothing happens before the view has a size.
        if (surface.width == 0 || surface.height == 0) return
        // Captures the Surface at its current size, overlays included.
        val bitmap = Bitmap.createBitmap(surface.width, surface.height, Bitmap.Config.ARGB_8888)
        surface.draw(Canvas(bitmap))
        // onResult gets the bitmap before saveBitmap is called, and onStart runs only after both.
        onResult(bitmap)
        saveBitmap(bitmap, file)
        onStart()
    }

    override fun toPixelPoint(lat: Double, lng: Double): Point2 = toScreen(lat, lng)

    override fun invalidate() {
        // Re-frames the camera on every overlay, shape outer rings and pins alike, with 50 px
        // padding.
        fit(shapePoints(extras.keys, true), 50)
    }

    override fun drawLinesImpl(name: String, pts: List<LatLng2>, color: Int, width: Float, zIndex: Int, closed: Boolean) {
        // A line needs two points, so fewer removes any existing overlay with this name.
        if (pts.size < 2) return removePoint(name)
        // The points are copied into a new list, so later changes to the caller's list do not move
        // the line; lines are never filled.
        extras[name] = Shape(listOf(ArrayList(pts)), color, width, 0, zIndex.toFloat(), closed, false)
        surface.invalidate()
    }

    override fun zoomToShapes(names: List<String>) {
        // Frames only the named shapes' outer rings, leaving out pins, with 100 px padding.
        fit(shapePoints(names, false), 100)
    }

    override fun drawText(name: String, lat: Double, lng: Double, text: String, color: Int) {
        // Text is a pin at z 200 whose bitmap comes from labelRenderer; an existing label only
        // moves and keeps its bitmap, and drawLabel is what changes its text.
        upsertPin(name, lat, lng, 200, labelRenderer.anchorMode, false) { labelRenderer.renderLabel(text, color) }
    }

    override fun setHighlighted(name: String, highlighted: Boolean) {
        val shape = extras[name]
        // Only filled shapes change; z 20 when highlighted and 10 otherwise replaces the z given
        // when the block was drawn.
        if (shape is Shape && shape.filled) {
            shape.fillColor = if (highlighted) StyleDefaults.orange else StyleDefaults.paleBlue
            shape.strokeColor = if (highlighted) StyleDefaults.deepRed else StyleDefaults.whiteColor
            shape.z = if (highlighted) 20f else 10f
            surface.invalidate()
        }
    }

    override fun drawLabel(name: String, label: String, color: Int, selected: Boolean) {
        val pin = extras[name]
        if (pin is Pin) {
            pin.icon = labelRenderer.renderLabel(label, color)
            // Selected labels go to z 210, above the others at 200; a name with no pin is ignored.
            pin.z = if (selected) 210f else 200f
            surface.invalidate()
        }
    }

    override fun reset() {
        clearPoints()
        extras.clear()
        surface.invalidate()
    }

    override fun drawBlockImpl(name: String, barrier: List<LatLng2>, color: Int, borderSize: Float, innerColor: Int, thetaStep: Int) {
        // A block needs three vertices, so fewer removes any existing overlay with this name.
        if (barrier.size < 3) return removePoint(name)
        // The block's z is taken from thetaStep; a block is both closed and filled.
        extras[name] = Shape(listOf(ArrayList(barrier)), color, borderSize, innerColor, thetaStep.toFloat(), true, true)
        surface.invalidate()
    }

    override fun drawMarker(name: String, lat: Double, lng: Double, icon: Int, zIndex: Int, borderColor: Int) {
        // Markers are centred (anchor 0), and their icon is rebuilt from the resource on every
        // call.
        upsertPin(name, lat, lng, zIndex, 0, true) { iconOf(icon) }
    }

    override fun getPointLabels(pt: LatLng2): List<String> {
        val result = mutableListOf<String>()
        // Only the outer ring is tested, on raw degrees with x = longitude.
        for ((name, o) in extras) {
            // Only filled shapes are tested, so lines are never reported.
            if (o is Shape && o.filled && o.rings.isNotEmpty() && o.rings[0].size >= 3) {
                if (Polygon2(o.rings[0].map { Point2(it.lon, it.lat) }).contains(Point2(pt.lon, pt.lat))) result.add(name)
            }
        }
        return result
    }

    override fun drawNestedBlocksImpl(name: String, barriers: List<List<LatLng2>>, borderColor: Int, borderSize: Float, innerColor: Int, thetaStep: Int) {
        // An empty list removes any overlay with this name.
        if (barriers.isEmpty()) return removePoint(name)
        // Later rings with three or more points are holes.
        val rings = barriers.filterIndexed { i, ring -> i == 0 || ring.size >= 3 }.map { ArrayList(it) }
        extras[name] = Shape(rings, borderColor, borderSize, innerColor, thetaStep.toFloat(), true, true)
        surface.invalidate()
    }

    override fun setCenter(lat: Double, lng: Double) {
        // Sets only the centre and keeps the zoom, then redraws.
        centerX = mercatorX(lng)
        centerY = mercatorY(lat)
        cameraIdle()
    }

    override fun setCenterZoom(lat: Double, lng: Double, zoom: Float) {
        // The zoom is clamped before the centre is set, e.g. 25 becomes 21.
        this.zoom = zoom.toDouble().coerceIn(MIN_ZOOM, MAX_ZOOM)
        setCenter(lat, lng)
    }

    private companion object {
        /**
         * These are the zoom limits that fit, pinch and setCenterZoom clamp to.
         */
        const val MIN_ZOOM = 2.0
        const val MAX_ZOOM = 21.0
        /**
         * This is the colour of the canvas under the overlays, since no tiles are drawn.
         */
        val GROUND = Color.rgb(0x3a, 0x44, 0x3a)
    }
}
