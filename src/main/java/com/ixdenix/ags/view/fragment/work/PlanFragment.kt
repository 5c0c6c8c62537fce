/*
 * Runs the route-planning screen: it draws the current block and its barriers on the shared map
 * canvas, lets the user set route parameters, and redraws whatever route the activity-scoped
 * RouteModel produces. Each control writes its value into RouteModel, mirrors it into
 * PlanParamViewModel.planParam and often into ParamStore, then calls vm.replan; redrawing happens
 * only in the LiveData observers registered in setupViews. Canvas shapes are named by a prefix
 * plus a counter, so each redraw overwrites earlier shapes and removes the surplus. Uploading
 * serializes the route and planParam into DroneModel's plan, sends it with AgsNet and opens
 * WorkFragment.
 */
package com.ixdenix.ags.view.fragment.work

import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.ixdenix.ags.model.Plan
import com.ixdenix.ags.view.activity.BaseActivity
import com.ixdenix.ags.view.activity.FlightAutoActivity
import com.ixdenix.ags.view.activity.MapBaseActivity
import com.ixdenix.ags.view.dialog.RadioListDialog
import com.ixdenix.ags.view.dialog.RemoveNaviPopup
import com.ixdenix.ags.view.dialog.SafetyParamDialog
import com.ixdenix.ags.view.dialog.SmartDistanceDialog
import com.ixdenix.ags.view.fragment.MapBaseFragment
import com.ixdenix.ags.view.widget.NumberTuner1
import com.ixdenix.api.widget.CircularSlider
import app.log.PathConverter
import app.log.SortieState
import app.viewmodel2.DroneModel
import app.viewmodel2.PlanParamViewModel
import app.data.GeoUtils.LatLng2
import app.geometry.Segment
import app.map.BoardView
import app.ags.net.AgsNet
import app.ids.ArrayRes
import app.ids.LayoutIds
import app.ids.ResourceIds
import app.ids.StringIds
import app.ids.ViewIds
import app.gps.TrackPoint
import app.config2.ParamStore
import app.format.ContextUtils
import app.guide.RouteModel
import app.log.formatAreaWithUnit
import rtsp.BaseItemAdapter
import rtsp.SeekBarSlider
import rtsp.SliderView

/**
 * Implements the click, map-point and marker callbacks itself; the two canvas listeners are
 * registered in setupViews and unregistered in onDestroyView.
 */
