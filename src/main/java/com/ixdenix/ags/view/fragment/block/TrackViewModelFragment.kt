/*
 * Records a track of map points, or a single calibration point, through a BlockEditViewModel that
 * a subclass supplies, and mirrors the results on the map canvas. setupViews wires the buttons and
 * observes the view model's LiveData; those observers redraw the track lines, point labels,
 * calibration marker, confirm button and length text. Button clicks, marker popups and touch drags
 * all go through submitPoint, updatePoint or changePoint, and each of these ends in refreshConfig,
 * which copies the points into AppConfig unless readOnly is set. setCurrentMarker and
 * remeasureMarker share currentMarker to highlight a tapped marker and later restore its style.
 */
package com.ixdenix.ags.view.fragment.block

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import callbacks.FlagProvider
import com.ixdenix.ags.model.Block
import com.ixdenix.ags.view.dialog.LatLngPopup
import com.ixdenix.ags.view.dialog.MessageDialog
import com.ixdenix.ags.view.fragment.LocationBaseFragment
import com.ixdenix.api.widget.FlashLight
import app.config2.AppConfig
import app.format.DateUtils
import app.data.GeoUtils
import app.map.BoardView
import app.ids.ArrayRes
import app.ids.ResourceIds
import app.ids.StringIds
import app.ids.ViewIds
import app.viewmodel2.BlockEditViewModel
import app.viewmodel2.RtkSourceManager
import app.log.EventBus

/**
 * awaitingFirstLoad makes the first non-empty points list invalidate the canvas once. readOnly
 * skips every AppConfig write, blocks new points after startNewTrack and changes how isReady
 * decides.
 */
