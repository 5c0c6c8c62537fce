package com.ixdenix.ags.view.activity

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import app.list.ToolbarActivity
import app.config2.AppConfig
import app.ids.ResourceIds
import app.ids.ViewIds
import data.CenterPoint
import geo.Geometry
import map.IMapCanvas
import map.createGoogleCanvas
import map.createMapboxCanvas
import widget.DroneCanvas

abstract class ToolbarMapBaseActivity(layout: Int, private val auto: Boolean = false) : ToolbarActivity(layout) {

    lateinit var canvas: IMapCanvas
    lateinit var droneCanvas: DroneCanvas

    // number of center markers currently shown on the map
    private var centerCount = 0

    private fun initMapCanvas(provider: String, act: Activity, box: FrameLayout, savedInstanceState: Bundle?, auto: Boolean): IMapCanvas {
        // Unknown providers fall back to Mapbox. "google.cn" uses the Mapbox canvas with the
        // "google" source, not the Google canvas.
        return when (provider) {
            "google" -> IMapCanvas.createGoogleCanvas(box, savedInstanceState, auto)
            "google.cn" -> IMapCanvas.createMapboxCanvas(box, savedInstanceState, auto, "google")
            "tiandi" -> IMapCanvas.createMapboxCanvas(box, savedInstanceState, auto, "tiandi")
            else -> IMapCanvas.createMapboxCanvas(box, savedInstanceState, auto, "mapbox")
        }
    }

    fun showPoints(pts: List<Geometry.Point>, closed: Boolean) {
        droneCanvas.setPoints(pts, closed)
    }

    fun showCenters(centers: List<CenterPoint>) {
        // Markers are keyed by list position, so a redraw replaces them in place. Example: going
        // from 5 centers to 3 redraws keys 0 to 2 and removes keys 3 and 4.
        centers.forEachIndexed { i, center ->
            val (icon, zIndex) = if (center.type == 15) {
                ResourceIds.iconCenterHighlight to 199
            } else {
                ResourceIds.iconCenterNormal to 198
            }
            canvas.drawMarker("_center2_$i", center.lat, center.lng, icon, zIndex)
        }
        // remove markers left over from a longer previous list
        for (i in centers.size until centerCount) {
            canvas.remove("_center2_$i")
        }
        centerCount = centers.size
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val box = findViewById<FrameLayout>(ViewIds.mapBox)
        val provider = AppConfig(this).readMapProvider()
        canvas = initMapCanvas(provider, this, box, savedInstanceState, auto)
        droneCanvas = DroneCanvas(this)
        droneCanvas.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Added after the map view, so this canvas is drawn above the map as a full-size overlay.
        box.addView(droneCanvas)
        droneCanvas.setMapCanvas(canvas)
    }

    override fun onDestroy() {
        super.onDestroy()
        // canvas is created in onCreate; every lifecycle forward here relies on that having run.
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
        // Map state saved here comes back through savedInstanceState in onCreate.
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
