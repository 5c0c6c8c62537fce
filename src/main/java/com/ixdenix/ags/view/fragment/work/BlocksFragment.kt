/*
 * Lists the work blocks near the current position in a draggable bottom sheet and on the map
 * canvas, and lets the user pick one and go on to route planning or resume earlier work. GPS fixes
 * from DroneModel.imuInfo and canvas state updates call moveMapTo, which asks blockVm to load
 * blocks near a coordinate. The blockPlans observer then resets the canvas and calls
 * refreshBlockList to sort, list and draw the results. A list tap or a map tap goes through
 * selectBlocks, which stores selectedIds; the adapter reads those ids to paint selected rows. The
 * start button works only with one selection and leads through a choice dialog to
 * openPlanFragment, openNaviFragment, loadLastPlan or loadLastWork, which fill DroneModel's work
 * fields and the activity-scoped routeVm before showing the next fragment.
 */
package com.ixdenix.ags.view.fragment.work

import rtsp.BaseItemAdapter
import android.content.Context
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.ixdenix.ags.model.Block
import com.ixdenix.ags.model.BlockPlan
import com.ixdenix.ags.model.Plan
import com.ixdenix.ags.model.PlanParam
import com.ixdenix.ags.view.activity.BaseActivity
import com.ixdenix.ags.view.activity.FlightAutoActivity
import com.ixdenix.ags.view.activity.MapBaseActivity
import com.ixdenix.ags.view.dialog.RadioListDialog
import com.ixdenix.ags.view.fragment.MapBaseFragment
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import app.data.GeoUtils.LatLngAlt
import app.data.GeoUtils.LatLng2
import app.data.LogFile
import app.config2.ParamStore
import app.gps.TrackPoint
import app.guide.RouteModel
import app.ids.LayoutIds
import app.ids.LayoutResourceIds
import app.ids.ResourceIds
import app.ids.StringIds
import app.ids.ViewIds
import kotlinx.coroutines.launch
import app.log.PathConverter
import app.log.getEstimateText
import app.log.logDebug
import app.map.BoardView
import app.ags.net.AgsNet
import app.protocol.BkInfo
import app.format.ContextUtils
import app.viewmodel2.BlocksModel
import app.viewmodel2.DroneModel
import app.viewmodel2.NaviViewModel
import app.viewmodel2.PlanParamViewModel

