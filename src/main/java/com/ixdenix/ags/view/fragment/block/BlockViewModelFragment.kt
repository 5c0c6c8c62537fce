/*
 * Runs a map screen where the user collects boundary points, barrier rings, pole circles and one
 * calibration point, and keeps the canvas, the buttons and the saved configuration in step with a
 * MeasureBlockModel. setupViews wires the click and map listeners, builds AppConfig, ParamStore
 * and the model through the abstract createViewModel2, and then subscribes to the model's LiveData
 * so that model changes are redrawn by the update*Layer methods. User input goes through the
 * current MeasureMode to a matching model call: the add button at the current position, taps,
 * drags and coordinate popups. Point edits, removals and the mode action end in refreshConfig,
 * which writes a snapshot and height to AppConfig unless the fragment is read-only. The saved drag
 * position, currentName and the barrierCount and postCount counters carry state from one callback
 * to the next.
 */
package com.ixdenix.ags.view.fragment.block

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.ixdenix.ags.model.Block
import com.ixdenix.ags.view.activity.blocks.EditActivity
import com.ixdenix.ags.view.activity.blocks.MeasureActivity
import com.ixdenix.ags.view.dialog.ConfirmDialog
import com.ixdenix.ags.view.dialog.LatLngPopup
import com.ixdenix.ags.view.dialog.PoleRadiusDialog
import com.ixdenix.ags.view.fragment.LocationBaseFragment
import com.ixdenix.api.widget.FlashLight
import callbacks.FlagProvider
import app.log.EventBus
import app.log.getEstimateText
import app.map.BoardView
import app.data.GeoUtils.LatLng2
import app.data.GeoUtils.LatLngAlt
import app.ids.ArrayRes
import app.ids.ResourceIds
import app.ids.StringIds
import app.ids.ViewIds
import app.config2.AppConfig
import app.config2.ParamStore
import app.viewmodel2.MeasureBlockModel
import app.viewmodel2.MeasureBlockModel.MeasureMode
import app.viewmodel2.RtkSourceManager

/**
 * Subclasses supply the model and the next-button action. pendingAutoLoad is turned off after the
 * first non-empty boundary list arrives. readOnly stops every write to AppConfig, and together
 * with cleared it blocks new points after clearMeasure.
 */
