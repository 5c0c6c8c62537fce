/*
 * Draws a transparent layer over a BoardView map: distance labels along a track, a dashed line
 * from a chosen start to the drone, a drone arrow with status wedges, and a pin at the view
 * centre. Coordinates become pixels only at draw time through the map's toPixelPoint, so each
 * setter just stores state and calls invalidate. setMapCanvas must run first; until then labels,
 * the dash line and the drone are skipped, and zoomTo does nothing.
 */
package app.ui.param

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import app.data.GeoUtils
import app.data.GeoUtils.LatLng2 as LatLng
import app.format.ContextUtils
import app.format.DateUtils
import app.map.BoardView
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.sinh
import kotlin.math.tan

class MapOverlayView(context: Context) : View(context), BoardView.BearingListener {
    private var dronePosition: LatLng ? = null
    private var mapCanvas: BoardView? = null
    private var dashStart: LatLng? = null
    private var showDashLine = false
    private var showArrow = false
    private var arrowSize = 0f
    /**
     * Bearing of the map in degrees, kept current by onBearingChanged and subtracted from the
     * drone heading so the arrow stays true on the rotated map.
     */
    private var heading = 0f
    private val fillPaint = Paint()
    private val strokePaint = Paint()
    private val textPaint = Paint()
    private val dashPaint = Paint()
    private val arrowPath = Path()
    private class MapLabel(val x : Double, val y : Double, val text: String)
    private val labels = mutableListOf<MapLabel>()

    init {
        initPaints(context)
    }

    private fun initPaints(context: Context) {
        fillPaint.style = Paint.Style.FILL
        fillPaint.isAntiAlias = true

        strokePaint.style = Paint.Style.STROKE
        strokePaint.isAntiAlias = true
        strokePaint.strokeWidth = 10f

        arrowSize = ContextUtils.dpToPx(context, 30f)

        textPaint.color = Color.WHITE

        dashPaint.color = Color.YELLOW
        dashPaint.isAntiAlias = true
        dashPaint.strokeWidth = 5f
        dashPaint.style = Paint.Style.STROKE
        dashPaint.pathEffect = DashPathEffect(floatArrayOf(10f, 15f), 0f)

        // The arrow is built around the origin with its tip up. For an arrowSize of 90 px, s is
        // 15: the tip is at y -15, the tail corners at (±12, 15) and the notch at y 10, so
        // drawDrone only has to translate and rotate it.
        val s = arrowSize / 6
        arrowPath.moveTo(0f, -s)
        arrowPath.lineTo(-s * 0.8f, s)
        arrowPath.lineTo(0f, 0.667f * s)
        arrowPath.lineTo(0.8f * s, s)
        arrowPath.close()
    }

    private var statusFlags0 = 0
    private var statusFlags1 = 0
    private var statusPitch = 20f
    private var statusRoll = 10f

    fun setStatus(
        statusFlags0: Int,
        statusFlags1: Int,
        statusPitch: Float,
        statusRoll: Float
    ) {
        this.statusFlags0 = statusFlags0
        this.statusFlags1 = statusFlags1
        this.statusPitch = statusPitch
        this.statusRoll = statusRoll
        invalidate()
    }

