/*
 * An abstract map-like drawing surface: subclasses supply camera moves, shapes, markers, text and
 * export, while this base keeps listener lists, numbered point labels, style constants and the
 * saved noMove flag. Public draw helpers fill in colour, width, z-index and thetaStep, then
 * delegate to the protected Impl methods. Subclasses report user input through the notify methods,
 * which call each registered listener in the order it was added. Numbered points are drawn under
 * keys "____" plus an index, and updatePoints and clearPoints keep pointCount in step so stale
 * keys reach removePoint. Saved state goes out through onSaveInstanceState and comes back only
 * when a subclass calls restoreState.
 */
package app.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import app.data.GeoUtils.LatLng2
import app.format.ContextUtils
import app.geometry.Point2
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

public abstract class BoardView(public val context: Context) {
    /**
     * The empty companion gives the create factory extensions a receiver, so callers write
     * BoardView.create(...).
     */
    companion object {}

    /**
     * Written to the bundle under "noMove" and read back by restoreState.
     */
    protected var isNoMove: Boolean = false
    protected var isBreakEnabled: Boolean = false
    protected var isDragEnable: Boolean = false
    /**
     * How many "____" keys the last updatePoints call drew; clearPoints and updatePoints use it to
     * know which keys to remove.
     */
    private var pointCount: Int = 0
    protected var isNew: Boolean = false
        private set

    public abstract val bearing: Float
    public abstract val lastPoint: LatLng2?

    // Draws a pin: a filled circle ending in a point at the bottom, with the title written inside.
    private fun createMarkerBitmap(title: String, color: Int): Bitmap {
        var paint: Paint = Paint()
        var pixelSize: Float = ContextUtils.dpToPx(context, 24.0f)
        // 1.207 is (1 + √2) / 2: the tip lies r·√2 below the circle centre, so the full height is
        // r + r·√2. For example, a 48 px width gives radius 24, and the tip sits at y ≈ 57.9,
        // truncated to a 57 px tall bitmap.
        var uneven: Double = (pixelSize * 1.207)
        var bmp: Bitmap = Bitmap.createBitmap(pixelSize.toInt(), uneven.toInt(), Bitmap.Config.ARGB_8888)
        val canvas: Canvas = Canvas(bmp)
        paint.style = Paint.Style.FILL
        paint.color = color
        var path: Path = Path()
        var radius: Float = (pixelSize / 2.0f)
        // r·0.707 is r/√2, the offset of the 45° points where the two straight edges meet the
        // circle; with r = 24 the lower-left one is (7.03, 40.97).
        var sqrt2: Float = (0.707f * radius)
        path.moveTo(radius, uneven.toFloat())
        path.lineTo(radius - sqrt2, radius + sqrt2)
        // Android angles run clockwise from the +x axis with y pointing down, so the sweep starts
        // at 135° (lower-left), passes over the top for 270° and ends at 45° (lower-right);
        // close() then draws the right edge back to the tip.
        path.arcTo(0.0f, 0.0f, pixelSize, pixelSize, 135.0f, 270.0f, false)
        path.close()
        canvas.drawPath(path, paint)
        if (!title.isBlank()) {
            paint.textSize = (pixelSize * 0.6f)
            paint.color = -1
            val textRect: Rect = Rect()
            paint.getTextBounds(title, 0, title.length, textRect)
            // Subtracting textRect.left cancels the glyphs' side bearing, and (size + height)/2 as
            // the baseline puts the text bounds roughly in the middle of the round part.
            canvas.drawText(title, ((pixelSize - textRect.width()) / 2.0f - textRect.left.toFloat()), ((pixelSize + textRect.height()) / 2.0f), paint)
        }
        return bmp
    }

    open fun onStart() {
    }

    open fun onStop() {
    }