abstract class BlockViewModelFragment(
    private var pendingAutoLoad: Boolean,
    private val readOnly: Boolean
) : LocationBaseFragment(), View.OnClickListener,
    FlagProvider, BoardView.MarkerListener, BoardView.PointListener, BoardView.TouchListener {

    /**
     * Position and height saved by onTouchEnd. Map touches carry only lat and lon, so lastZ
     * supplies the height of a dragged point, and onTouchMove's positive choice restores all
     * three.
     */
    private var lastX = 0.0
    private var lastY = 0.0
    private var lastZ = 0.0

    /**
     * These are set in setupViews, so nothing that reads them may run before it.
     */
    private lateinit var vm: MeasureBlockModel
    private lateinit var config: AppConfig
    private lateinit var config2: ParamStore

    /**
     * Number of barrier and post shapes drawn on the last redraw. The next redraw removes the
     * names above its new count when a list shrinks.
     */
    private var barrierCount = 0
    private var postCount = 0
    /**
     * Set by clearMeasure. In read-only mode it makes isReady false and makes onPointPicked ignore
     * new points.
     */
    private var cleared = false
    private var flightMode = "" //航线模式
    /**
     * Name of the marker last highlighted by selectMarker. recordBlockEntry restores that label
     * when its popup closes or removes.
     */
    private var currentName = ""

    abstract fun onPrimaryAction()
    abstract fun createViewModel2(): MeasureBlockModel

    override fun setupViews() {
        super.setupViews()
        (findViewCached(ViewIds.mode_button) as ImageView).setOnClickListener(this)
        (findViewCached(ViewIds.add_point) as ImageView).setOnClickListener(this)
        (findViewCached(ViewIds.mode_action) as ImageView).setOnClickListener(this)
        (findViewCached(ViewIds.new_barrier) as ImageView).setOnClickListener(this)
        (findViewCached(ViewIds.next_button) as ImageView).setOnClickListener(this)
        (findViewCached(ViewIds.pole_radius) as ImageView).setOnClickListener(this)
        (findViewCached(ViewIds.fly_button) as ImageView).let {
            it.setOnClickListener(this)
            it.isVisible = false
        }

        (findViewCached(ViewIds.location_source) as TextView).text =
            resources.getStringArray(ArrayRes.location_sources)[modeToIndex(mode)]

        with(canvas) {
            addPointListener(this@BlockViewModelFragment)
            addMarkerListener(this@BlockViewModelFragment)

            reset()
        }

        // The configs and the model are created after the canvas listeners are added and before
        // the observers below subscribe, because each observer reads the model.
        config = AppConfig(requireContext())
        config2 = ParamStore(requireContext())
        vm = createViewModel2()

        with(vm) {
            observeLiveData(modeLive) { onModeChanged(it) }
            observeLiveData(pointsLive) { onBoundaryListChanged(it) }
            observeLiveData(ringsLive) { onBarrierListChanged(it) }
            observeLiveData(circlesLive) { onPostListChanged(it) }
            observeLiveData(pointSelectedLive) { onCalibChanged(it) }
            observeLiveData(canCalculateLive) { updateNextButton(it) }
            observeLiveData(canUndoLive) { updateUndoButton(it) }
            observeLiveData(areaLive) { showLengthValue(it) }
            observeLiveData(calcStatusLive) { updateHint(it) }
            observeLiveData(blockLive) { onBlockChanged(it) }
            observeLiveData(historyLive) { syncBlockLists(it) }
        }

        // A positive byte count from RtkSourceManager flashes the flash_light view; zero does
        // nothing.
        observeLiveData(RtkSourceManager.byteCountLive, ::onFlashTriggered)

        // Subclass hook, run last so that views, configs, model and observers already exist.
        setupViewsInternal()
    }

    open fun setupViewsInternal() { }

    override fun setModeIndex(idx: Int) {
        (findViewCached(ViewIds.location_source) as TextView).text =
            resources.getStringArray(ArrayRes.location_sources)[idx]
    }

    /**
     * Blank text hides the info view instead of showing it empty.
     */
    override fun onInfoUpdated(info: String) {
        (findViewCached(ViewIds.info_text) as TextView).let {
            it.isVisible = info.isNotBlank()
            it.text = info
        }
    }

    /**
     * Takes effect on the next blockLive change: the value nofly keeps the fly button hidden.
     */
    fun setFlightMode(mode: String) {
        this.flightMode = mode
    }

    /**
     * Delegates to the model's build, so the block reflects whatever points the model holds at
     * call time.
     */
    fun createBlock(name: String, altMode: Int, alt : String?, spray : String?): Block {
        return vm.build(name, altMode, alt, spray)
    }

    /**
     * The listeners are removed so that the canvas no longer calls back into this fragment once
     * its view is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        with(canvas) {
            removePointListener(this@BlockViewModelFragment)
            removeMarkerListener(this@BlockViewModelFragment)
        }

        releaseResources()
    }

    /**
     * In CALIB mode the parsed index is replaced by 1. This only passes the index >= 0 check,
     * because setSelectedPoint takes no index. The moved point keeps lastZ as its height.
     */
    override fun onTouchStart(name: String, pt: LatLng2) {
        val index = canvas.parsePointIndex(name).let { if (vm.modeLive.value!! == MeasureMode.CALIB) 1 else it }
        if (index >= 0) {
            applyPointUpdate(vm.modeLive.value!!, index, LatLngAlt(pt.lat, pt.lon, lastZ))
        }
    }

    /**
     * Remembers the original position of the point that is being dragged.
     */
    override fun onTouchEnd(name: String, pt: LatLng2) {
        // The same CALIB mapping as in onTouchStart. Here findPoint returns
        // pointSelectedLive.value, which must be non-null in that mode.
        val index = canvas.parsePointIndex(name).let { if (vm.modeLive.value!! == MeasureMode.CALIB) 1 else it }
        // When findPoint returns null, for example for a missing pole circle, the previously saved
        // values stay.
        if (index >= 0) {
            findPoint(vm.modeLive.value!!, index)?.let {
                lastX = it.lat
                lastY = it.lon
                lastZ = it.height
            }
        }
    }

    /**
     * The labels found at the tapped point go to handleMarkers, which acts only on barrier, post
     * and boundary names.
     */
    override fun onPointAdded(pt: LatLng2) {
        val at = canvas.getPointLabels(pt)
        handleMarkers(at)
    }

    /**
     * For example, a read-only fragment with modified data reports true until clearMeasure sets
     * cleared, and false after that. Otherwise isModified alone decides.
     */
    override fun isReady(): Boolean {
        return if (readOnly) !cleared && vm.isModified() else vm.isModified()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            ViewIds.add_point -> {
                // When no position is available, only a voice prompt is posted and no point is
                // added.
                if (getCurrentPosition() == null) {
                    EventBus.postVoice(getString(StringIds.voice_location_low_accuracy))
                } else {
                    with (getCurrentPosition()!!) {
                        forwardCoordinates(lat, lon)
                    }
                    // This cast requires the current position to be a LatLngAlt.
                    onPointPicked(getCurrentPosition() as LatLngAlt)
                }
            }

            // Pending point labels are cleared before the switch. Setting modeLive then triggers
            // onModeChanged, which redraws the layers for the new mode.
            ViewIds.mode_button -> {
                clearPendingLayer()
                vm.modeLive.value = toggleMode()
            }

            ViewIds.mode_action -> performModeAction()

            ViewIds.new_barrier -> finishDraft()

            ViewIds.next_button -> {
                onPrimaryAction()
            }

            ViewIds.pole_radius -> showInfoDialog()

            ViewIds.fly_button -> openSliceFragment()
        }
    }

    /**
     * The dialog cannot be cancelled, so one of the two outcomes always runs. Positive puts the
     * point back at the lat, lon and height saved by onTouchEnd. Negative keeps the dropped
     * position with the saved height.
     */
    override fun onTouchMove(name: String, pt: LatLng2) {
        ConfirmDialog(requireContext(), getString(StringIds.measure_drag_suggest))
            .setCancelable2(false)
            .setPositiveListener {
                val index = canvas.parsePointIndex(name)
                applyPointUpdate(vm.modeLive.value!!, index, LatLngAlt(lastX, lastY, lastZ))
            }
            .setNegativeListener {
                val index = canvas.parsePointIndex(name).let { if (vm.modeLive.value!! == MeasureMode.CALIB) 1 else it }
                if (index >= 0) {
                    applyPointUpdate(vm.modeLive.value!!, index, LatLngAlt(pt.lat, pt.lon, lastZ))
                }
            }.show()
    }

    override fun onMarker(marker: String) {
        handleMarkerTapped(marker)
    }

    /**
     * Resets the canvas, the model state and the saved configuration. clearConfigs does nothing
     * when read-only, and cleared then blocks further points in that mode.
     */
    fun clearMeasure() {
        canvas.reset()
        vm.resetState()
        vm.clear()
        clearConfigs()
        cleared = true
    }

    /**
     * A null value disables the button.
     */
    private fun updateNextButton(enabled: Boolean?) {
        (findViewCached(ViewIds.next_button) as ImageView).isEnabled = enabled ?: false
    }

    /**
     * canUndoLive enables new_barrier, the button that finishDraft is bound to.
     */
    private fun updateUndoButton(canUndo: Boolean?) {
        (findViewCached(ViewIds.new_barrier) as ImageView).isEnabled = canUndo ?: false
    }

    /**
     * A null length hides area_text with INVISIBLE, so its layout space stays. Otherwise
     * getEstimateText formats the value as a float.
     */
    private fun showLengthValue(length: Double?) {
        if (length == null) {
            (findViewCached(ViewIds.area_text) as TextView).visibility = View.INVISIBLE
        } else {
            (findViewCached(ViewIds.area_text) as TextView).visibility = View.VISIBLE
            (findViewCached(ViewIds.area_text) as TextView).text = requireContext().getEstimateText(length.toFloat())
        }
    }

    /**
     * Any non-null status shows status_text and hides area_text. Only 0 and 1 have texts, so
     * another status shows the view with its previous text. A null status hides status_text but
     * leaves area_text unchanged.
     */
    private fun updateHint(status: Int?) {

        (findViewCached(ViewIds.status_text) as TextView).isVisible = status != null
        if (status != null)
            (findViewCached(ViewIds.area_text) as TextView).isVisible = false

        if (status != null) {
            var hint = ""

            when (status) {
                0 -> hint = getString(StringIds.calc_pre_progress)
                1 -> hint = getString(StringIds.calc_progress)
            }

            if (hint != "") {
                (findViewCached(ViewIds.status_text) as TextView).text = hint
            }
        }
    }

    private fun onBlockChanged(block: Block?) {
        updateFlyButton(block)
    }

    /**
     * Each history entry is drawn as a nested block named by its position, so history[2] becomes
     * block2.
     */
    private fun syncBlockLists(histroy: List<List<List<LatLngAlt>>>) {
        with (canvas)  {
            histroy.forEachIndexed { index, it ->
                drawNestedBlock("block$index", it)
            }
        }
    }

    private fun onFlashTriggered(size: Int) {
        if (size > 0) (findViewCached(ViewIds.flash_light) as FlashLight).flash()
    }

    /**
     * All three layers are redrawn, because each one draws differently depending on whether its
     * mode is the active one.
     */
    private fun onModeChanged(mode: MeasureMode) {

        updateModeViews(mode)
        vm.pointsLive.value?.let { updateBoundaryLayer(it) }
        vm.ringsLive.value?.let { updateBarrierLayers(it) }
        vm.circlesLive.value?.let { updatePostLayers(it)}
    }

    /**
     * A null list is drawn as empty. While pendingAutoLoad is set, the first non-empty list
     * invalidates the canvas once and then turns the flag off.
     */
    private fun onBoundaryListChanged(points: List<LatLng2>?) {

        updateBoundaryLayer(points ?: emptyList())
        if (pendingAutoLoad && !points.isNullOrEmpty()) {
            pendingAutoLoad = false
            canvas.invalidate()
        }
    }

    private fun onBarrierListChanged(barriers: List<List<LatLng2>>) {
        updateBarrierLayers(barriers)
    }

    private fun onPostListChanged(circles: List<List<LatLngAlt>>) {
        updatePostLayers(circles)
    }

    private fun onCalibChanged(point: LatLng2?) {
        updateCalibLayer(point)
    }

    /**
     * The fly button is shown only while a block exists and flightMode is not nofly.
     */
    private fun updateFlyButton(block: Block?) {
        (findViewCached(ViewIds.fly_button) as ImageView).let {
            it.isVisible = (flightMode != "nofly" && block != null)
        }
    }

    /**
     * Runs the per-mode action of mode_action. With a null mode nothing changes, but refreshConfig
     * still runs.
     */
    private fun performModeAction() {
        when (vm.modeLive.value) {
            MeasureMode.BLOCK -> vm.normalizeBoundary()
            MeasureMode.BARRIER -> vm.normalizeCurrentRing()
            MeasureMode.POLE -> vm.removeCircle()
            MeasureMode.CALIB -> vm.clearSelectedPoint()
            null -> {}
        }

        refreshConfig()
    }

    /**
     * Used by the popup's remove callback. The index matters only for BLOCK and BARRIER; POLE and
     * CALIB ignore it.
     */
    private fun applyModeAction(mode: MeasureMode, index : Int) {
        when(mode) {
            MeasureMode.BLOCK -> {vm.removeBoundaryPoint(index)}
            MeasureMode.BARRIER -> {vm.removeCurrentPoint(index)}
            MeasureMode.POLE -> {vm.removeCircle()}
            MeasureMode.CALIB -> {vm.clearSelectedPoint()}
        }

        refreshConfig()
    }

    private fun showInfoDialog() {
        PoleRadiusDialog(requireContext()).show()
    }

    /**
     * The current block is passed as JSON under the key block, so blockLive must be non-null; the
     * fly button is only shown while a block exists. Only a MeasureActivity host shows the
     * fragment. Under EditActivity nothing happens.
     */
    private fun openSliceFragment() {
        val fragment: Fragment = BlockSliceFragment()
        val bundle = Bundle()
        val gson = Gson()
        bundle.putString("block", gson.toJson(vm.blockLive.value!!))
        fragment.arguments = bundle
        when (val act = activity) {
            is MeasureActivity -> act.showFragment(fragment, true)
            is EditActivity -> {}
        }
    }

    /**
     * BARRIER swaps next_button and its text for new_barrier and its text. pole_radius is visible
     * only in POLE, and POLE reuses the barrier prompt text.
     */
    private fun updateModeViews(mode: MeasureMode) {
        when (mode) {
            MeasureMode.BLOCK -> {
                (findViewCached(ViewIds.mode_button) as ImageView).setImageResource(ResourceIds.ic_mode_block)
                (findViewCached(ViewIds.mode_text) as TextView).text = getString(StringIds.voice_edge_pt)
            }

            MeasureMode.BARRIER -> {
                (findViewCached(ViewIds.mode_button) as ImageView).setImageResource(ResourceIds.ic_mode_barrier)
                (findViewCached(ViewIds.mode_text) as TextView).text = getString(StringIds.voice_barrier_pt)
            }

            MeasureMode.POLE -> {
                (findViewCached(ViewIds.mode_button) as ImageView).setImageResource(ResourceIds.ic_mode_pole)
                (findViewCached(ViewIds.mode_text) as TextView).text = getString(StringIds.voice_barrier_pt)
            }

            MeasureMode.CALIB -> {
                (findViewCached(ViewIds.mode_button) as ImageView).setImageResource(ResourceIds.ic_mode_calib)
                (findViewCached(ViewIds.mode_text) as TextView).text = getString(StringIds.voice_calib_pt)
            }
        }

        if (mode == MeasureMode.BARRIER) {
            (findViewCached(ViewIds.next_button) as ImageView).isVisible = false
            (findViewCached(ViewIds.new_barrier) as ImageView).isVisible = true
            (findViewCached(ViewIds.next_text) as TextView).isVisible = false
            (findViewCached(ViewIds.new_barrier_text) as TextView).isVisible = true
            (findViewCached(ViewIds.pole_radius) as ImageView).isVisible = false
        } else {
            (findViewCached(ViewIds.next_button) as ImageView).isVisible = true
            (findViewCached(ViewIds.new_barrier) as ImageView).isVisible = false
            (findViewCached(ViewIds.next_text) as TextView).isVisible = true
            (findViewCached(ViewIds.new_barrier_text) as TextView).isVisible = false
            (findViewCached(ViewIds.pole_radius) as ImageView).isVisible = mode == MeasureMode.POLE
        }
    }

    /**
     * Moves the point at [index] of the given mode to [newPoint].
     */
    private fun applyPointUpdate(mode: MeasureMode, index: Int, newPoint: LatLngAlt) {

        when (mode) {
            MeasureMode.BLOCK -> vm.setPointAt(index, newPoint)
            MeasureMode.BARRIER -> vm.setCurrentPoint(index, newPoint)
            // A pole radius below 1 is raised to 1. For example, 0.5 becomes 1.0 and 2.5 stays
            // 2.5. addCircle in onPointPicked uses the same rule.
            MeasureMode.POLE -> vm.replaceCircle(index, newPoint, config2.poleRadius().let { if (it < 1f) 1.0 else it.toDouble() })
            MeasureMode.CALIB -> vm.setSelectedPoint(newPoint)
        }

        refreshConfig()
    }

    /**
     * Adds the given location as a point of the current mode.
     */
    private fun onPointPicked(point: LatLngAlt) {

        // && binds tighter than ||, so this reads as (readOnly && cleared) || the point limit is
        // reached. Either case drops the point before the map is hidden.
        if (readOnly && cleared || vm.isAtPointLimit()) return
        // The map is hidden while the point is added. It is shown again only when the model
        // rejects the point.
        updateMapVisibility(false)

        when (vm.modeLive.value) {
            // In CALIB mode the picked position replaces the calibration point through
            // discardPoint, and a prompt is spoken.
            MeasureMode.CALIB -> {
                EventBus.postVoice(getString(StringIds.voice_calib_pt))
                discardPoint(point)
            }

            MeasureMode.BLOCK -> {
                if (!vm.addBoundaryPoint(point)) {
                    updateMapVisibility(true)
                } else {
                    EventBus.postVoice(getString(StringIds.voice_edge_pt))
                }
            }

            // A rejected barrier or pole point returns early after its own refreshConfig, so no
            // voice prompt is played. A rejected BLOCK point falls through to the final
            // refreshConfig.
            MeasureMode.BARRIER -> {
                if (!vm.addCurrentPoint(point)) {
                    updateMapVisibility(true)
                    refreshConfig()
                    return
                }
                EventBus.postVoice(getString(StringIds.voice_barrier_pt))
            }

            MeasureMode.POLE -> {
                if (!vm.addCircle(point, config2.poleRadius()
                        .let { if (it < 1f) 1.0 else it.toDouble() })
                ) {
                    updateMapVisibility(true)
                    refreshConfig()
                    return
                }
                EventBus.postVoice(getString(StringIds.voice_barrier_pt))
            }

            else -> {}
        }

        refreshConfig()
    }

    /**
     * Read-only fragments never write. Otherwise the model's current snapshot and height overwrite
     * the stored block and altitude.
     */
    private fun refreshConfig() {
        if (readOnly) return

        val block = vm.createSnapshot()
        val alt = vm.buildHeight()

        config.setBlock(block)
        config.setBlockAlt(alt)
    }

    private fun discardPoint(new: LatLngAlt) {
        vm.setSelectedPoint(new)
    }

    /**
     * Used by onTouchEnd. POLE returns the centre of circle index from averagePoint, or null for a
     * missing or empty circle. CALIB ignores the index and requires a selected point.
     */
    private fun findPoint(mode: MeasureMode, index: Int): LatLngAlt? {
        return when(mode) {
            MeasureMode.BLOCK -> { vm.getBoundaryPoint(index) }
            MeasureMode.BARRIER -> { vm.getCurrentRingPointLatLngAlt(index) }
            MeasureMode.POLE -> {
                val points = vm.getCircle(index)
                if (points.isNullOrEmpty()) null else averagePoint(points)
            }
            MeasureMode.CALIB -> { vm.pointSelectedLive.value!! }
        }
    }

    /**
     * Takes the plain mean of lat and lon and keeps the first point's height: (10,20,5) and
     * (12,24,9) give (11,22,5). The list must not be empty, or points[0] throws.
     */
    private fun averagePoint(points: List<LatLngAlt>): LatLngAlt {
        var latAvg = 0.0
        var lngAvg = 0.0
        points.forEach {
            latAvg += it.lat
            lngAvg += it.lon
        }

        latAvg /= points.size
        lngAvg /= points.size
        return LatLngAlt(latAvg, lngAvg, points[0].height)
    }

    /**
     * Cycles BLOCK to BARRIER to POLE to CALIB and back to BLOCK. A null mode also goes to BLOCK.
     */
    private fun toggleMode(): MeasureMode {
        return when (vm.modeLive.value) {
            MeasureMode.BLOCK -> MeasureMode.BARRIER
            MeasureMode.BARRIER -> MeasureMode.POLE
            MeasureMode.POLE -> MeasureMode.CALIB
            else -> MeasureMode.BLOCK
        }
    }

    /**
     * Clears pending point labels on both canvas and droneCanvas.
     */
    private fun clearPendingLayer() {
        canvas.clearPoints()
        droneCanvas.clearLabels()
    }

    private fun clearConfigs() {
        if (readOnly) return
        config.setBlock(null)
        config.setBlockAlt(null)
    }

    /**
     * Barrier and post names come before the boundary. The first one found selects its ring or
     * circle and returns. barrier has seven letters and post four, so barrier3 gives 3 and post12
     * gives 12. These numbers come from the drawing counters in updateBarrierLayers and
     * updatePostLayers. Only when neither kind is present does a boundary name switch to BLOCK
     * mode.
     */
    private fun handleMarkers(at: List<String>) {
        for (marker in at) {
            if (marker.startsWith("barrier")) {
                val index = marker.substring(7).toInt()
                vm.selectRing(index)
                return
            }

            if(marker.startsWith("post")) {
                val index = marker.substring(4).toInt()
                vm.selectCircle(index)
                return
            }
        }

        for (marker in at) {
            if (marker == "boundary") {
                vm.modeLive.value = MeasureMode.BLOCK
            }
        }
    }

    /**
     * A calib marker always uses CALIB mode and index 0. Any other marker takes its index from the
     * name and is looked up in the current mode. BARRIER reads from the current ring, and POLE
     * uses the centre of the selected circle whatever the index is. A negative index, or CALIB
     * mode with another marker, gives no point, so no popup opens, although currentName is still
     * updated.
     */
    private fun handleMarkerTapped(marker: String) {

        val currentMode = vm.modeLive.value!!
        val mode = if(marker == "calib") MeasureMode.CALIB else currentMode
        val index = if (marker == "calib") 0 else canvas.parsePointIndex(marker)
        val curvePoint = if (marker == "calib") vm.pointSelectedLive.value!! else if (index < 0) null else {
            when (mode) {
                MeasureMode.BLOCK -> vm.pointsLive.value!![index]
                MeasureMode.BARRIER -> vm.ringsLive.value!![vm.currentIndex][index]
                MeasureMode.POLE -> averagePoint(vm.circlesLive.value!![vm.circleIndex])
                else -> null
            }
        }

        selectMarker(marker)
        curvePoint?.let {
            LatLngPopup(it.lat, it.lon, it.height).apply {
                setConfirmCallback { lat, lng, alt ->
                    applyPointUpdate(mode, index, LatLngAlt(lat, lng, alt))
                }
                // Closing redraws the highlighted label in its normal style.
                setCloseCallback {
                    recordBlockEntry()
                }
                // Remove restores the label, then deletes the point or circle for this mode.
                setRemoveCallback {
                    recordBlockEntry()
                    applyModeAction(mode, index)
                }
            }.show(requireContext())
        }
    }

    /**
     * Bound to new_barrier, which canUndoLive enables.
     */
    private fun finishDraft() {
        vm.selectEmptyRing()
    }

    /**
     * Draws the calibration point as a green C, or removes it when the point is null. In CALIB
     * mode the pending points, the drone labels and the edge lines are also cleared.
     */
    private fun updateCalibLayer(point: LatLng2?) {
        with (canvas) {
            point?.let { drawText("calib", it.lat, it.lon, "C", BoardView.StyleDefaults.semiGreen) }
            if (point == null) {
                removePoint("calib")
            }

            val mode = vm.modeLive.value
            if (mode == MeasureMode.CALIB) {
                clearPoints()
                droneCanvas.clearLabels()
                removePoint("edge")
            }
        }

    }

    /**
     * Every circle is drawn. In POLE mode the selected one is highlighted and its centre becomes
     * the only pending point, and with no selected circle the pending points are emptied. Names
     * from the new count up to postCount are removed: shrinking from five circles to three removes
     * post3 and post4.
     */
    private fun updatePostLayers(circles: List<List<LatLngAlt>>) {
        with(canvas) {
            var show = false
            var index = 0
            circles.forEachIndexed { i, pts ->
                val name = "post$index"
                if (vm.modeLive.value == MeasureMode.POLE) {
                    with (droneCanvas) { clearLabels() }
                    if (i == vm.circleIndex) {
                        show = true
                        drawBarrier(name, pts, true)
                        val avg = listOf(averagePoint(pts))
                        updatePoints(avg)
                    } else {
                        drawBarrier(name, pts, false)
                    }
                } else {
                    drawBarrier(name, pts, false)
                }
                ++index
            }

            if (!show) {
                if (vm.modeLive.value == MeasureMode.POLE) {
                    updatePoints(listOf())
                }
            }

            for (i in index until postCount) {
                removePoint("post$i")
            }

            postCount = index
        }
    }

    /**
     * Empty rings are skipped and get no name, so name numbers count only non-empty rings:
     * [[a,b],[],[c]] draws barrier0 and barrier1. The current ring is highlighted, and in BARRIER
     * mode its points and drone track are shown. An empty current ring in BARRIER mode clears the
     * pending points instead. Names from the new count up to barrierCount are removed.
     */
    private fun updateBarrierLayers(barriers: List<List<LatLng2>>) {
        with(canvas) {
            var index = 0
            for ((i, points) in barriers.withIndex()) {
                if (points.isEmpty()) {
                    if (i == vm.currentIndex) {
                        if (vm.modeLive.value == MeasureMode.BARRIER) {
                            clearPendingLayer()
                        }
                    }
                } else {
                    val name = "barrier$index"
                    if (i != vm.currentIndex) {
                        drawBarrier(name, points, false)
                    } else {
                        drawBarrier(name, points, true)

                        if (vm.modeLive.value == MeasureMode.BARRIER) {
                            updatePoints(points)
                            with (droneCanvas) {
                                setTrack(points, true)
                            }
                        }
                    }
                    ++index
                }
            }

            for (i in index until barrierCount) {
                removePoint("barrier$i")
            }

            barrierCount = index
        }
    }

    /**
     * The boundary is drawn in every mode. Its pending points, edge lines and drone track are
     * shown only in BLOCK mode.
     */
    private fun updateBoundaryLayer(points: List<LatLng2>) {
        with (canvas) {
            drawBlock("boundary", points, false)

            if (vm.modeLive.value == MeasureMode.BLOCK) {
                updatePoints(points)

                drawLinesDefault("edge", points)
                with (droneCanvas) {
                    setTrack(points, true)
                }
            }
        }
    }

    /**
     * Draws the tapped label half red and numbers points from 1, so index 0 shows 1. The name is
     * kept so that recordBlockEntry can restore the label.
     */
    private fun selectMarker(name: String) {
        with (canvas) {
            currentName = name

            if (name == "calib") {
                drawLabel(name, "C", BoardView.StyleDefaults.halfRed, true)
                return
            }

            val index = parsePointIndex(name)
            if (index >= 0) {
                drawLabel(name, (index + 1).toString(), BoardView.StyleDefaults.halfRed, true)
            }
        }
    }

    /**
     * Puts the last selected label back in its normal style: a green C for calib and a blue number
     * otherwise. Names with a negative index are left as they are.
     */
    private fun recordBlockEntry() {
        with (canvas) {
            if (currentName == "calib") {
                drawLabel(currentName, "C", BoardView.StyleDefaults.semiGreen, false)
                return
            }

            val index = parsePointIndex(currentName)
            if (index >= 0) {
                drawLabel(currentName, (index + 1).toString(), BoardView.StyleDefaults.semiBlue, false)
            }
        }
    }
}