    private var droneHeading = 20f
    private var gpsState: Short = 5
    fun setDroneHeading(heading : Float, gpsState : Short) {
        droneHeading = heading
        this.gpsState = gpsState
        invalidate()
    }
    fun setShowArrow(value: Boolean) {
        if (showArrow != value) {
            showArrow = value
            invalidate()
        }
    }
    fun clearLabels() {
        labels.clear()
        invalidate()
    }
    fun clearDronePosition() {
        dronePosition = null
        invalidate()
    }
    private fun drawLabel(canvas: Canvas, label: MapLabel) {
        val mapCanvas = mapCanvas ?: return
        val pt = mapCanvas.toPixelPoint(label.x, label.y)
        strokePaint.color = Color.WHITE
        canvas.drawText(label.text, pt.x.toFloat(), pt.y.toFloat(), textPaint)
    }
    private fun drawCompass(canvas: Canvas) {
        val canvasCenterX = measuredWidth / 2.0f
        val canvasCenterY = measuredHeight / 2.0f
        val indicatorPixelSize = ContextUtils.dpToPx(context, 24f)

        fillPaint.color = Color.GREEN

        val draw = Path()

        // The circle has diameter indicatorPixelSize and is centred 0.707 sizes above the view
        // centre. Its 135° point is offset -0.354 size on both axes, exactly where this line ends,
        // so the 270° arc over the top joins it and close() returns to the tip at the centre.
        val halfSizeFactor = indicatorPixelSize / 2f * 0.707f
        draw.moveTo(canvasCenterX, canvasCenterY)
        draw.lineTo(canvasCenterX - halfSizeFactor, canvasCenterY - halfSizeFactor)
        val arcLeft = canvasCenterX - indicatorPixelSize / 2
        val arcTop = canvasCenterY - 1.207f * indicatorPixelSize
        draw.arcTo(arcLeft,
            arcTop,
            arcLeft + indicatorPixelSize,
            arcTop + indicatorPixelSize,
            135f,
            270f,
            false
        )
        draw.close()

        canvas.drawPath(draw, fillPaint)
    }