// 作业列表 Fragment
class BlocksFragment : MapBaseFragment(LayoutIds.fragment_blocks), OnRefreshListener,
    View.OnTouchListener, View.OnClickListener, AdapterView.OnItemClickListener,
    BoardView.PointListener {
    // 作业地块适配器
    private lateinit var blockAdapter: BlockAdapter

    // 列表区域最大高度
    private var maxSheetHeight = 0

    // 地块视图模型
    private lateinit var blockVm: BlocksModel

    // 已选中地块 ID 列表
    private var selectedIds: List<String> = emptyList()

    // 地图中心定位点
    private var currentPoint: LatLng2? = null
    /**
     * Last fix whose gpsState is at least 2; the locate button prefers it over currentPoint.
     */
    private var lastPoint: LatLng2? = null
    private var pendingPoint: LatLng2? = null

    // 地图是否已居中
    private var mapCentered = false

    // 触摸起始垂直坐标
    private var touchStartY = 0f

    // 触摸起始布局高度
    private var touchStartHeight = 0

    // 飞行路线视图模型
    private lateinit var routeVm: RouteModel

    // 路线参数视图模型
    private lateinit var routeParamVm: PlanParamViewModel

    // 已绘制的障碍物 ID 列表
    private var barrierIds: ArrayList<String> = arrayListOf()

    // 飞行轨迹视图模型
    private lateinit var trackVm: NaviViewModel

    // 更新当前定位点
    private fun setCurrentPoint(point: LatLng2) {
        // Set from canvas.stateLiveData; the search action reloads only once this is non-null.
        currentPoint = point
        // Blocks are loaded around the map point only while blockVm has no anchor; once it has
        // one, further map moves do not reload.
        if (blockVm.anchor == null) {
            moveMapTo(point.lat, point.lon)
        }
    }

    // 显示障碍物区域
    private fun showBarriers(blocks: List<BlockPlan>) {
        // Clears the barriers of the previous selection, so only those of the blocks passed in
        // stay drawn.
        for (id in barrierIds) {
            canvas.removePoint(id)
        }
        barrierIds.clear()
        for (block in blocks) {
            val boundary = PathConverter.toPointLists(block.boundary)
            val size = boundary.size
            // Index 0 of the boundary lists is the outer outline, drawn by refreshBlockList, so
            // barriers start at 1. For example, three lists give ids "barrier1"+uid and
            // "barrier2"+uid; the uniqueId suffix keeps the barriers of different blocks apart.
            for (i in 1 until size) {
                val id = "barrier" + i + block.uniqueId()
                canvas.drawBarrier(id, boundary[i], false)
                barrierIds.add(id)
            }
        }
    }

    // 刷新地块列表和地图标记
    private fun refreshBlockList(blocks: List<BlockPlan>) {
        // Only the adapter gets the sorted copy; the map drawing below walks the original list.
        val sorted = blocks.sortedWith { o1, o2 ->
            WorkIdComparator.invoke(o1, o2)
        }
        blockAdapter.setItems(sorted)
        // The items are replaced, so the old selection is dropped and start is disabled until a
        // new single selection.
        selectedIds = emptyList()
        requireView().findViewById<ImageView>(ViewIds.start_work).isEnabled = false
        for (block in blocks) {
            val boundary = PathConverter.toPointLists(block.boundary)
            // A block with no boundary lists still appears in the list but has no shape on the
            // map.
            if (boundary.isNotEmpty()) {
                val id = block.uniqueId()
                // Shapes are keyed by uniqueId, the same key selectBlocks highlights and zooms to.
                // Area blocks are drawn as polygons and all other types as highlighted lines.
                if (block.blockType == Block.TYPE_BLOCK) {
                    canvas.drawBlock(id, boundary[0], true)
                } else {
                    canvas.drawLinesHighlighted(id, boundary[0])
                }
            }
        }
        blockAdapter.notifyDataSetChanged()
    }

    // 解析作业备注中的 BK 信息并更新路线
    private fun refreshRouteInfo() {
        // The BK data is used only when the comment splits into exactly two parts and the first
        // ends with "BK". For example, "XBK:data" passes, while a comment with a second colon
        // gives three parts and is ignored. handleReturn below runs in both cases.
        val parts = DroneModel.workComment.split(":")
        if (parts.size == 2 && parts[0].endsWith("BK")) {
            val info = BkInfo.parse(parts[1])
            routeVm.selectedIndex = info.kind + 1
            routeVm.lastNaviPoint = LatLngAlt(info.latitude, info.longitude, info.altitude.toDouble())
        }
        DroneModel.activeDroneSession?.handleReturn()
    }

    // 添加非区域类型的地块（通过地图选点）
    private fun addNonZoneBlocks(labels: List<String>) {
        // Labels come from the shapes under a tapped point; those starting with "zone" are
        // dropped. If none remain, the current selection is left as it is.
        val filtered = ArrayList<String>()
        for (label in labels) {
            if (!label.startsWith("zone")) {
                filtered.add(label)
            }
        }
        if (filtered.isNotEmpty()) {
            selectBlocks(filtered, Block.TYPE_BLOCK)
        }
    }

    // 创建新计划并进入路径规划
    private fun openPlanFragment(block: BlockPlan) {
        // Starts a fresh area plan. The comment is cleared so no BK data carries over.
        // setupRouteFromPlan resets routeVm from stored defaults before replan builds the route.
        // DroneModel.workPlan is not assigned here.
        LogFile.write("(new plan block) blockId:${block.blockId}/${block.localBlockId} planId:${block.planId}/${block.localPlanId}")
        DroneModel.workBlock = block
        DroneModel.workCalib = PathConverter.toVertexTriples(block.calibPoints)
        DroneModel.workComment = ""
        setupRouteFromPlan(block)
        routeVm.replan()
        DroneModel.activeDroneSession?.handleReturn()
        (activity as FlightAutoActivity).showFragment(PlanFragment())
    }

    // 创建新飞行轨迹计划
    private fun openNaviFragment(block: BlockPlan) {
        // Unlike an area block, a track gets its plan built locally from its boundary, and
        // routeVm.routeResult is filled straight from that plan's track while
        // DroneModel.routeResult is cleared.
        LogFile.write("(new plan track) blockId:${block.blockId}/${block.localBlockId} planId:${block.planId}/${block.localPlanId}")
        DroneModel.workBlock = block
        DroneModel.workCalib = PathConverter.toVertexTriples(block.calibPoints)
        DroneModel.workPlan = buildPlan(block)
        DroneModel.workComment = ""
        routeVm.routeResult.value = PathConverter.parseSegments(DroneModel.workPlan.track)
        DroneModel.routeResult.value = null
        DroneModel.activeDroneSession?.handleReturn()
        (activity as FlightAutoActivity).showFragment(PlanNaviFragment())
    }

    // 根据地块类型执行作业动作
    private fun promptTrackWork(block: BlockPlan, workId: Long, status: Int, comment: String) {
        Log.v("jdoe", "track additional: $comment")
        // Both plan ids being zero means the block has no saved plan, so no dialog is shown and a
        // new track plan opens at once.
        if (block.planId == 0L && block.localPlanId == 0L) {
            openNaviFragment(block)
        } else {
            // 进度为 100 或 -1 时只提供“上次计划”和“新计划”两项
            val dialog = if (status == 100 || status == -1) {
                // With two items the dialog index is one below the routeOption value: index 0
                // gives option 1 (last plan) and index 1 gives option 2 (new plan).
                RadioListDialog(requireContext(), "")
                    .addItem(getString(StringIds.block_last_plan))
                    .addItem(getString(StringIds.block_new_plan))
                    .also { dialog ->
                        dialog.setOnSelectListener { which, _ ->
                            when (which) {
                                0 -> {
                                    this.routeVm.routeOption = 1
                                    loadLastPlan(block)
                                }
                                1 -> {
                                    this.routeVm.routeOption = 2
                                    openNaviFragment(block)
                                }
                            }
                        }
                    }
            } else {
                // With three items the dialog index equals routeOption: 0 resumes the last work
                // with the block's comment, 1 loads the last plan, 2 starts a new one.
                RadioListDialog(requireContext(), "")
                    .addItem(getString(StringIds.block_last_work))
                    .addItem(getString(StringIds.block_last_plan))
                    .addItem(getString(StringIds.block_new_plan))
                    .also { dialog ->
                        dialog.setOnSelectListener { which, _ ->
                            when (which) {
                                0 -> {
                                    this.routeVm.routeOption = 0
                                    loadLastWork(block, comment)
                                }
                                1 -> {
                                    this.routeVm.routeOption = 1
                                    loadLastPlan(block)
                                }
                                2 -> {
                                    this.routeVm.routeOption = 2
                                    openNaviFragment(block)
                                }
                            }
                        }
                    }
            }
            // Nothing happens until the user picks an item; dismissing the dialog leaves
            // routeOption at the 2 set by startSelectedBlock.
            dialog.show()
        }
    }

    // 开始选中的地块作业
    private fun startSelectedBlock() {
        // The start button is enabled only for a single selection, and this guard repeats that
        // rule for any other caller.
        if (selectedIds.size != 1) return
        // The selected id is expected to be in the adapter; refreshBlockList clears selectedIds
        // whenever the items are replaced.
        val block = blockAdapter.findByUniqueId(selectedIds[0])!!
        logDebug("select blockId:${block.blockId}/${block.blockName} planId:${block.planId}/${block.localPlanId} percent:${block.workPercent} additional:${block.additional}")
        // Defaults to the new-plan option; it stays 2 when the block has no saved plan and no
        // dialog appears.
        routeVm.routeOption = 2
        DroneModel.activeDroneSession?.resetMission()
        // Block types other than these two are ignored.
        when (block.blockType) {
            Block.TYPE_BLOCK -> promptPlanChoice(block, block.workId, block.workPercent, block.additional ?: "")
            Block.TYPE_TRACK -> promptTrackWork(block, block.workId, block.workPercent, block.additional ?: "")
        }
    }

    // 根据地块类型执行作业动作
    private fun promptPlanChoice(block: BlockPlan, workId: Long, status: Int, comment: String) {
        // Same branching as promptTrackWork, but a new plan goes through openPlanFragment. Status
        // 100 or -1 leaves out the resume-work item.
        if (block.planId == 0L && block.localPlanId == 0L) {
            openPlanFragment(block)
        } else {
            // 进度为 100 或 -1 时只提供“上次计划”和“新计划”两项
            val dialog = if (status == 100 || status == -1) {
                RadioListDialog(requireContext(), "")
                    .addItem(getString(StringIds.block_last_plan))
                    .addItem(getString(StringIds.block_new_plan))
                    .also { dialog ->
                        dialog.setOnSelectListener { which, _ ->
                            when (which) {
                                0 -> {
                                    this.routeVm.routeOption = 1
                                    loadLastPlan(block)
                                }
                                1 -> {
                                    this.routeVm.routeOption = 2
                                    openPlanFragment(block)
                                }
                            }
                        }
                    }
            } else {
                RadioListDialog(requireContext(), "")
                    .addItem(getString(StringIds.block_last_work))
                    .addItem(getString(StringIds.block_last_plan))
                    .addItem(getString(StringIds.block_new_plan))
                    .also { dialog ->
                        dialog.setOnSelectListener { which, _ ->
                            when (which) {
                                0 -> {
                                    loadLastWork(block, comment)
                                    this.routeVm.routeOption = 0
                                }
                                1 -> {
                                    loadLastPlan(block)
                                    this.routeVm.routeOption = 1
                                }
                                2 -> {
                                    openPlanFragment(block)
                                    this.routeVm.routeOption = 2
                                }
                            }
                        }
                    }
            }
            dialog.show()
        }
    }

    // 选中地块并在地图上高亮
    private fun selectBlocks(labels: List<String>, type: Int) {
        // Removes the highlight from the previous selection before the new labels are highlighted.
        for (id in selectedIds) {
            canvas.setHighlighted(id, false)
        }
        val selected = ArrayList<BlockPlan>()
        for (label in labels) {
            // Every label is highlighted, but only labels found in the adapter get their barriers
            // drawn.
            canvas.setHighlighted(label, true)
            val block = blockAdapter.findByUniqueId(label)
            if (block != null) selected.add(block)
        }
        // The adapter paints rows from selectedIds through containsBlock, so it is invalidated
        // right after this changes.
        selectedIds = labels
        showBarriers(selected)
        blockAdapter.notifyDataSetInvalidated()
        val listView = requireView().findViewById<ListView>(ViewIds.block_list)
        // Scrolls to the first selected row in the adapter's order.
        listView.smoothScrollToPosition(blockAdapter.indexOfSelected())
        canvas.zoomToShapes(labels)
        requireView().findViewById<ImageView>(ViewIds.start_work).isEnabled =
            selectedIds.size == 1
    }

    // 从参数字符串中提取并应用路线规划参数
    private fun applyPlanParam(plan: Plan) {
        // Without a param string nothing here changes, and routeVm keeps the defaults set by
        // setupRouteFromPlan.
        if (plan.param == null) return
        val param = PlanParam.fromString(plan.param!!) ?: return
        // Route modes of 100 or more are reduced by 100 before lookup. For example, 103 and 3 both
        // give 3.
        val analyzedRouteMode = if (plan.routeMode >= 100) {
            plan.routeMode - 100
        } else {
            plan.routeMode
        }
        // The looked-up value goes into both routeVm.routeMode and planType, so the two view
        // models agree.
        val targetLength = routeVm.fromRouteProcess(analyzedRouteMode)
        routeVm.startEdge = param.curEdge
        // Line spacing comes from plan.width, while the param string's curRidge goes only to
        // routeParamVm.
        routeVm.lineSpacing = plan.width
        routeVm.headingDegrees = param.curAngle
        routeVm.turnRadius = param.curRadius
        routeVm.routeMode = targetLength
        routeVm.distances = param.edgeSafeDist.toList()
        routeVm.barrierSafeDist = param.barrierSafeDist
        // route param info
        routeParamVm.planParam.barrierSafeDist = param.barrierSafeDist
        routeParamVm.planParam.curEdge = param.curEdge
        routeParamVm.planParam.curAngle = param.curAngle
        routeParamVm.planParam.curRidge = param.curRidge
        routeParamVm.planParam.curRadius = param.curRadius
        routeParamVm.planParam.edgeSafeDist = param.edgeSafeDist
        routeParamVm.planParam.planType = targetLength
    }

    // 从地块数据中初始化路线状态
    private fun setupRouteFromPlan(block: BlockPlan) {
        // Defaults come from ParamStore; applyPlanParam may overwrite them afterwards with a saved
        // plan's values.
        val config = ParamStore(requireContext())
        routeVm.resetState()
        // The first vertex list is the outer boundary and the rest are barriers, which is why
        // setBlock gets blockList.drop(1).
        val blockList = PathConverter.toVertexLists(block.boundary, block.altitude)
        if (blockList.isNotEmpty()) {
            routeVm.updateBlockList(blockList)
        }
        // Needs at least one boundary entry; the altitude argument is null when the block has no
        // altitude.
        routeVm.blockEdges = PathConverter.toVertexPairs(block.boundary[0], block.altitude?.get(0))
        routeVm.lineSpacing = config.lineSpacing
        routeVm.turnRadius = config.turnRadius
        // One safe distance per edge, all equal to the stored default. For example, a 4-edge
        // boundary gives four copies of edgeSafeDist.
        routeVm.distances = ArrayList<Float>(routeVm.blockEdges.size).apply {
            for (j in 0 until routeVm.blockEdges.size) {
                add(config.edgeSafeDist)
            }
        }
        routeVm.barrierSafeDist = config.barrierSafeDist
        routeVm.targetLength = config.targetLength
        routeVm.routeMode = 0
        routeVm.setBlock(routeVm.blockEdges, blockList.drop(1))
        routeParamVm.planParam.curRidge = routeVm.lineSpacing
        routeParamVm.planParam.curRadius = routeVm.turnRadius
        routeParamVm.planParam.edgeSafeDist = routeVm.distances.toTypedArray()
        routeParamVm.planParam.barrierSafeDist = routeVm.barrierSafeDist
        // curAngle copies routeVm's heading as it is after resetState, since no stored heading is
        // applied here.
        routeParamVm.planParam.curAngle = routeVm.headingDegrees
        routeParamVm.planParam.planType = 0
        // These clears are posted and take effect asynchronously, while DroneModel.routeResult
        // below is cleared at once.
        routeVm.naviPoints.postValue(null)
        routeVm.routePixels.postValue(null)
        routeVm.pixelCount.postValue(null)
        DroneModel.routeResult.value = null
    }

    // 检查指定 ID 的地块是否已被选中
    private fun containsBlock(id: String): Boolean {
        return selectedIds.firstOrNull { it == id } != null
    }

    // 加载指定坐标附近的地块
    private fun moveMapTo(lat: Double, lng: Double) {
        // Does not move the map; it logs the coordinate and asks blockVm to load blocks near it,
        // and the results arrive through blockPlans.
        LogFile.write("nearbyBlock: $lat, $lng")
        blockVm.loadBlocks(lat, lng)
    }

    // 加载上次保存的计划并进入对应界面
    private fun loadLastPlan(block: BlockPlan, comment: String = "") {
        // Runs in the fragment's lifecycle scope, so the network fetch is tied to this fragment's
        // lifecycle.
        lifecycleScope.launch {
            val plan = AgsNet.getPlan(block.planId, block.localPlanId)
            logDebug("(load last plan) blockId:${block.blockId}/${block.localBlockId} planId:${block.planId}/${block.localPlanId} plan.track:${plan?.track}")
            // On a failed fetch DroneModel is left untouched and only a toast is shown.
            if (plan == null) {
                showToastResId(StringIds.load_plan_failed)
                return@launch
            }
            // DroneModel is filled first because refreshRouteInfo reads workComment.
            // setupRouteFromPlan runs before applyPlanParam so the saved parameters overwrite the
            // defaults.
            DroneModel.workBlock = block
            DroneModel.workPlan = plan
            DroneModel.workCalib = PathConverter.toVertexTriples(block.calibPoints)
            DroneModel.workComment = comment
            refreshRouteInfo()
            setupRouteFromPlan(block)
            applyPlanParam(plan)
            val segments = PathConverter.parseSegments(plan.track)
            lateinit var fragment: MapBaseFragment
            when (block.blockType) {
                Block.TYPE_BLOCK -> {
                    // An area plan saved without parameters opens straight in WorkFragment; one
                    // with parameters reopens in PlanFragment for editing.
                    fragment = if (plan.param == null) {
                        WorkFragment()
                    } else {
                        PlanFragment()
                    }
                    if (segments.isNotEmpty()) {
                        routeVm.selectedPoint = segments[0]
                    }
                    // Replans with the restored parameters, passing true only when the heading is
                    // not zero.
                    routeVm.replan(routeVm.headingDegrees != 0)
                }
                Block.TYPE_TRACK -> {
                    fragment = PlanNaviFragment()
                }
            }
            (activity as FlightAutoActivity).showFragment(fragment)
        }
    }

    // 加载上次作业的航线并进入作业界面
    private fun loadLastWork(block: BlockPlan, comment: String) {
        // Resuming needs both the saved plan and the block's sortie track; if either is missing a
        // toast is shown and nothing is loaded.
        lifecycleScope.launch {
            val plan = AgsNet.getPlan(block.planId, block.localPlanId)
            logDebug("(load last work) blockId:${block.blockId}/${block.localBlockId} planId:${block.planId}/${block.localPlanId} plan.track:${plan?.track}")
            if (plan == null) {
                showToastResId(StringIds.load_plan_failed)
                return@launch
            }
            val work = AgsNet.getSortieTrack(block.blockId, block.localBlockId)
            if (work != null) {
                DroneModel.workBlock = block
                DroneModel.workPlan = plan
                DroneModel.workCalib = PathConverter.toVertexTriples(block.calibPoints)
                DroneModel.workComment = comment
                refreshRouteInfo()
                setupRouteFromPlan(block)
                applyPlanParam(plan)
                val routeArr = work.route
                // The sortie's recorded route wins; the plan track is used when the route is null
                // or empty.
                val segments = if (routeArr.isNullOrEmpty()) {
                    PathConverter.parseSegments(plan.track)
                } else {
                    PathConverter.parseSegments(routeArr.toTypedArray())
                }
                lateinit var fragment: WorkFragment
                when (block.blockType) {
                    Block.TYPE_BLOCK -> {
                        fragment = WorkFragment()
                        // Area blocks rebuild navigation points from the segments, while tracks
                        // post the segments directly as routeResult. Both open WorkFragment.
                        routeVm.makeNaviPts(segments) {}
                    }
                    Block.TYPE_TRACK -> {
                        fragment = WorkFragment()
                        DroneModel.activeDroneSession?.handleReturn()
                        if (segments.isNotEmpty()) {
                            routeVm.selectedPoint = segments[0]
                        }
                        routeVm.routeResult.postValue(segments)
                    }
                }
                (activity as FlightAutoActivity).showFragment(fragment)
            } else {
                showToastResId(StringIds.load_plan_failed)
            }
        }
    }

    // 处理首次定位，居中地图并加载附近地块
    private fun onFirstLocation(lat: Double, lng: Double) {
        // mapCentered limits this to once per fragment instance. trackVm.isDirty is
        // activity-scoped, so the camera jumps to zoom 15 only once across the activity's
        // fragments, while the block load still runs each time.
        if (!mapCentered) {
            if (!trackVm.isDirty) {
                canvas.setCenterZoom(lat, lng, 15f)
                trackVm.isDirty = true
            }
            mapCentered = true
            moveMapTo(lat, lng)
        }
    }

    // 从当前边界构建一个新的飞行轨迹计划
    private fun buildPlan(block: BlockPlan): Plan {
        // Turns the outer boundary into a track plan, one TrackPoint per vertex, with j as the
        // vertex index into altitude[0].
        val points = ArrayList<TrackPoint>()
        var j = 0
        val boundaryPoints = PathConverter.toPoints(block.boundary[0])
        for (point in boundaryPoints) {
            val waypoint = TrackPoint(point.lat, point.lon, true, 1)
            waypoint.mode = 3
            val altitude = block.altitude
            // A non-zero altitude entry for vertex j sets both height and elevation. A zero entry
            // keeps the TrackPoint defaults. altitude[0] is indexed by vertex, so it needs at
            // least as many entries as the boundary.
            if (altitude != null && altitude.isNotEmpty()) {
                val v = altitude[0][j].toFloat()
                if (v != 0f) {
                    waypoint.height = v
                    waypoint.elevation = v
                }
            }
            points.add(waypoint)
            j++
        }
        val config = ParamStore(requireContext())
        // The first float falls back to 4.0f when DroneModel.paramData has no value. Height,
        // speed, width and mode come from the stored track settings, and the block id ties the
        // plan to its block.
        val plan = Plan(3, PathConverter.toStringArray(points), (DroneModel.paramData.value?.getFloat(23) ?: 4.0f), config.trackHeight,
            config.trackSpeed, config.trackWidth, config.trackMode, block.blockId, null)
        // The constructor takes only the server block id, so the local id is set afterwards.
        plan.localBlockId = block.localBlockId
        return plan
    }

    /**
     * Initializes every lateinit field before any observer can fire. The sheet's maximum height is
     * three quarters of the screen; for example, a 2400 px screen gives 1800 px.
     */
    override fun setupViews() {
        (activity as BaseActivity).setLightStatusBar(false)
        requireView().findViewById<View>(ViewIds.sheet_header).setOnTouchListener(this)
        // 地块列表
        blockAdapter = BlockAdapter(requireContext())
        // 列表区域最大高度
        maxSheetHeight = ContextUtils.getScreenHeight(requireContext()) * 3 / 4
        // 地块视图模型
        blockVm = ViewModelProvider(this)[BlocksModel::class.java]
        // The route, parameter and track view models are activity-scoped and shared with the
        // fragments opened from here, while blockVm belongs to this fragment only.
        routeVm = ViewModelProvider(requireActivity())[RouteModel::class.java]
        routeParamVm = ViewModelProvider(requireActivity())[PlanParamViewModel::class.java]
        trackVm = ViewModelProvider(requireActivity())[NaviViewModel::class.java]
        // 下拉刷新
        val refreshLayout = requireView().findViewById<SmartRefreshLayout>(ViewIds.refresh_layout)
        refreshLayout.setRefreshHeader(ClassicsHeader(activity))
        refreshLayout.setOnRefreshListener(this)
        // Only pull-to-refresh is used; there is no paging.
        refreshLayout.setEnableLoadMore(false)
        // 地块列表
        val listView = requireView().findViewById<ListView>(ViewIds.block_list)
        listView.adapter = blockAdapter
        listView.onItemClickListener = this
        // 定位按钮
        requireView().findViewById<ImageView>(ViewIds.locate).setOnClickListener(this)
        // 开始作业按钮
        requireView().findViewById<ImageView>(ViewIds.start_work).apply {
            setOnClickListener(this@BlocksFragment)
            isEnabled = false
        }
        // Registered here and removed in onDestroyView so the canvas stops calling back into a
        // destroyed view.
        canvas.addPointListener(this)
        observeLiveData(canvas.stateLiveData) { point ->
            point?.let { setCurrentPoint(it) }
        }
        // pendingPoint is updated on every IMU report, even without a usable fix.
        observeLiveData(DroneModel.imuInfo) { info ->
            pendingPoint = LatLng2(info.latitude, info.longitude)
            // The first report with gpsState above 1 centers the map and loads nearby blocks.
            if (info.gpsState > 1) {
                onFirstLocation(info.latitude, info.longitude)
            }
            // Below 2 the fix is not used; from 2 up each fix updates lastPoint and reloads blocks
            // while blockVm has no anchor.
            if (info.gpsState < 2) return@observeLiveData
            lastPoint = LatLng2(info.latitude, info.longitude)
            if (blockVm.anchor == null) {
                moveMapTo(info.latitude, info.longitude)
            }
        }
        // A null value is ignored; an empty list still clears the map and shows the empty hint.
        observeLiveData(blockVm.blockPlans) { blocks ->
            if (blocks != null) {
                // 刷新地图块
                canvas.reset()
                // The canvas is fully reset before redrawing, so shapes from the previous result
                // do not stay on the map.
                droneCanvas.clearLabels()
                LogFile.write("nearbyBlock: found ${blocks.size}")
                refreshBlockList(blocks)
                // 关闭下拉刷新
                requireView().findViewById<SmartRefreshLayout>(ViewIds.refresh_layout).finishRefresh()
                requireView().findViewById<ImageView>(ViewIds.start_work).isEnabled = false
                requireView().findViewById<TextView>(ViewIds.empty_hint).visibility =
                    if (blocks.isEmpty()) View.VISIBLE else View.GONE
            }
        }
        // Returning true consumes every editor action, but only the search action applies the
        // query.
        requireView().findViewById<EditText>(ViewIds.search_input).setOnEditorActionListener { _, i, _ ->
            if (i == EditorInfo.IME_ACTION_SEARCH) {
                val edit = requireView().findViewById<EditText>(ViewIds.search_input)
                // The query is stored every time, but reload runs only once the canvas has
                // reported a point.
                blockVm.setQuery(edit.text.toString())
                if (currentPoint != null) {
                    blockVm.reload()
                }
                val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Hides the soft keyboard after a search.
                if (imm.isActive) {
                    imm.hideSoftInputFromWindow(edit.applicationWindowToken, 0)
                }
            }
            true
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Balances the addPointListener call in setupViews.
        canvas.removePointListener(this)
    }

    override fun onRefresh(refresh: RefreshLayout) {
        requireView().findViewById<TextView>(ViewIds.empty_hint).visibility = View.GONE
        // With no known canvas point the spinner stops at once; otherwise it stays until the
        // blockPlans observer finishes it.
        val point = canvas.lastPoint
        if (point != null) {
            // 加载附近地块
            moveMapTo(point.lat, point.lon)
        } else {
            refresh.finishRefresh()
        }
    }

    /**
     * A map tap selects the blocks whose shapes lie under the point, except zone shapes.
     */
    override fun onPointAdded(point: LatLng2) {
        val labels = canvas.getPointLabels(point)
        addNonZoneBlocks(labels)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            ViewIds.locate -> {
                // The GPS fix wins; the canvas point is the fallback, and with neither the tap
                // does nothing.
                val location = lastPoint ?: currentPoint
                if (location != null) {
                    canvas.setCenterZoom(location.lat, location.lon, 15f)
                }
            }
            ViewIds.start_work -> startSelectedBlock()
        }
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, i: Int, l: Long) {
        // A row tap always replaces the selection with that single block, which enables the start
        // button.
        val selected = blockAdapter.getItem(i) as BlockPlan
        selectBlocks(listOf(selected.uniqueId()), selected.blockType)
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                // 点击一开始，保存点击的 Y 坐标和当前的高度
                touchStartY = event.rawY
                // Taken at touch-down so each move computes height from the start of the gesture,
                // not from the previous move.
                touchStartHeight = requireView().findViewById<LinearLayout>(ViewIds.block_sheet).measuredHeight
            }
            MotionEvent.ACTION_MOVE -> {
                // 移动时，获取手指移动的距离，得到最新 Y 坐标，然后用起始高度减去 Y 坐标的变化量，就是要设置的高度
                var top = touchStartHeight - (event.rawY - touchStartY).toInt()
                // For example, a start height of 600 with the finger moved from 1000 to 800 gives
                // 600-(800-1000)=800, which is then clamped between the header height and
                // maxSheetHeight.
                if (top < requireView().findViewById<View>(ViewIds.sheet_header).measuredHeight) {
                    // 最小高度为顶部拖动栏的高度
                    top = requireView().findViewById<View>(ViewIds.sheet_header).measuredHeight
                } else if (top > maxSheetHeight) {
                    // 最大高度为列表区域最大高度
                    top = maxSheetHeight
                }
                // 设置要显示的高度
                val params = requireView().findViewById<LinearLayout>(ViewIds.block_sheet).layoutParams
                params.height = top
                requireView().findViewById<LinearLayout>(ViewIds.block_sheet).layoutParams = params
            }
        }
        // 这里一定要返回 true，必须消费触摸事件，不要传给里面的子控件
        return true
    }

    override fun onPause() {
        super.onPause()
        (activity as MapBaseActivity).hideLayout()
    }

    /**
     * 列表Adapter
     */
    private inner class BlockAdapter(context: Context) :
        BaseItemAdapter<BlockPlan, BlockViewHolder>(context, LayoutIds.item_block, emptyList()) {
        /**
         * Inner class, so rows can read the fragment's selectedIds through containsBlock.
         */
        override fun createHolder(view: View): BlockViewHolder {
            return BlockViewHolder(view)
        }

        /**
         * Index of the first selected row in the sorted item order, or -1 when none is selected.
         */
        fun indexOfSelected(): Int {
            for ((index, blockPlan) in getItems().withIndex()) {
                if (containsBlock(blockPlan.uniqueId())) return index
            }
            return -1
        }

        /**
         * Linear search by uniqueId; returns null when a map label has no matching block.
         */
        fun findByUniqueId(id: String): BlockPlan? {
            for (plan in getItems()) {
                if (plan.uniqueId() == id) return plan
            }
            return null
        }

        override fun bindViewHolder(data: BlockPlan, i: Int, vh: BlockViewHolder) {
            vh.titleView.text = data.blockName
            // Shows farmer name and phone separated by "/", with the nana string for each value
            // that is null.
            vh.farmerView.text = "${data.farmerName ?: getString(StringIds.nana)}/${data.farmerPhone ?: getString(StringIds.nana)}"
            vh.areaView.text = this@BlocksFragment.context!!.getEstimateText(data.area)
            vh.iconView.setImageResource(
                if (data.blockType == Block.TYPE_TRACK) ResourceIds.ic_track
                else ResourceIds.ic_block
            )
            // Rows without a plan show no status. Percent 100 or -1 counts as finished, the same
            // test that limits the dialogs to two items.
            if (data.localPlanId == 0L && data.planId == 0L) {
                vh.statusView.visibility = View.GONE
            } else {
                vh.statusView.visibility = View.VISIBLE
                if (data.workPercent == 100 || data.workPercent == -1) {
                    vh.statusView.text = getString(StringIds.work_finished)
                    vh.statusView.setBackgroundResource(ResourceIds.bg_status_done)
                } else {
                    vh.statusView.text = getString(StringIds.work_in_progress)
                    vh.statusView.setBackgroundResource(ResourceIds.bg_status_working)
                }
            }
            val selected = containsBlock(data.uniqueId())
            // Selection is shown only through the row background, so the list must be redrawn
            // after selectedIds changes.
            vh.rootView.setBackgroundResource(
                if (selected) LayoutResourceIds.block_selected
                else android.R.color.transparent
            )
        }
    }

    /**
     * 列表Adapter Holder
     */
    class BlockViewHolder(val rootView: View) {
        val titleView: TextView = rootView.findViewById(ViewIds.block_name)
        val farmerView: TextView = rootView.findViewById(ViewIds.farmer_info)
        val areaView: TextView = rootView.findViewById(ViewIds.block_area)
        val statusView: TextView = rootView.findViewById(ViewIds.work_status)
        val iconView: ImageView = rootView.findViewById(ViewIds.block_icon)
    }
}