class PlanFragment: MapBaseFragment(LayoutIds.fragment_plan), View.OnClickListener,
    BoardView.PointListener, BoardView.MarkerListener {
    private lateinit var config: ParamStore
    private lateinit var vm: RouteModel
    private lateinit var routeParamModel: PlanParamViewModel
    private lateinit var ridgeTuner: SliderView
    private lateinit var radiusTuner: SliderView
    /**
     * How many polylines named navi0 to navi(n-1) are on the canvas, so the next drawNavigation
     * knows which surplus ids to remove.
     */
    private var naviCount = 0
    /**
     * How many white transit links named conn0 onward are drawn; all of them are removed before
     * each redraw.
     */
    private var connCount = 0
    /**
     * Raw screen coordinates of the last ACTION_DOWN on the panel header, the origin for the swipe
     * and resize gestures.
     */
    private var touchStartX = 0f
    private var touchStartY = 0f
    /**
     * Count of _center_ markers currently drawn, used to trim and clear them.
     */
    private var centerCount = 0
    /**
     * Height of param_panel when a resize drag began; each move is applied relative to it, not
     * cumulatively.
     */
    private var startPanelHeight = 0
    /**
     * Upper bound for the dragged panel, three quarters of the screen height; a 2000 px screen
     * gives 1500 px.
     */
    private var maxPanelHeight = 0
    /**
     * Mirrors the edge list's visibility in landscape so a swipe changes it only once per
     * direction.
     */
    private var isListVisible = true
    private lateinit var adapter: PlanAdapter
    /**
     * Passed to every vm.replan. Any heading change sets it true, and only an edge label click or
     * a map tap sets it back to false, so it stays true after the dial is released.
     */
    private var isDragging = false
    /**
     * False while the heading dial is being turned, true once it is released; drawNavigation uses
     * it to choose between turn markers and start/end labels.
     */
    private var isFromMap = true
    private var selectedResult = -1


    /**
     * Order matters here: the view models must exist before the observers and sliders use vm, and
     * the slider listeners are attached before the stored values are pushed back into the controls
     * near the end.
     */
    override fun setupViews() {
        (activity as BaseActivity).setLightStatusBar(false)
        config = ParamStore(requireContext())
        val ly = canvas
        ly.reset()
        // Landscape swipes the edge list in and out; portrait resizes the parameter panel by
        // dragging its header.
        val touchListener = if (ContextUtils.isLandscape(requireContext())) {
            swipeTouchListener
        } else {
            panelTouchListener
        }
        val panelLayout: ConstraintLayout = requireView().findViewById(ViewIds.panel_header)
        panelLayout.setOnTouchListener(touchListener)
        requireView().findViewById<ImageView>(ViewIds.btn_map).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.btn_upload).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.btn_safe_dist).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.btn_smart_distance).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.btn_route_type).setOnClickListener(this)
        // Upload stays disabled until onPointsChanged receives a route of 1 to 800 points.
        requireView().findViewById<ImageView>(ViewIds.btn_upload).isEnabled = false
        maxPanelHeight = ContextUtils.getScreenHeight(requireContext()) * 3 / 4
        // Both models come from the activity's ViewModelProvider, so they are shared with other
        // fragments of the same activity and outlive this view.
        vm = ViewModelProvider(requireActivity()).get(RouteModel::class.java)
        routeParamModel = ViewModelProvider(requireActivity()).get(PlanParamViewModel::class.java)

        observeLiveData(vm.pixelCount) { showPointCount(it) }
        observeLiveData(vm.workArea) { showWidth(it) }
        observeLiveData(vm.routeResult) { onPointsChanged(it) }
        observeLiveData(vm.naviPoints) { drawEdges(it) }
        observeLiveData(vm.headingLive) { setSliderAngle(it) }
        observeLiveData(vm.routeValid) { onReadyChanged(it) }
        // A null pixel list clears the center markers; any other list redraws them.
        observeLiveData(vm.routePixels) { list ->
            if (list == null) {
                clearCenters()
            } else {
                drawCenters(list)
            }
        }
        // Stores an int from the drone parameters in selectedResult and lets SortieState refresh
        // from the same data; uploadPlan later copies SortieState's rate and percent into a new
        // Plan.
        observeLiveData(DroneModel.droneParams()) {
            selectedResult = it.getInt(42)
            SortieState.updateFromData(it)
        }
        ly.addPointListener(this)
        ly.addMarkerListener(this)
        // The block outline comes from blockEdges; entries of blockList after the first become
        // barrier0, barrier1 and so on, and the view zooms to the block alone.
        ly.drawBlock("block", vm.blockEdges, true)
        vm.blockList.drop(1).forEachIndexed { i, path ->
            ly.drawBarrier("barrier$i", path, false)
        }
        ly.zoomToShapes(listOf("block"))

        ridgeTuner = requireView().findViewById<SliderView>(ViewIds.ridge).apply {
            setRange(1.0f, 30f, 0.1f, 1)
            setValueChangeListener(object : SeekBarSlider.ValueListener {
                override fun onValueChanged(value: Float) {
                    // The equality check skips replanning when the slider reports a value
                    // RouteModel already holds; otherwise the value goes to RouteModel, ParamStore
                    // and planParam before the replan.
                    if (value != vm.lineSpacing) {
                        vm.lineSpacing = value
                        config.setRidge(value)
                        routeParamModel.planParam.curRidge = value
                        vm.replan(isDragging)
                    }
                }
            })
        }
        // The dial reports every change while turning and once more on release; the flag passed on
        // tells onAngleChanged which of the two it is.
        requireView().findViewById<CircularSlider>(ViewIds.angle_slider).apply {
            setStartAngle(0.0)
            setOnSliderChangeListener(object : CircularSlider.OnSliderChangeListener {
                override fun onAngleChanged(angle: Double) {
                    this@PlanFragment.onAngleChanged(false, angle)
                }

                override fun onAngleReleased(angle: Double) {
                    this@PlanFragment.onAngleChanged(true, angle)
                }
            })
        }
        radiusTuner = requireView().findViewById<SliderView>(ViewIds.throw_radius).apply {
            setRange(5f, 50f, 1f, 0)
            setValueChangeListener(object : SeekBarSlider.ValueListener {
                override fun onValueChanged(value: Float) {
                    if (value != vm.turnRadius) {
                        vm.turnRadius = value
                        config.setRadius(value)
                        routeParamModel.planParam.curRadius = value
                        vm.replan(isDragging)
                    }
                }
            })
        }
        // The adapter is fed the same mutable distance list that its rows edit in place.
        adapter = PlanAdapter(requireContext())
        adapter.setItems(edgeSafeDists())
        requireView().findViewById<ListView>(ViewIds.edge_list).adapter = adapter
        // Restores the sliders, dial and list position from RouteModel so a recreated view shows
        // the current plan.
        ridgeTuner.setValue(vm.lineSpacing)
        requireView().findViewById<CircularSlider>(ViewIds.angle_slider).setAngle(Math.toRadians(vm.headingDegrees.toDouble()))
        radiusTuner.setValue(vm.turnRadius)
        requireView().findViewById<ListView>(ViewIds.edge_list).setSelection(vm.startEdge)
        // Shows only the controls that belong to the current route mode.
        updateVisibility()
        DroneModel.pendingResult().value = null
    }

    /**
     * Undoes the listener registrations from setupViews so map callbacks stop reaching this
     * fragment once its view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        canvas.apply {
            removePointListener(this@PlanFragment)
            removeMarkerListener(this@PlanFragment)
        }
    }

    /**
     * plan_info is shared with showWidth, so whichever observer fires last decides its text; a
     * null count hides it.
     */
    private fun showPointCount(count: Int?) {
        if (count == null) {
            requireView().findViewById<TextView>(ViewIds.plan_info).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(ViewIds.plan_info).apply {
                visibility = View.VISIBLE
                text = getString(StringIds.plan_count, count)
            }
        }
    }

    /**
     * A null value still shows the view, with the no-data string in place of the formatted area.
     */
    private fun showWidth(width: Double?) {
        requireView().findViewById<TextView>(ViewIds.plan_info).apply {
            visibility = View.VISIBLE
            val m2 = if (width == null) {
                getString(StringIds.no_data)
            } else {
                requireContext().formatAreaWithUnit(width.toFloat())
            }
            text = getString(StringIds.plan_area, m2)
        }
    }

    /**
     * Routes of more than 800 points are rejected with a toast and leave the previous drawing in
     * place; a null or empty route clears the lines. Upload is enabled only for 1 to 800 points,
     * so 801 points disables it.
     */
    private fun onPointsChanged(points: List<TrackPoint>?) {
        if (points.isNullOrEmpty()) {
            clearNavigation()
        } else if (points.size > 800) {
            showToastResId(StringIds.plan_too_many_points)
        } else {
            drawNavigation(points)
        }
        requireView().findViewById<ImageView>(ViewIds.btn_upload).isEnabled = !points.isNullOrEmpty() &&
                points.size <= 800
    }

    /**
     * Splits the route into alternating red and blue polylines plus white transit links. A
     * polyline is closed at each non-spraying point whose segment is above zero, that point
     * included. A transit link starts at a non-spraying point that follows a spraying one, or at
     * the first point, and collects points through the next spraying point; for spraying flags T,
     * T, F, F, T the link is points 2, 3 and 4.
     */
    private fun drawNavigation(points: List<TrackPoint>) {
        val ly = canvas
        val polyline = mutableListOf<TrackPoint>()
        val connParts = mutableListOf<MutableList<TrackPoint>>()
        // accelerate holds the previous point's spraying flag and is true before the first point,
        // so connParts.last() always exists when a non-spraying run continues.
        var accelerate = true
        var clockwise = true
        var outerCount = 0
        for (p in points) {
            polyline.add(p)
            if (accelerate && !p.spraying) {
                connParts.add(mutableListOf(p))
            } else if (!accelerate) {
                connParts.last().add(p)
            }
            if (p.segment > 0 && !p.spraying) {
                val color = if (clockwise) Color.RED else Color.BLUE
                ly.drawLines("navi${outerCount++}", polyline, color, 6f)
                clockwise = !clockwise
                polyline.clear()
            }
            accelerate = p.spraying
        }
        if (polyline.isNotEmpty()) {
            val color = if (clockwise) Color.RED else Color.BLUE
            ly.drawLines("navi${outerCount++}", polyline, color, 6f)
        }
        // All old transit links are removed before redrawing because their count and shape can
        // change freely.
        repeat(connCount) {
            ly.removePoint("conn$it")
        }
        connCount = connParts.size
        connParts.forEachIndexed { index, part ->
            ly.drawLine(
                "conn$index", part, Color.WHITE, 110, 7f
            )
        }
        // Polylines reuse their ids, so only the surplus is removed: going from 5 to 3 removes
        // navi3 and navi4. When the route grew the count is negative and repeat runs zero times.
        repeat(naviCount - outerCount) {
            ly.removePoint("navi${outerCount + it}")
        }
        naviCount = outerCount
        // When isFromMap is true the tappable turn markers are rebuilt and the start/end labels
        // removed; during a dial drag the points are cleared and only S and E labels mark the
        // ends.
        if (isFromMap) {
            updateMarkers(points)
            ly.removePoint("start")
            ly.removePoint("end")
        } else {
            ly.clearPoints()
            ly.drawText(
                "start", points[0].lat,
                points[0].lon, "S",
                0x7F444444
            )
            ly.drawText(
                "end", points.last().lat,
                points.last().lon, "E",
                0x7F444444
            )
        }
    }

    /**
     * Center markers are left alone here; they follow vm.routePixels separately.
     */
    private fun clearNavigation() {
        val ly = canvas
        repeat(naviCount) {
            ly.removePoint("navi$it")
        }
        naviCount = 0
        repeat(connCount) {
            ly.removePoint("conn$it")
        }
        connCount = 0
        showToastResId(StringIds.plan_empty)
    }

    /**
     * Markers are redrawn under stable ids and any beyond the new count are removed, as in
     * drawNavigation.
     */
    private fun drawCenters(centers: List<LatLng2>) {
        val ly = canvas
        centers.forEachIndexed { index, latLng ->
            ly.drawMarker(
                "_center_$index", latLng.lat, latLng.lon,
                ResourceIds.center_marker, 110
            )
        }
        repeat(centerCount - centers.size) {
            ly.removePoint("_center_${centers.size + it}")
        }
        centerCount = centers.size
    }

    private fun clearCenters() {
        val ly = canvas
        repeat(centerCount) {
            ly.removePoint("_center_$it")
        }
        centerCount = 0
    }

    private fun onReadyChanged(ready: Boolean) {
        if (!ready) {
            showToastResId(StringIds.plan_invalid)
        }
    }

    /**
     * Builds the positions the user can tap to remove route lines and hands them to the canvas as
     * its points. In mode 1 a flag flips at every point with segment above zero and, while it is
     * set, the midpoint between that point and the next is added; in other modes each point with
     * segment above zero is used directly. radiusCount records how many there are for
     * RemoveNaviPopup.
     */
    private fun updateMarkers(points: List<TrackPoint>) {
        val ly = canvas
        val positions = mutableListOf<LatLng2>()
        if (vm.routeMode == 1) {
            var index = 0
            var barrier = false
            points.forEach {
                // index is bumped first, so points[index] is the point after the current one.
                index++
                if (it.segment > 0) barrier = !barrier
                if (barrier) {
                    val next = points[index]
                    positions.add(
                        LatLng2(
                            (it.lat + next.lat) / 2,
                            (it.lon + next.lon) / 2
                        )
                    )
                }
            }
        } else {
            for (pt in points) {
                if (pt.segment > 0)
                    positions.add(pt)
            }
        }
        ly.updatePoints(positions)
        radiusCount = positions.size
    }

    /**
     * Returns the first block edge, not strictly the nearest, lying within 15 dp of pos in screen
     * pixels, or -1. The first vertex is appended to close the polygon, so with 4 vertices edges 0
     * to 3 are checked and edge 3 runs from the last vertex back to the first; edge i-1 spans
     * vertices i-1 and i. blockEdges must not be empty, since first() throws on an empty list.
     */
    private fun findNearestEdge(pos: LatLng2): Int {
        val ly = canvas
        val limit = ContextUtils.dpToPx(requireContext(), 15f)
        val cur = ly.toPixelPoint(pos.lat, pos.lon)
        val points = ArrayList<LatLng2>()
        points.addAll(vm.blockEdges)
        points.add(points.first())
        var last = points.first().let {
            ly.toPixelPoint(it.lat, it.lon)
        }
        for (i in 1..points.lastIndex) {
            val map = points[i].let { ly.toPixelPoint(it.lat, it.lon) }
            if (Segment(last, map).distanceTo(cur) < limit) {
                return i - 1
            }
            last = map
        }
        return -1
    }

    /**
     * A null list leaves the last drawn edge line in place.
     */
    private fun drawEdges(points: List<LatLng2>?) {
        if (points != null) {
            canvas.drawLines(
                "edge", points,
                Color.parseColor("#FEA85B"),  10f
            )
        }
    }

    /**
     * RouteModel holds degrees and the dial takes radians.
     */
    private fun setSliderAngle(angle: Int) {
        requireView().findViewById<CircularSlider>(ViewIds.angle_slider).setAngle(
            Math.toRadians(angle.toDouble())
        )
    }

    /**
     * Multiplies the dial value by 360 and truncates, so 0.25 becomes heading 90. final is true
     * only on release.
     */
    private fun onAngleChanged(final: Boolean, angle: Double) {
        isFromMap = final
        isDragging = true
        val value = (360 * angle).toInt()
        vm.headingDegrees = value
        routeParamModel.planParam.curAngle = value
        vm.replan(isDragging)
    }

    /**
     * A new start edge resets the heading to 0 in both models, moves the selection mark through
     * the adapter, scrolls to the row and replans; reselecting the current edge does nothing.
     */
    private fun setCurrentEdge(edge: Int) {
        if (vm.startEdge != edge) {
            vm.startEdge = edge
            vm.headingDegrees = 0
            routeParamModel.planParam.curAngle = 0
            routeParamModel.planParam.curEdge = edge
            adapter.notifyDataSetChanged()
            requireView().findViewById<ListView>(ViewIds.edge_list).smoothScrollToPosition(edge)
            vm.replan(isDragging)
        }
    }

    /**
     * Number of removable positions last set by updateMarkers, passed to RemoveNaviPopup.
     */
    private var radiusCount = 0

    // The per-edge safe distances: the list the blocks screen handed the route model, edited in
    // place by the edge list and the safety dialog.
    private fun edgeSafeDists() = vm.distances as MutableList<Float>

    /**
     * One row of the edge list; PlanAdapter rebinds a holder to a new index, so index is read when
     * an event arrives rather than captured earlier.
     */
    private inner class EdgeViewHolder(
        view: View
    ): SeekBarSlider.ValueListener, View.OnClickListener {
        private val label: TextView = view.findViewById(ViewIds.edge_name)
        private val tuner: NumberTuner1 = view.findViewById(ViewIds.edge_dist)
        private val select: View = view.findViewById(ViewIds.edge_selected)
        private var index = 0

        fun setIndex(index: Int) {
            this.index = index
        }

        init {
            label.setOnClickListener(this)
            tuner.setRange(0f, 20f, 0.5f, 1)
            tuner.setValueChangeListener(this)
        }

        // Writes the new distance into the shared list at this row's index, copies the whole list
        // into planParam as an array and replans.
        override fun onValueChanged(value: Float) {
            edgeSafeDists()[index] = value
            routeParamModel.planParam.edgeSafeDist =
                edgeSafeDists().toTypedArray()
            vm.replan(isDragging)
        }

        fun labelView(): TextView {
            return label
        }

        fun selectView(): View {
            return select
        }

        fun tunerView(): NumberTuner1 {
            return tuner
        }

        // Tapping the label makes this edge the start edge, with isDragging cleared before the
        // replan.
        override fun onClick(v: View?) {
            isDragging = false
            setCurrentEdge(index)
        }

    }

    // Edge adapter
    private inner class PlanAdapter(
        context: Context
    ): BaseItemAdapter<Float, EdgeViewHolder>(
        context, LayoutIds.item_edge, emptyList()
    ) {
        override fun createHolder(view: View) = EdgeViewHolder(view)

        /**
         * Labels are 1-based, so position 0 shows as edge 1. INVISIBLE rather than GONE keeps the
         * row layout the same whether or not it is selected.
         */
        override fun bindViewHolder(item: Float, pos: Int, holder: EdgeViewHolder) {
            holder.setIndex(pos)
            holder.labelView().text = getString(StringIds.edge_index, pos + 1)
            holder.tunerView().setValue(item)
            holder.selectView().visibility = if (pos != vm.startEdge) {
                View.INVISIBLE
            } else {
                View.VISIBLE
            }
        }
    }

    /**
     * Portrait resize: the new height is the start height minus the vertical finger movement, so
     * dragging up 200 px grows a 600 px panel to 800 px; the result is clamped between the
     * header's measured height and maxPanelHeight.
     */
    private val panelTouchListener = View.OnTouchListener { _, event ->
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                touchStartY = event.rawY
                startPanelHeight = requireView().findViewById<LinearLayout>(
                    ViewIds.param_panel
                ).measuredHeight
            }
            MotionEvent.ACTION_MOVE -> {
                val deltaY = (event.rawY - touchStartY).toInt()
                var newHeight = startPanelHeight - deltaY
                val panelLayout = requireView().findViewById<ConstraintLayout>(ViewIds.panel_header)
                if (newHeight < panelLayout.measuredHeight) {
                    newHeight = panelLayout.measuredHeight
                } else if (newHeight > maxPanelHeight) {
                    newHeight = maxPanelHeight
                }
                val paramLayout = requireView().findViewById<LinearLayout>(ViewIds.param_panel)
                val layoutParams = paramLayout.layoutParams
                layoutParams.height = newHeight
                paramLayout.layoutParams = layoutParams
            }
        }
        // Consuming every event, ACTION_DOWN included, keeps the following MOVE events coming to
        // this listener.
        true
    }

    /**
     * Landscape: a horizontal move of more than 50 px from the touch-down point hides the edge
     * list when leftward and shows it when rightward; isListVisible keeps the visibility from
     * being set again on every move.
     */
    private val swipeTouchListener = View.OnTouchListener { _, event ->
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> touchStartX = event.rawX
            MotionEvent.ACTION_MOVE -> {
                val diff = event.rawX - touchStartX
                if (diff < -50) {
                    if (isListVisible) {
                        isListVisible = false
                        requireView().findViewById<ListView>(ViewIds.edge_list).visibility = View.GONE
                    }
                } else if (diff > 50) {
                    if (!isListVisible) {
                        isListVisible = true
                        requireView().findViewById<ListView>(ViewIds.edge_list).visibility = View.VISIBLE
                    }
                }
            }
        }
        true
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // Only redraws the canvas.
            ViewIds.btn_map -> canvas.invalidate()

            ViewIds.btn_smart_distance -> showRadiusDialog()
            ViewIds.btn_upload -> uploadPlan()
            ViewIds.btn_safe_dist -> showSafeDistDialog()
            ViewIds.btn_route_type -> showRouteTypeDialog()
        }
    }

    /**
     * Show mode selection dialog
     */
    private fun showRouteTypeDialog() {
        // plans maps each dialog index to itself, so planType follows the chosen index; the dialog
        // opens with the current route mode selected.
        val modeArrays = resources.getStringArray(ArrayRes.route_type)
        val plans = listOf(0, 1, 2, 3)
        RadioListDialog(requireContext(), "").apply {
            modeArrays.forEach { addItem(it) }
            this.setSelectedIndex(vm.routeMode).setOnSelectListener { index, _ ->
                vm.routeMode = index
                val planType = plans[index]
                routeParamModel.planParam.planType = vm.toRouteProcessCode(planType)
                updateVisibility()
                vm.replan(isDragging)
            }.show()
        }
    }

    /**
     * Update visibility of relevant items
     */
    private fun updateVisibility() {
        // Mode 2 hides the whole panel. Otherwise mode 0 shows spacing and heading, mode 3 shows
        // the turn radius, mode 1 shows only the edge list, and the list is visible in modes 0, 1
        // and 3.
        if (vm.routeMode == 2) {
            requireView().findViewById<LinearLayout>(ViewIds.param_panel).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(ViewIds.param_panel).visibility = View.VISIBLE
            requireView().findViewById<TextView>(ViewIds.ridge_label).visibility = if (vm.routeMode == 0) {
                View.VISIBLE
            } else {
                View.GONE
            }
            requireView().findViewById<View>(ViewIds.ridge).visibility = if (vm.routeMode == 0) {
                View.VISIBLE
            } else {
                View.GONE
            }
            requireView().findViewById<TextView>(ViewIds.radius_label).visibility = if (vm.routeMode == 3) {
                View.VISIBLE
            } else {
                View.GONE
            }
            requireView().findViewById<CircularSlider>(ViewIds.angle_slider).visibility = if (vm.routeMode == 0) {
                View.VISIBLE
            } else {
                View.GONE
            }
            requireView().findViewById<View>(ViewIds.throw_radius).visibility = if (vm.routeMode == 3) {
                View.VISIBLE
            } else {
                View.GONE
            }
            requireView().findViewById<ListView>(ViewIds.edge_list).visibility = if (vm.routeMode == 0 ||
                vm.routeMode == 1 || vm.routeMode == 3
            ) View.VISIBLE else View.GONE
        }
    }

    /**
     * Show safety distance dialog
     */
    private fun showSafeDistDialog() {
        // Only the barrier distance is handed to the dialog as its current value.
        val oldDist = vm.barrierSafeDist
        SafetyParamDialog(requireContext(), oldDist).setOnValuesChangedListener { edgeDist, barrierDist ->
            edgeSafeDists().fill(config.edgeParam())
            vm.barrierSafeDist = barrierDist
            config.setBarrierSafeDist(barrierDist)
            routeParamModel.planParam.barrierSafeDist = barrierDist
            // Every edge ends up with the single edge distance from the dialog, replacing any
            // per-edge values; the list is then mirrored into planParam, the rows refreshed, and
            // the block set again with its barriers before the replan.
            for (i in 0 until edgeSafeDists().size) {
                edgeSafeDists()[i] = edgeDist
            }
            routeParamModel.planParam.edgeSafeDist = edgeSafeDists().toTypedArray()
            adapter.notifyDataSetChanged()
            vm.setBlock(vm.blockEdges, vm.blockList.drop(1))
            vm.replan(isDragging)
        }.show()
    }

    /**
     * Show smart range dialog
     */
    private fun showRadiusDialog() {
        // The chosen distance is saved in ParamStore and passed to RouteModel; no replan is called
        // here.
        SmartDistanceDialog(requireContext()).setListener {
            config.setSmartDistance(it)
            vm.updateTargetLength(it)
        }.show()
    }

    /**
     * Upload the plan and switch to the work page
     */
    private fun uploadPlan() {
        // The non-null assertion relies on the upload button, which is enabled only while
        // routeResult holds 1 to 800 points.
        val points = mergeCollinear(vm.routeResult.value!!)
        var width = vm.lineSpacing
        val model = vm.toRouteProcessCode(vm.routeMode)
        val mode = vm.toRouteProcess(vm.routeMode)
        // Mode 3 derives the width from the turn radius: distanceScale 2 and radius 10 give width
        // 20, which is also written onto every point.
        if (vm.routeMode == 3) {
            width = (vm.distanceScale * vm.turnRadius).toFloat()
            points.forEach { it.lineWidth = width }
        }
        // Every point gets the process mode for the current route mode and a height of 2.
        points.forEach {
            it.mode = mode
            it.height = 2f
        }
        val config = ParamStore(requireContext())
        val track = PathConverter.toStringArray(points)
        // planParam is brought up to date before Gson turns it into the JSON stored with the plan.
        routeParamModel.planParam.apply {
            curRidge = width
            curEdge = vm.startEdge
            curRadius = vm.turnRadius
            barrierSafeDist = vm.barrierSafeDist
            edgeSafeDist = edgeSafeDists().toTypedArray()
        }
        val param = Gson().toJson(routeParamModel.planParam)
        val jobId: String
        val block: () -> Unit
        // routeOption 2 builds a new Plan and uploads it; any other value updates the current plan
        // in place and sends an update. Both paths hide the progress dialog, push the plan to the
        // drone when one is present, toast the result and open WorkFragment whether or not the
        // request succeeded.
        if (vm.routeOption == 2) {
            val ret = config.flightHeight()
            val virtual = SortieState.ratePerArea
            val wlDose = Math.round(SortieState.secondaryPercent)
            DroneModel.setPlan(
                Plan(model, track, width, 2f, ret, virtual, wlDose,
                    DroneModel.currentBlock().blockId, param)
            )
            DroneModel.currentPlan().localBlockId = DroneModel.currentBlock().localBlockId

            val job = launchJob {
                val id = AgsNet.uploadPlan(DroneModel.currentPlan())
                val result = id.second
                hideProgressDialog()
                DroneModel.drone()?.setPlan(DroneModel.currentPlan(), DroneModel.planState())
                showToastResId(if (result) StringIds.upload_success else StringIds.upload_failed)
                (activity as FlightAutoActivity).showFragment(
                    WorkFragment()
                )
            }
            // jobId holds the progress message; the block given to the progress dialog cancels the
            // network job and hides the dialog.
            jobId = getString(StringIds.plan_uploading)
            block = {
                job.cancel()
                hideProgressDialog()
            }
        } else {
            DroneModel.currentPlan().apply {
                this.track = track
                this.param = param
                this.width = width
                this.localBlockId = DroneModel.currentBlock().localBlockId
            }
            val job = launchJob {
                val id = AgsNet.updatePlan(DroneModel.currentPlan())
                val result = id.second
                hideProgressDialog()
                DroneModel.drone()?.setPlan(DroneModel.currentPlan(), DroneModel.planState())
                showToastResId(if (result) StringIds.upload_success else StringIds.upload_failed)
                (activity as FlightAutoActivity).showFragment(
                    WorkFragment()
                )
            }
            jobId = getString(StringIds.plan_uploading)
            block = {
                job.cancel()
                hideProgressDialog()
            }
        }
        showProgressDialog(jobId, block)
    }

    // Skips a point when the following one lies at the same position
    private fun mergeCollinear(points: List<TrackPoint>): List<TrackPoint> {
        // Two points count as the same when lat and lon each differ by at most 1e-6; the later one
        // is kept and both indexes are consumed, so only pairs merge: three equal points A, A, A
        // give two points.
        val result = ArrayList<TrackPoint>()
        var i = 0
        while (i < points.size) {
            var pt = points[i]
            if (i != points.size - 1) {
                val next = points[i + 1]
                if (!(Math.abs(pt.lat - next.lat) > 1e-06) && !(Math.abs(pt.lon - next.lon) > 1e-06)) {
                    i++
                    pt = next
                }
            }
            i++
            result.add(pt)
        }
        return result
    }

    /**
     * Highlights the tapped marker in half red with its 1-based number while the popup is open and
     * restores semi-blue on dismissal. Route modes 0, 2 and 3 open the popup in mode 0, others in
     * mode 1; on confirm, the route mode at that moment chooses removeLinesInRange for modes 0 and
     * 3 and removeAltLinesInRange otherwise.
     */
    private fun showRemovePopup(markerId: String) {
        // Does nothing while no route exists.
        val points = vm.routeResult.value ?: return
        val layer = canvas
        val index = layer.parsePointIndex(markerId)
        val name = (index + 1).toString()
        val color = BoardView.StyleDefaults.halfRed
        layer.drawLabel(markerId, name, color, true)
        val type = vm.routeMode
        val mode = if (type == 0 || type == 2 || type == 3) 0 else 1
        val popup = RemoveNaviPopup(mode, index, radiusCount)
        popup.onConfirm { lineIndex, newType ->
            val curType = vm.routeMode
            if (curType != 0 && curType != 3) {
                vm.removeAltLinesInRange(points, lineIndex, newType)
            } else {
                vm.removeLinesInRange(points, lineIndex, newType)
            }
        }
        popup.onDismiss {
            layer.drawLabel(markerId, name, BoardView.StyleDefaults.semiBlue, false)
        }
        popup.show(requireContext())
    }

    /**
     * Marker taps open the removal popup only in route mode 0.
     */
    override fun onMarker(markerId: String) {
        if (vm.routeMode == 0) {
            showRemovePopup(markerId)
        }
    }

    /**
     * Leaving the screen restores the activity's first layout and clears the plan on the drone,
     * when one is present.
     */
    override fun onPause() {
        super.onPause()
        (activity as MapBaseActivity).showLayoutOne()
        DroneModel.drone()?.clearPlan()
    }

    /**
     * A map tap within 15 dp of a block edge selects that edge as the start edge; anywhere else
     * the point goes to sortNaviPointByMode.
     */
    override fun onPointAdded(pt: LatLng2) {
        isDragging = false
        val edge = findNearestEdge(pt)
        if (edge >= 0) {
            setCurrentEdge(edge)
        } else {
            vm.sortNaviPointByMode(pt)
        }
    }
}