    /**
     * Nothing is drawn unless bit 0x01 is set; then 0x08 wins over 0x04, which wins over 0x02, and
     * with none of them the wedge is translucent black.
     */
    private fun drawFlagArc(canvas: Canvas, flags: Int, isFirst : Boolean) {
        if ((flags and 0x01) != 0) {
            var color = Color.argb(80, 0, 0, 0)
            if ((flags and 0x08) != 0)
                color = Color.argb(100, 200, 0, 0)
            else if ((flags and 0x04) != 0) {
                color = Color.argb(100, 200, 200, 0)
            } else if ((flags and 0x02) != 0) {
                color = Color.argb(100, 0, 200, 0)
            }
            val arcAngle = 120f
            // Angles run clockwise from the x axis, so the first wedge spans 210° to 330° on the
            // arrow's tip side and the second spans 30° to 150° on its tail side, both with radius
            // arrowSize.
            val startAngle = if (isFirst) 210.0f else 30.0f

            fillPaint.color = color
            canvas.drawArc(
                -arrowSize,
                -arrowSize,
                arrowSize,
                arrowSize,
                startAngle,
                arcAngle,
                true,
                fillPaint
            )
        }
    }
    private fun drawDrone(canvas: Canvas, position: LatLng) {
        val mapCanvas = mapCanvas ?: return
        val pt = mapCanvas.toPixelPoint(position.lat, position.lon)
        canvas.save()
        canvas.translate(pt.x.toFloat(), pt.y.toFloat())
        // Rotating by droneHeading minus the map bearing keeps the arrow pointing the same way on
        // the ground whatever the map rotation. The wedges go down first so the arrow stays on
        // top.
        canvas.rotate(-heading + droneHeading)
        drawFlagArc(canvas, statusFlags0, true)
        drawFlagArc(canvas, statusFlags1, false)
        strokePaint.color = Color.BLUE
        canvas.drawPath(arrowPath, strokePaint)
        fillPaint.color = if (gpsState >= 4)
            Color.GREEN else Color.RED
        canvas.drawPath(arrowPath, fillPaint)
        canvas.restore()
    }
    private fun drawDashLine(canvas: Canvas) {
        val start = dashStart ?: return
        val end = dronePosition ?: return
        val mapCanvas = mapCanvas ?: return
        val startPt = mapCanvas.toPixelPoint(start.lat, start.lon)
        val endPt = mapCanvas.toPixelPoint(end.lat, end.lon)
        val path = Path()
        path.moveTo(startPt.x.toFloat(), startPt.y.toFloat())
        path.lineTo(endPt.x.toFloat(), endPt.y.toFloat())
        canvas.drawPath(path, dashPaint)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        textPaint.textSize = 28f
        for (label in labels) { drawLabel(canvas, label) }
        if (showDashLine) drawDashLine(canvas)
        val pos = dronePosition
        if (pos != null) drawDrone(canvas, pos)
        if (showArrow) drawCompass(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        invalidate()
    }

    fun setTrack(pts: List<LatLng>, loop: Boolean) {
        labels.clear()
        if (pts.size >= 2) {
            // A closed loop also labels the segment from the last point back to the first.
            val (start, prologue) = if (loop && pts.size > 2) pts.last() to 0 else
                pts.first() to 1
            // For points A, B, C with loop set, previous starts at C and the segments labelled are
            // C–A, A–B, B–C. Without loop it starts at A from index 1 and labels only A–B and B–C.
            // Two points never loop, as the closing segment would repeat the only one.
            var previous = start
            for (i in prologue until pts.size) {
                val pt = pts[i]
                addSegmentLabel(previous, pt)
                previous = pt
            }
        }
        invalidate()
    }
    private fun addSegmentLabel(a: LatLng, b: LatLng) {
        val dist = GeoUtils.geodesicDistance(a.lat, a.lon, b.lat, b.lon)
        if (dist < 1.0) return
        // Label the segment's midpoint with its length, e.g. "123m".
        labels.add(MapLabel((a.lat + b.lat) / 2.0,
            (a.lon + b.lon) / 2.0, DateUtils.formatDouble(dist, 0) + "m"))
    }

    fun setDashLine(start: LatLng? = null) {
        // The line shows only when both ends are known. A null start or no drone position hides it
        // and leaves the earlier dashStart in place.
        showDashLine = start != null && dronePosition != null
        if (showDashLine) dashStart = start
        invalidate()
    }

    fun setDronePosition(pt: LatLng) {
        dronePosition = pt
        invalidate()
    }

    /**
     * Centres the map on the points, zoomed so that they fill this view, which covers the map
     * (zoom levels as on every map: a 256 dp world at zoom 0). The camera moves at once, as
     * BoardView has no animated move.
     */
    fun zoomTo(points: List<LatLng>, animate: Boolean) {
        val mapCanvas = mapCanvas ?: return
        if (points.isEmpty() || width == 0 || height == 0) return
        // Points are projected to Web Mercator in the unit square, with y 0 at the top, so the
        // span and centre are measured in projected space rather than in degrees.
        val xs = points.map { (it.lon + 180.0) / 360.0 }
        val ys = points.map { 0.5 - ln(tan(Math.PI / 4 + Math.toRadians(it.lat) / 2)) / (2 * Math.PI) }
        val tile = 256.0 * resources.displayMetrics.density
        val dx = xs.max() - xs.min()
        val dy = ys.max() - ys.min()
        // At zoom z the world is tile·2^z px wide. With dx 0.01, a tile of 768 px and a width of
        // 1080 px, 1080 / 7.68 ≈ 140.6 gives zoom 7.1. A zero span on one axis gives an infinite
        // ratio, so min picks the other axis, and identical points fall back to 18.
        val zoom = if (dx <= 0 && dy <= 0) 18.0 else log2(min(width / (dx * tile), height / (dy * tile)))
        val cx = (xs.max() + xs.min()) / 2
        val cy = (ys.max() + ys.min()) / 2
        // The inverse Mercator formula turns the centre's y back into latitude (cy 0.5 gives 0°),
        // and x back into longitude.
        mapCanvas.setCenterZoom(Math.toDegrees(atan(sinh(Math.PI * (1 - 2 * cy)))), cx * 360.0 - 180.0, zoom.toFloat())
    }

    fun setMapCanvas(canvas: BoardView) {
        mapCanvas = canvas
        canvas.addBearingListener(this)
        heading = canvas.bearing
    }

    override fun onBearingChanged(heading: Float) {
        this.heading = heading
        invalidate()
    }
}