    /**
     * Subclasses that override this should call super, or noMove is lost across recreation.
     */
    open fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("noMove", isNoMove)
    }

    open fun onPause() {
    }

    /** Satellite imagery on or off; a canvas with no imagery keeps its plain ground. */
    open fun setSatellite(on: Boolean) {}

    open fun onResume() {
    }

    /**
     * updatePoints and clearPoints call this with the "____" index keys.
     */
    public abstract fun removePoint(name: String)
    public fun removeBearingListener(listener: BearingListener) {
        bearingListeners.remove(listener)
    }

    public fun removePointListener(listener: PointListener) {
        pointListeners.remove(listener)
    }

    public fun removeClickListener(listener: ClickListener) {
        clickListeners.remove(listener)
    }

    public fun removeMarkerListener(listener: MarkerListener) {
        markerListeners.remove(listener)
    }

    /**
     * Writes a JPEG at quality 80. It returns compress()'s result, and false if opening or writing
     * the file throws IOException; use() closes the stream either way.
     */
    protected fun saveBitmap(bitmap: Bitmap, file: File): Boolean {
        var result: Boolean = false
        try {
            FileOutputStream(file).use { stream: FileOutputStream ->
                result = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
                stream.flush()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return result
    }

    public abstract fun exportBitmap(file: File, onStart: () -> Unit, onResult: (Bitmap) -> Unit)
    public abstract fun toPixelPoint(lat: Double, lng: Double): Point2
    public abstract fun invalidate()

    /** Ends the screen's loading of shapes: the camera fits what is drawn (the locate button does the same). */
    fun hideProgress() = invalidate()
    /**
     * The helpers in this class never pass closed, so it stays false for all of them.
     */
    protected abstract fun drawLinesImpl(name: String, pts: List<LatLng2>, color: Int, width: Float, zIndex: Int, closed: Boolean = false)
    public abstract fun zoomToShapes(names: List<String>)
    /**
     * Z-index 100 is the value every non-highlight line helper passes by default.
     */
    public fun drawLinesDefault(name: String, pts: List<LatLng2>) {
        drawLinesImpl(name, pts, StyleDefaults.whiteColor, StyleDefaults.mediumStrokeWidth, 100)
    }

    public fun drawBlockDefault(name: String, block: List<LatLng2>) {
        // Yellow border and olive fill with thetaStep 5, where drawBlock and drawNestedBlock use
        // 10 and drawBarrier 30.
        drawBlockImpl(name, block, StyleDefaults.yellow, StyleDefaults.mediumStrokeWidth, StyleDefaults.olive, 5)
    }

    public fun addBearingListener(listener: BearingListener) {
        bearingListeners.add(listener)
    }

    public abstract fun drawText(name: String, lat: Double, lng: Double, text: String, color: Int)
    public fun drawLines(name: String, pts: List<LatLng2>, color: Int, width: Float) {
        drawLinesImpl(name, pts, color, width, 100)
    }

    protected fun notifyBearingChanged(bearing: Float) {
        for (listener: BearingListener in bearingListeners) {
            listener.onBearingChanged(bearing)
        }
    }

    public fun drawLinesHighlighted(name: String, pts: List<LatLng2>) {
        // The only differences from drawLinesDefault are red colour and width 3; the z-index is
        // the same 100.
        drawLinesImpl(name, pts, StyleDefaults.redColor, StyleDefaults.strokeWidth, 100)
    }

    /**
     * Index i is drawn under key "____i" with the visible label i+1. Example: with 5 points
     * showing and a new list of 3, keys ____0 to ____2 show "1" to "3", then ____3 and ____4 are
     * removed and pointCount becomes 3. An empty list removes every key, as clearPoints does.
     */
    public fun updatePoints(pts: List<LatLng2>) {
        var i: Int = 0
        for (pt: LatLng2 in pts) {
            drawText("____" + i, pt.lat, pt.lon, (i + 1).toString(), StyleDefaults.semiBlue)
            i++
        }
        // Remove the points left over from a longer previous list.
        var j: Int = pts.size
        while (j < pointCount) {
            val name: String = "____" + j
            removePoint(name)
            j++
        }
        pointCount = pts.size
    }

    protected val extras: MutableMap<String, Any> = mutableMapOf()
    /**
     * Default renderer draws pins through createMarkerBitmap. The private setter means neither
     * callers nor subclasses can swap it.
     */
    protected var labelRenderer: LabelRenderer = object : LabelRenderer(1, -1, 14.0f) {
        override fun renderLabel(title: String, color: Int): Bitmap {
            return createMarkerBitmap(title, color)
        }
    }
        private set

    abstract class LabelRenderer(val minValue: Int, val maxValue: Int, private val textSize: Float) {
        abstract fun renderLabel(title: String, color: Int): Bitmap

        // Where a label's bitmap sits on its point: 0 centred, 1 bottom centre (the pin's tip).
        open val anchorMode: Int = 1
    }

    public abstract fun setHighlighted(name: String, highlighted: Boolean)
    public abstract fun drawLabel(name: String, label: String, color: Int, selected: Boolean)
    /**
     * Inverse of getPointKey: "____7" gives 7. A name without the prefix, or with a non-integer
     * suffix such as "____x", gives -1, while "____-3" gives -3.
     */
    public fun  parsePointIndex (name: String): Int  {
        try {
            if (name.startsWith("____")) {
                val posStr: String = name.substring(4)
                return posStr.toInt()
            }
        } catch (e: NumberFormatException) {
        }
        return -1
    }

    public abstract fun reset()
    protected fun notifyPointListeners(pt: LatLng2) {
        for (listener: PointListener in pointListeners) {
            listener.onPointAdded(pt)
        }
    }

    /**
     * Unlike the other line helpers, this one lets callers choose z-index and width, defaulting to
     * 100 and 3.
     */
    public fun drawLine(name: String, pts: List<LatLng2>, color: Int, zIndex: Int = 100, width: Float = StyleDefaults.strokeWidth) {
        drawLinesImpl(name, pts, color, width, zIndex)
    }

    protected abstract fun drawBlockImpl(name: String, barrier: List<LatLng2>, color: Int, borderSize: Float, innerColor: Int, thetaStep: Int)
    /**
     * Removes keys ____0 up to ____(pointCount-1); with pointCount 0 the loop does nothing.
     */
    public fun clearPoints() {
        var i: Int = 0
        while (i < pointCount) {
            val name: String = "____" + i
            removePoint(name)
            i += 1
        }
        pointCount = 0
    }

    protected fun notifyClickListeners(pt: LatLng2) {
        for (l: ClickListener in clickListeners) {
            l.onMapClick(pt)
        }
    }

    /**
     * These loops iterate the live ArrayList, so a listener that adds or removes a listener during
     * dispatch causes a ConcurrentModificationException.
     */
    protected fun notifyTouchMove(name: String, pt: LatLng2) {
        for (l: TouchListener in touchListeners) {
            l.onTouchMove(name, pt)
        }
    }

    public fun drawBarrier(name: String, barrier: List<LatLng2>, fill: Boolean) {
        // fill only switches the white border between width 2 and 0; the semi-transparent fill
        // colour is passed either way.
        val width: Float = if ((fill)) StyleDefaults.mediumStrokeWidth else 0f
        drawBlockImpl(name, barrier, StyleDefaults.whiteColor, width, StyleDefaults.semiOrangeRed, 30)
    }

    protected fun notifyTouchEnd(name: String, pt: LatLng2) {
        for (l: TouchListener in touchListeners) {
            l.onTouchEnd(name, pt)
        }
    }

    public fun drawBlock(name: String, block: List<LatLng2>, fill: Boolean, color: Int = StyleDefaults.paleBlue, lineColor: Int = StyleDefaults.whiteColor, lineWidth: Float = StyleDefaults.mediumStrokeWidth) {
        // As in drawBarrier, fill false sets the border width to 0 without dropping the inner
        // colour.
        drawBlockImpl(name, block, lineColor, if ((fill)) lineWidth else 0f, color, 10)
    }

    protected fun notifyTouchStart(name: String, pt: LatLng2) {
        for (l: TouchListener in touchListeners) {
            l.onTouchStart(name, pt)
        }
    }

    public abstract fun drawMarker(name: String, lat: Double, lng: Double, icon: Int, zIndex: Int, borderColor: Int = 0)
    interface PointListener {
        public abstract fun onPointAdded(pt: LatLng2)

    }

    interface ClickListener {
        public abstract fun onMapClick(pt: LatLng2)

    }

    interface MarkerListener {
        public abstract fun onMarker(marker: String)

    }

    /**
     * Lists allow duplicates: a listener added twice is called twice, and each remove call drops
     * one occurrence.
     */
    private val pointListeners: MutableList<PointListener> = mutableListOf()
    private val clickListeners: MutableList<ClickListener> = mutableListOf()
    private val markerListeners: MutableList<MarkerListener> = mutableListOf()
    private val bearingListeners: MutableList<BearingListener> = mutableListOf()
    private val touchListeners: MutableList<TouchListener> = mutableListOf()
    val stateLiveData: MutableLiveData<LatLng2?> = MutableLiveData()
    public fun addPointListener(listener: PointListener) {
        pointListeners.add(listener)
    }

    public abstract fun getPointLabels(pt: LatLng2): List<String>

    public fun addClickListener(listener: ClickListener) {
        clickListeners.add(listener)
    }

    public fun addTouchListener(listener: TouchListener) {
        touchListeners.add(listener)
    }

    public fun removeTouchListener(listener: TouchListener) {
        touchListeners.remove(listener)
    }

    public fun drawNestedBlock(name: String, block: List<List<LatLng2>>) {
        drawNestedBlocksImpl(name, block, StyleDefaults.whiteColor, StyleDefaults.mediumStrokeWidth, StyleDefaults.paleBlue, 10)
    }

    protected abstract fun drawNestedBlocksImpl(name: String, barriers: List<List<LatLng2>>, borderColor: Int, borderSize: Float, innerColor: Int, thetaStep: Int)
    protected fun notifyMarkerListeners(marker: String) {
        for (listener: MarkerListener in markerListeners) {
            listener.onMarker(marker)
        }
    }

    public abstract fun setCenter(lat: Double, lng: Double)
    public abstract fun setCenterZoom(lat: Double, lng: Double, zoom: Float)
    public fun addMarkerListener(listener: MarkerListener) {
        markerListeners.add(listener)
    }

    public fun getPointKey(i: Int): String {
        return "____$i"
    }

    /**
     * A null bundle leaves isNoMove as it is; a bundle without the key yields false.
     */
    protected fun restoreState(savedInstanceState: Bundle?) {
        savedInstanceState?.apply {
            isNoMove = this.getBoolean("noMove")
        }
    }

    open fun onDestroy() {
    }

    interface BearingListener {
        public abstract fun onBearingChanged(bearing: Float)

    }

    interface TouchListener {
        public abstract fun onTouchStart(name: String, pt: LatLng2)

        public abstract fun onTouchMove(name: String, pt1: LatLng2)

        public abstract fun onTouchEnd(name: String, pt: LatLng2)

    }

    /**
     * Colours are ARGB ints; negative literals are the signed form of opaque values, e.g. -1 is
     * 0xFFFFFFFF (white) and -0x10000 is 0xFFFF0000 (red). The 0x7f prefixes are about half alpha.
     */
    object StyleDefaults {
        val strokeWidth : Float = 3f
        val redColor : Int = -0x10000
        val largeStrokeWidth : Float = 6f
        private val greenColor : Int = -16711936
        val halfRed : Int = 0x7fff0000
        val semiGreen : Int = 0x7f00ff00
        val semiBlue : Int = 0x7f00bfff
        val mediumStrokeWidth : Float = 2f
        val whiteColor : Int = -1
        val paleBlue : Int = 0x7f4b7dff
        val deepRed : Int = Color.rgb(230, 20, 20)
        val orange : Int = Color.argb(200, 254, 168, 91)
        val yellow : Int = -256
        val olive : Int = Color.argb(200, 200, 200, 0)
        val semiOrangeRed : Int = -0x7f01c7e3
    }
}
