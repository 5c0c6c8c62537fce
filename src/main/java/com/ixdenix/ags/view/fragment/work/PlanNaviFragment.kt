/*
 * Lets the user edit a list of navigation track points on a map before a work flight, then writes
 * them back into the shared work plan. When the view is set up, the points are parsed from
 * DroneModel.workPlan.track into the fragment-scoped NaviPointEditState, drawn on the canvas, and
 * the fragment registers for marker taps. Tapping a marker opens a popup for that one point. Two
 * dialogs change every point at once: a wayline-type picker, and a dialog for height, pump and
 * height type. All edits change the same TrackPoint objects in vm.naviPoints, and finishing
 * serializes them into the work plan and shows WorkFragment.
 */
package com.ixdenix.ags.view.fragment.work

import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import app.config2.ParamStore
import app.data.LogFile
import app.gps.TrackPoint
import app.guide.RouteModel
import app.ids.ArrayRes
import app.ids.LayoutIds
import app.ids.ViewIds
import app.log.PathConverter
import app.log.SortieState
import app.map.BoardView
import com.google.gson.Gson
import com.ixdenix.ags.model.Plan
import com.ixdenix.ags.view.activity.BaseActivity
import com.ixdenix.ags.view.activity.FlightAutoActivity
import com.ixdenix.ags.view.activity.MapBaseActivity
import com.ixdenix.ags.view.dialog.EditNaviPointPopup
import com.ixdenix.ags.view.dialog.ParamSettingDialog
import com.ixdenix.ags.view.dialog.RadioListDialog
import com.ixdenix.ags.view.fragment.MapBaseFragment
import app.viewmodel2.DroneModel
import app.viewmodel2.NaviPointEditState
import app.viewmodel2.PlanParamViewModel

