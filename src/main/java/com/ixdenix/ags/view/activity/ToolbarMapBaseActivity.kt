/*
 * Base for toolbar screens with a map. onCreate builds the map backend named in AppConfig inside
 * the mapBox frame and stacks a full-size MapOverlayView on top, linked to it. Subclasses draw
 * tracks through the overlay and center markers on the map. Each lifecycle callback is forwarded
 * to the map after the activity's own handling. Both map fields are lateinit, so touching them
 * before onCreate throws.
 */
package com.ixdenix.ags.view.activity

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import app.list.ToolbarActivity
import app.config2.AppConfig
import app.ids.ResourceIds
import app.ids.ViewIds
import app.data.GeoUtils
import app.protocol.ValueData
import app.map.BoardView
import app.map.create
import app.ui.param.MapOverlayView

abstract class ToolbarMapBaseActivity(layout: Int, private val auto: Boolean = false) : ToolbarActivity(layout) {

    lateinit var canvas: BoardView
    lateinit var droneCanvas: MapOverlayView

    // number of center markers currently shown on the map
    private var centerCount = 0

    private fun initMapCanvas(provider: String, act: Activity, box: FrameLayout, savedInstanceState: Bundle?, auto: Boolean): BoardView {
        // Any unknown provider name falls back to mapbox, and plain google calls create without a
        // backend name.
        return when (provider) {
            "google" -> BoardView.create(box, savedInstanceState, auto)
            "google.cn" -> BoardView.create(box, savedInstanceState, auto, "google")
            "tiandi" -> BoardView.create(box, savedInstanceState, auto, "tiandi")
            else -> BoardView.create(box, savedInstanceState, auto, "mapbox")
        }
    }

    fun showPoints(pts: List<GeoUtils.LatLng2>, closed: Boolean) {
        droneCanvas.setTrack(pts, closed)
    }

    fun showCenters(centers: List<ValueData>) {
        centers.forEachIndexed { i, center ->
            val (icon, zIndex) = if (center.fixQuality == 15) {
                ResourceIds.iconCenterHighlight to 199
            } else {
                ResourceIds.iconCenterNormal to 198
            }
            // Markers are keyed by list position, so each redraw reuses the keys from 0 upward.
            canvas.drawMarker("_center2_$i", center.latitude, center.longitude, icon, zIndex)
        }
        // remove markers left over from a longer previous list
        for (i in centers.size until centerCount) {
            canvas.removePoint("_center2_$i")
        }
        centerCount = centers.size
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val box = findViewById<FrameLayout>(ViewIds.mapBox)
        val provider = AppConfig(this).mapProvider
        canvas = initMapCanvas(provider, this, box, savedInstanceState, auto)
        droneCanvas = MapOverlayView(this)
        droneCanvas.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        box.addView(droneCanvas)
        droneCanvas.setMapCanvas(canvas)
    }

    override fun onDestroy() {
        super.onDestroy()
        canvas.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        canvas.onPause()
    }

    override fun onResume() {
        super.onResume()
        canvas.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The map writes its state into the same bundle that a later onCreate hands back to
        // create.
        canvas.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        canvas.onStart()
    }

    override fun onStop() {
        super.onStop()
        canvas.onStop()
    }
}