abstract class TrackViewModelFragment(
    private var awaitingFirstLoad: Boolean,
    private val readOnly: Boolean
) : LocationBaseFragment(), View.OnClickListener, FlagProvider, BoardView.MarkerListener, BoardView.TouchListener {
    //纬度
    private var latitude: Double = 0.0
    //经度
    private var longitude: Double = 0.0
    //高度
    private var altitude: Double = 0.0
    abstract val viewModel: BlockEditViewModel
    /**
     * Assigned in setupViews, so resetConfig or refreshConfig must not run before it when readOnly
     * is false.
     */
    private lateinit var config2: AppConfig
    /**
     * Suffix for saved-track line ids; the post-increment makes the first id "track0", then
     * "track1".
     */
    private var trackCount: Int = 0
    /**
     * Set by startNewTrack and never cleared here; in readOnly mode it stops submitPoint and makes
     * isReady return false.
     */
    private var trackSaved: Boolean = false
    /**
     * Id of the marker highlighted by setCurrentMarker, either "calib" or an id that
     * canvas.parsePointIndex understands; remeasureMarker reads it to restore the label.
     */
    private var currentMarker = ""

    /**
     * The !! throws NullPointerException if the base lookup returns null for an id.
     */
    override fun findViewCached(id: Int): View = super.findViewCached(id)!!

    abstract fun confirmLocation()

    abstract fun onViewsReady()

    abstract override fun releaseResources()

    /**
     * Points are read for the highlighted copy before viewModel.clear(); reversing the two would
     * draw an empty track.
     */
    fun startNewTrack() {
        val id = "track${trackCount++}"
        canvas.drawLinesHighlighted(id, viewModel.getPoints())
        viewModel.clear()
        resetConfig()
        trackSaved = true
    }
    /**
     * In readOnly mode a change counts only until a track has been saved.
     */
    override fun isReady(): Boolean {
        return if (readOnly) {
            !trackSaved && viewModel.isSignatureChanged()
        } else {
            viewModel.isSignatureChanged()
        }
    }

    override fun setupViews() {
        super.setupViews()
        (findViewCached(ViewIds.mode_label) as TextView).text = getString(StringIds.voice_measure_pt)
        findViewCached(ViewIds.mode_switch).setOnClickListener(this)
        findViewCached(ViewIds.add_point).setOnClickListener(this)
        findViewCached(ViewIds.undo_point).setOnClickListener(this)
        findViewCached(ViewIds.confirm).setOnClickListener(this)
        (findViewCached(ViewIds.location_mode) as TextView).text =
            resources.getStringArray(ArrayRes.location_modes)[modeToIndex(mode)]
        (findViewCached(ViewIds.aux_icon) as ImageView).visibility = View.GONE
        (findViewCached(ViewIds.aux_label) as TextView).visibility = View.GONE
        (findViewCached(ViewIds.aux_button) as ImageView).visibility = View.GONE
        (findViewCached(ViewIds.aux_action) as ImageView).visibility = View.GONE
        // Registered here and removed again in onDestroyView.
        canvas.addMarkerListener(this)
        config2 = AppConfig(requireContext())
        // A null list is drawn as an empty track.
        observeLiveData(viewModel.getPointsLive()) { points ->
            updateTrackMarkers(points ?: emptyList())
            // The flag is cleared after the first non-empty list, so later updates do not force
            // another invalidate.
            if (awaitingFirstLoad && points != null && points.isNotEmpty()) {
                awaitingFirstLoad = false
                canvas.invalidate()
            }
        }
        observeLiveData(viewModel.getCalibLive()) { calibPoint ->
            updateCalibMarker(calibPoint)
        }
        // A null value leaves the confirm button disabled.
        observeLiveData(viewModel.getValidLive()) { valid ->
            (findViewCached(ViewIds.confirm) as ImageView).isEnabled = valid ?: false
        }
        // A null length hides the text; otherwise it is formatted with 0 decimal places.
        observeLiveData(viewModel.getLengthLive()) { length ->
            if (length == null) {
                (findViewCached(ViewIds.track_length) as TextView).visibility = View.INVISIBLE
            } else {
                (findViewCached(ViewIds.track_length) as TextView).visibility = View.VISIBLE
                (findViewCached(ViewIds.track_length) as TextView).text =
                    getString(StringIds.track_length_format, DateUtils.formatDouble(length, 0))
            }
        }
        // The RTK light flashes each time the byte count is positive.
        observeLiveData(RtkSourceManager.byteCountLive) { bytes ->
            if (bytes > 0) {
                (findViewCached(ViewIds.rtk_light) as FlashLight).flash()
            }
        }
        // Syncs the switch icon with the mode restored in the view model; other modes keep the
        // layout icon.
        when (viewModel.mode) {
            BlockEditViewModel.EditMode.CALIB ->
                (findViewCached(ViewIds.mode_switch) as ImageView).setImageResource(ResourceIds.ic_calib)
            BlockEditViewModel.EditMode.BLOCK ->
                (findViewCached(ViewIds.mode_switch) as ImageView).setImageResource(ResourceIds.ic_block)
            else -> {}
        }
        // Called last, so subclasses find every listener and observer already in place.
        onViewsReady()
    }

    /**
     * The index selects from the location_modes array and must lie within it.
     */
    override fun setModeIndex(index: Int) {
        (findViewCached(ViewIds.location_mode) as TextView).text =
            resources.getStringArray(ArrayRes.location_modes)[index]
    }

    /**
     * Blank info hides the text view instead of showing an empty line.
     */
    override fun onInfoUpdated(info: String) {
        (findViewCached(ViewIds.info_text) as TextView).visibility = if (info.isBlank()) View.GONE else View.VISIBLE
        (findViewCached(ViewIds.info_text) as TextView).text = info
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listener is removed only after the base teardown, then subclass resources are
        // released.
        canvas.removeMarkerListener(this)
        releaseResources()
    }

    /**
     * In CALIB mode the index is forced to 1, so the calibration point always passes the index >=
     * 0 check. In BLOCK mode an id that parses negative is ignored. The touched position is stored
     * with the cached altitude.
     */
    override fun onTouchStart(id: String, point: GeoUtils.LatLng2) {
        var index = canvas.parsePointIndex(id)
        if (viewModel.mode == BlockEditViewModel.EditMode.CALIB) {
            index = 1
        }
        if (index >= 0) {
            updatePoint(viewModel.mode, index, GeoUtils.LatLngAlt(point.lat, point.lon, altitude))
        }
    }

    // Asks whether to keep the dragged position or to restore the stored one
    override fun onTouchMove(id: String, point: GeoUtils.LatLng2) {
        MessageDialog(requireContext(), getString(StringIds.measure_drag_suggest)).setCancelable2(false)
            .setPositiveListener {
                // The positive choice writes back the coordinates cached by onTouchEnd. In CALIB
                // mode the raw index reaches updatePoint, which ignores it there.
                val pointId = canvas.parsePointIndex(id)
                if (pointId >= 0 || viewModel.mode == BlockEditViewModel.EditMode.CALIB) {
                    updatePoint(viewModel.mode, pointId, GeoUtils.LatLngAlt(latitude, longitude, altitude))
                }
            }
            .setNegativeListener {
                // The negative choice keeps the dragged position, using the same CALIB index rule
                // as onTouchStart.
                var index = canvas.parsePointIndex(id)
                if (viewModel.mode == BlockEditViewModel.EditMode.CALIB) {
                    index = 1
                }
                if (index >= 0) {
                    updatePoint(viewModel.mode, index, GeoUtils.LatLngAlt(point.lat, point.lon, altitude))
                }
            }.show()
    }

    /**
     * Caches the point's stored coordinates and height in latitude, longitude and altitude for the
     * other touch handlers.
     */
    override fun onTouchEnd(id: String, point: GeoUtils.LatLng2) {
        var index = canvas.parsePointIndex(id)
        if (viewModel.mode == BlockEditViewModel.EditMode.CALIB) {
            index = 1
        }
        if (index >= 0) {
            // In CALIB mode getPointAt asserts that a calibration value exists.
            getPointAt(viewModel.mode, index)?.apply {
                latitude = lat
                longitude = lon
                altitude = height
            }
        }
    }

    override fun onMarker(marker: String) {
        showMarkerMenu(marker)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            ViewIds.add_point -> {
                val pos = getCurrentPosition()
                // Without a usable position the user only hears a low-accuracy prompt, and nothing
                // is stored.
                if (pos == null) {
                    EventBus.postVoice(getString(StringIds.voice_location_low_accuracy))
                } else {
                    forwardCoordinates(pos.lat, pos.lon)
                    submitPoint(pos)
                }
            }
            ViewIds.mode_switch -> toggleMode()
            ViewIds.undo_point -> undoLastPoint()
            ViewIds.confirm -> confirmLocation()
        }
    }

    /**
     * Clears canvas point labels first, then swaps the mode, icon and label, and redraws with the
     * live points. Only the BLOCK branch of updateTrackMarkers restores the point labels.
     */
    private fun toggleMode() {
        stopLocationUpdates()
        val points = when (viewModel.mode) {
            BlockEditViewModel.EditMode.CALIB -> {
                viewModel.mode = BlockEditViewModel.EditMode.BLOCK
                (findViewCached(ViewIds.mode_switch) as ImageView).setImageResource(ResourceIds.ic_block)
                (findViewCached(ViewIds.mode_label) as TextView).text = getString(StringIds.voice_measure_pt)
                viewModel.getPointsLive().value ?: emptyList()
            }
            BlockEditViewModel.EditMode.BLOCK -> {
                viewModel.mode = BlockEditViewModel.EditMode.CALIB
                (findViewCached(ViewIds.mode_switch) as ImageView).setImageResource(ResourceIds.ic_calib)
                (findViewCached(ViewIds.mode_label) as TextView).text = getString(StringIds.voice_calib_pt)
                viewModel.getPointsLive().value ?: emptyList()
            }
            else -> return
        }
        updateTrackMarkers(points)
    }

    /**
     * The "calib" id always edits the calibration point. Other ids resolve to a track point only
     * in BLOCK mode, so in CALIB mode a track marker is highlighted but no popup appears.
     */
    private fun showMarkerMenu(markerId: String) {
        var pointId = 0
        var editMode = viewModel.mode
        var point: GeoUtils.LatLngAlt? = null
        if (markerId == "calib") {
            editMode = BlockEditViewModel.EditMode.CALIB
            // Asserts that a calibration value exists whenever its marker is tapped.
            point = viewModel.getCalibLive().value!! as GeoUtils.LatLngAlt
        } else {
            pointId = canvas.parsePointIndex(markerId)
            if (pointId >= 0) {
                when (viewModel.mode) {
                    BlockEditViewModel.EditMode.BLOCK -> point = viewModel.getPointsLive().value!![pointId] as GeoUtils.LatLngAlt
                    else -> {}
                }
            }
        }
        // The highlight is drawn even when no popup follows.
        setCurrentMarker(markerId)
        if (point != null) {
            val popup = LatLngPopup(point.lat, point.lon, point.height)
            popup.setConfirmCallback { lat, lon, alt ->
                updatePoint(editMode, pointId, GeoUtils.LatLngAlt(lat, lon, alt))
            }
            popup.setCloseCallback { remeasureMarker() }
            // Remove deletes the point (or clears the calibration point), while close only
            // restores the label.
            popup.setRemoveCallback {
                remeasureMarker()
                // The label is restored before the point is removed, while currentMarker still
                // names it.
                changePoint(editMode, pointId)
            }
            popup.show(requireContext())
        }
    }

    /**
     * Lines are always redrawn red at width 8; point labels and the drone track are updated only
     * in BLOCK mode.
     */
    private fun updateTrackMarkers(points: List<GeoUtils.LatLng2>) {
        canvas.drawLines("track", points, BoardView.StyleDefaults.redColor, 8f)
        if (viewModel.mode == BlockEditViewModel.EditMode.BLOCK) {
            canvas.updatePoints(points)
            droneCanvas.setTrack(points, false)
        }
    }

    private fun updateCalibMarker(calibPoint: GeoUtils.LatLng2?) {
        if (calibPoint != null) {
            canvas.drawText("calib", calibPoint.lat, calibPoint.lon, "C", BoardView.StyleDefaults.semiGreen)
        } else {
            canvas.removePoint("calib")
        }
        // In CALIB mode every calibration change clears the track point labels.
        if (viewModel.mode == BlockEditViewModel.EditMode.CALIB) {
            canvas.clearPoints()
            droneCanvas.clearLabels()
        }
    }

    /**
     * Undo clears the calibration point in CALIB mode or drops the last track point in BLOCK mode,
     * then syncs AppConfig.
     */
    private fun undoLastPoint() {
        when (viewModel.mode) {
            BlockEditViewModel.EditMode.CALIB -> {
                viewModel.clearCalibPoint()
            }
            BlockEditViewModel.EditMode.BLOCK -> {
                viewModel.removeLastPoint()
            }
            else -> {
            }
        }
        refreshConfig()
    }

    private fun submitPoint(pos: GeoUtils.LatLngAlt) {
        // After startNewTrack in readOnly mode no further points are accepted.
        if (readOnly && trackSaved) {
            return
        }
        // The map is hidden before storing and shown again only when addPoint rejects the point.
        updateMapVisibility(false)
        when (viewModel.mode) {
            BlockEditViewModel.EditMode.CALIB -> {
                EventBus.postVoice(getString(StringIds.voice_calib_pt))
                viewModel.setCalibPoint(pos)
            }
            BlockEditViewModel.EditMode.BLOCK -> if (viewModel.addPoint(pos)) {
                EventBus.postVoice(getString(StringIds.voice_measure_pt))
            } else {
                updateMapVisibility(true)
            }
            else -> {
            }
        }
        refreshConfig()
    }

    /**
     * Only clears canvas point labels and drone labels.
     */
    private fun stopLocationUpdates() {
        canvas.clearPoints()
        droneCanvas.clearLabels()
    }

    /**
     * The index is ignored in CALIB mode, where the single calibration value is returned.
     */
    private fun getPointAt(mode: BlockEditViewModel.EditMode, index: Int): GeoUtils.LatLngAlt? {
        return when (mode) {
            BlockEditViewModel.EditMode.CALIB -> viewModel.getCalibLive().value!! as GeoUtils.LatLngAlt
            BlockEditViewModel.EditMode.BLOCK -> viewModel.getPoint(index) as GeoUtils.LatLngAlt?
        }
    }

    /**
     * Draws the marker in halfRed with the flag set; a point label is 1-based, so index 0 shows
     * "1".
     */
    private fun setCurrentMarker(id: String) {
        currentMarker = id
        if (id == "calib") {
            canvas.drawLabel(id, "C", BoardView.StyleDefaults.halfRed, true)
        } else {
            val index = canvas.parsePointIndex(id)
            if (index >= 0) {
                canvas.drawLabel(id, (index + 1).toString(), BoardView.StyleDefaults.halfRed, true)
            }
        }
    }

    /**
     * Restores the normal style: semiGreen for "calib", semiBlue for points, flag false.
     */
    private fun remeasureMarker() {
        if (currentMarker == "calib") {
            canvas.drawLabel(currentMarker, "C", BoardView.StyleDefaults.semiGreen, false)
        } else {
            val index = canvas.parsePointIndex(currentMarker)
            if (index >= 0) {
                canvas.drawLabel(currentMarker, (index + 1).toString(), BoardView.StyleDefaults.semiBlue, false)
            }
        }
    }

    /**
     * Deletes the calibration point or the indexed track point, then syncs AppConfig.
     */
    private fun changePoint(mode: BlockEditViewModel.EditMode, index: Int) {
        when (mode) {
            BlockEditViewModel.EditMode.CALIB -> {
                viewModel.clearCalibPoint()
            }
            BlockEditViewModel.EditMode.BLOCK -> {
                viewModel.removePoint(index)
            }
            else -> {}
        }
        refreshConfig()
    }


    /**
     * The index only matters in BLOCK mode; CALIB replaces the single calibration point.
     */
    private fun updatePoint(mode: BlockEditViewModel.EditMode, index: Int, value: GeoUtils.LatLngAlt) {
        when (mode) {
            BlockEditViewModel.EditMode.CALIB -> viewModel.setCalibPoint(value)
            BlockEditViewModel.EditMode.BLOCK -> viewModel.setPoint(index, value)
            else -> {}
        }
        refreshConfig()
    }

    /**
     * Nulls both stored track lists; readOnly fragments leave AppConfig untouched.
     */
    private fun resetConfig() {
        if (readOnly) {
            return
        }
        config2.setTrack(null)
        config2.setTrackAlt(null)
    }

    /**
     * Rewrites both the plain points and the array form after every edit, so AppConfig follows the
     * view model.
     */
    private fun refreshConfig() {
        if (readOnly) {
            return
        }
        val points = viewModel.getPoints()
        val pointsArray = viewModel.getPointsArray()
        config2.setTrack(points)
        config2.setTrackAlt(pointsArray)
    }

    /**
     * Builds the Block from the view model's current points.
     */
    fun createBlock(name: String, type: Int, info: String?, extra: String?): Block {
        return viewModel.toBlock(name, type, info, extra)
    }
}