class PlanNaviFragment : MapBaseFragment(LayoutIds.y0), View.OnClickListener,
    BoardView.MarkerListener {
    /**
     * Assigned only in setupViews, so any click or marker callback that reaches vm before then
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var vm: NaviPointEditState

    /**
     * Shown in the point popup in place of a height of 0.
     */
    private val defaultDistance = 5f
    /**
     * Default pump time, used both when the popup meets a pumpTime of 0 and when a non-1 wayline
     * type turns spraying on.
     */
    private val defaultSize = 5

    override fun setupViews() {
        (activity as BaseActivity).setLightStatusBar(false)
        canvas.reset()
        canvas.addMarkerListener(this)
        requireView().findViewById<ImageView>(ViewIds.H5).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.L4).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.g8).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.f2).setOnClickListener(this)

        // The view model is scoped to this fragment, and points are loaded from the plan only when
        // its list is empty, so a recreated view keeps earlier edits instead of reparsing the
        // track.
        vm = ViewModelProvider(this).get(NaviPointEditState::class.java)
        if (vm.naviPoints.isEmpty()) {
            vm.naviPoints.clear()
            vm.naviPoints.addAll(
                PathConverter.parseSegments(
                    DroneModel.workPlan.track
                )
            )
        }
        renderPoints(vm.naviPoints)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removing the listener stops the canvas from calling onMarker, which would open popups
        // for a view that no longer exists.
        canvas.removeMarkerListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            ViewIds.L4 -> {
                canvas.invalidate()
            }
            ViewIds.H5 -> {
                finishPlanning()
            }
            ViewIds.f2 -> {
                showParamsDialog()
            }
            ViewIds.g8 -> {
                // 切换模式
                showWaylineTypePicker()
            }

        }
    }
    // 显示航线类型选择器
    private fun showWaylineTypePicker() {
        // Items are added in array order, so the selected index is stored directly as
        // vm.waylineType.
        val titles = resources.getStringArray(ArrayRes.c)
        RadioListDialog(requireContext(), "").apply {
            for (title in titles) this.addItem(title)
        }.setSelectedIndex(vm.waylineType)
            .setOnSelectListener { index, _ ->
                vm.waylineType = index
                applyWaylineType()
            }.show()
    }
    private fun showParamsDialog() {
        ParamSettingDialog(
            requireContext(), vm.naviPump,
            vm.pointHeight,
            vm.pumpTurn,
            vm.pumpTime,
            vm.heightType
        ).setListener { height, ppkCandidate, rtkCandidate, pointHeight, pointMode ->
                val s = Gson()
                // The listener's arguments are stored by position: the first into pointHeight, the
                // second into pumpTurn, the third into pumpTime, the fourth into naviPump and the
                // fifth into heightType.
                vm.pointHeight = height;
                vm.pumpTurn = ppkCandidate;
                vm.pumpTime = rtkCandidate;
                vm.naviPump = pointHeight;
                vm.heightType = pointMode
                Log.v("shero", "pointType: ${(vm.heightType)}")
                LogFile.write("change all param height type: ${(vm.heightType)}")
                for (a in vm.naviPoints) {
                    // For example, ppkCandidate 1 with rtkCandidate 8 gives spraying true and
                    // pumpTime 8. ppkCandidate 0 gives spraying false and pumpTime 0.
                    a.spraying = ppkCandidate == 1;
                    a.pumpTime = if (a.spraying) rtkCandidate else 0;
                    a.heightType = pointMode;
                    if (pointHeight == 1) {
                        a.lineMission = 4;
                    } else {
                        a.lineMission = 1;
                    }
                    // Height is assigned to the height and elevation of every point, so
                    // confirming the dialog again with the same value changes nothing.
                    a.height = height.toFloat();
                    a.elevation = height.toFloat()
                }
                Log.v("shero", "vm.workTrack: ${(s.toJson(vm.naviPoints))}")
                LogFile.write("change all param:${(s.toJson(vm.naviPoints))}")
            }.show()
    }

    private fun showEditPointDialog(marker: String) {
        // The marker string is mapped back to a list index. The label is 1-based, so index 0 is
        // tagged "1", and it is drawn halfRed while the popup is open.
        val index = canvas.parsePointIndex(marker)
        // point is the object stored in the list, so the writes in the popup callback change
        // vm.naviPoints directly.
        val point = vm.naviPoints[index];
        val tag = ((index + 1).toString())
        canvas.drawLabel(marker, tag, BoardView.StyleDefaults.halfRed, true)

        val st = if (point.spraying) 1 else 0;
        val ele = if (point.lineMission == 4) 1 else 0;
        // When heightType is 1 the popup edits elevation, otherwise height; a height of 0 is shown as
        // defaultDistance (5).
        val offset = if (point.heightType == 1) point.elevation else if (point.height == 0f) defaultDistance else point.height;
        // A pumpTime of 0 means no value, so the popup shows defaultSize instead.
        val ppk = if (point.pumpTime == 0) defaultSize else point.pumpTime;
        val type = point.heightType;
        vm.naviPoint = EditNaviPointPopup.NaviTree(ele, offset, st, ppk, type)
        // 显示弹出菜单
        EditNaviPointPopup(requireContext(), vm.naviPoint!!).apply {
            setOnNaviChanged {
                vm.naviPoint = it
                it?.let {
                    it.let {
                        if (it.pumpSwitch == 1) {
                            point.lineMission = 4;
                        } else {
                            point.lineMission = 1;
                        }
                        point.spraying = it.pumpTurn == 1;
                        // pumpTime is kept only while the point is spraying and is zeroed otherwise,
                        // matching the dialog and wayline-type rules.
                        point.pumpTime = if (point.spraying) it.pumpTime else 0;
                        point.heightType = it.heightType
                        // The popup's height (the shown value plus the offset) is the new
                        // value of elevation when heightType is 1, otherwise of height.
                        if (point.heightType == 1) point.elevation = it.height else point.height = it.height
                        // Only height has a floor: a height below 2 is raised to 2.
                        // Elevation has no floor.
                        if (point.height < 2f) point.height = 2f;
                    }
                }
                LogFile.write("change point param:$point")
            }
            // Restores the label's normal semiBlue style once the popup closes.
            setOnDismiss {
                canvas.drawLabel(marker, tag, BoardView.StyleDefaults.semiBlue, false)
            }
        }.showPopup(requireContext())
    }

    private fun finishPlanning() {
        // Every point gets mode 2 before serialization, whichever route option is active.
        vm.naviPoints.forEach {
            it.mode = 2
        }
        val viewModel1 = ViewModelProvider(requireActivity())[(RouteModel::class.java)]
        val viewModel2 = ViewModelProvider(requireActivity())[(PlanParamViewModel::class.java)]
        val configParam = ParamStore(requireContext())
        // Only routeOption 2 builds a new Plan from ParamStore and SortieState values, with
        // planType 2 and the spray percentage rounded. Any other option keeps the existing
        // workPlan and changes only its block id and track below.
        if (viewModel1.routeOption == 2) {
            val speed = configParam.width
            val opSpeed = configParam.height
            val altitude = configParam.altitude
            val pipe_mode = SortieState.ratePerArea
            val sprayMode = SortieState.secondaryPercent
            viewModel2.planParam.planType = (2)
            DroneModel.workPlan =Plan(
                2,
                PathConverter.toStringArray(vm.naviPoints),
                altitude, speed, opSpeed, pipe_mode, Math.round(sprayMode), DroneModel.workBlock.blockId, Gson().toJson(
                    viewModel2.planParam))
        }
        DroneModel.workPlan.localBlockId = (DroneModel.workBlock.localBlockId)
        // This is set in both branches, so the stored track always reflects the edited points.
        DroneModel.workPlan.track = (PathConverter.toStringArray(vm.naviPoints))

        (activity as FlightAutoActivity).showFragment(WorkFragment());
    }

    // 根据航线类型重置所有航点参数
    private fun applyWaylineType() {
        // naviPump and pumpTurn are set to match the point flags so the params dialog opens
        // with consistent values.
        if (vm.waylineType == 1) {
            vm.naviPump = 1
            vm.pumpTurn = 0
            for (point in vm.naviPoints) {
                point.mode = 2
                point.spraying = false
                point.pumpTime = 0
                point.lineMission = 4
            }
        } else {
            vm.naviPump = 0
            vm.pumpTurn = 1
            for (point in vm.naviPoints) {
                point.mode = 2
                point.spraying = true
                point.pumpTime = defaultSize
                point.lineMission = 1
            }
        }
    }

    override fun onMarker(marker: String) {
        // Every marker tap opens the edit popup for the point that the marker string resolves to.
        showEditPointDialog(marker)
    }

    private fun renderPoints(points: MutableList<TrackPoint>) {
        // The red polyline is registered under the key "free_navi", so later calls with this key
        // are expected to act on the same line.
        canvas.drawLine("free_navi", points, Color.RED)
        canvas.updatePoints(points)
        // The drone canvas gets the same list object, not a copy.
        droneCanvas.setTrack(points, false)
    }

    override fun onPause() {
        super.onPause()
        (activity as MapBaseActivity).hideLayout()
    }
}
