/*
 * Shows one task's details, its blocks and its flight tracks on the map canvas, and offers actions
 * on the task. onCreate reads the task id from the intent, wires every clickable view to onClick
 * and observes the nested ViewModel's LiveData before calling startOnce. The ViewModel's onStart
 * fetches the detail, groups and blocks in separate jobs. Each detail emission then calls
 * requestTracks, whose result showTracks draws in batches. The observers cache workIds, blockIds
 * and groupIds, which onClick later passes on, and onRestart and a successful finish run onStart
 * again to reload everything.
 */
package com.ixdenix.ags.view.activity.task

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import app.ags.net.AgsNet
import app.config2.AppConfig
import app.data.GeoUtils
import app.format.formatFloat
import app.format.isLandscape
import app.format.showToast
import app.format.showToastResId
import app.ids.ArrayRes
import app.ids.LayoutIds
import app.ids.ResourceIds
import app.ids.SessionState
import app.ids.StringIds
import app.ids.ViewIds
import app.log.PathConverter
import app.log.formatAreaValue
import app.log.formatDateYmd
import app.viewmodel.BaseViewModel
import com.ixdenix.ags.model.AddTask
import com.ixdenix.ags.model.Block
import com.ixdenix.ags.model.BlockList
import com.ixdenix.ags.model.Group
import com.ixdenix.ags.model.TaskDetail
import com.ixdenix.ags.model.WorkFlyHistory
import com.ixdenix.ags.view.activity.ToolbarMapBaseActivity
import com.ixdenix.ags.view.dialog.ConfirmDialog
import com.ixdenix.ags.view.dialog.RelatedWorkPopup
import ui.PopupDefaults

class TaskDetailActivity : ToolbarMapBaseActivity(LayoutIds.activity_task_detail), View.OnClickListener {
    private lateinit var app: AppConfig
    private lateinit var vm: ViewModel
    /**
     * Captured from map_container on the first layout toggle and never updated, so it keeps the
     * size the map had in the normal layout.
     */
    private var defaultBounds: Rect? = null
    /**
     * Captured from map_parent on the first layout toggle; FULL mode gives the map this size.
     */
    private var compactBounds: Rect? = null
    /**
     * Stays -1 when the intent has no TASKID extra, and is still handed to the ViewModel and to
     * every child screen.
     */
    private var taskId = -1L
    private var layoutMode: LayoutMode = LayoutMode.NORMAL
    /**
     * Comma-separated ids copied from the latest task detail; countWorkIds counts them.
     */
    private var workIds: String? = ""
    /**
     * Comma-joined ids of the task's blocks, rebuilt on each block list emission and passed to the
     * add-block and copy screens.
     */
    private var blockIds: String? = ""
    /**
     * Cleared and refilled on every groups emission, so it only holds the latest server list.
     */
    private val groupIds = ArrayList<Long>()

    enum class LayoutMode {
        FULL, NORMAL
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Reads the task id; a missing extra leaves the default -1.
        taskId = intent.getLongExtra("TASKID", -1)

        super.onCreate(savedInstanceState)

        app = AppConfig(this)

        // Sets permission-based visibility and the area unit labels before any data arrives; with
        // nulls, bindAreas writes only the labels.
        applyPermissionVisibility()
        bindAreas(null, null)

        findViewById<LinearLayout>(ViewIds.assign_team_layout).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.add_block_layout).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.add_account_layout).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.task_record_layout).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.task_sorties_layout).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.related_work_layout).setOnClickListener(this)
        findViewById<TextView>(ViewIds.edit_task).setOnClickListener(this)
        findViewById<TextView>(ViewIds.copy_task).setOnClickListener(this)
        findViewById<TextView>(ViewIds.finish_task).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.full_screen).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.map_refresh).setOnClickListener(this)

        vm = ViewModelProvider(this).get(ViewModel::class.java)
        // Each emission first resets visibility from permissions, then applies owner rules. That
        // order matters because applyPermissionVisibility hides edit_task again before
        // applyOwnerVisibility decides whether to show it.
        vm.detailLive.observe(this) { task ->
            task?.let {
                applyPermissionVisibility()
                applyOwnerVisibility(task)
                bindAreas(task.estimateArea, task.sprayArea)
                findViewById<TextView>(ViewIds.task_percent).text = "${it.taskPercent}%"
                findViewById<TextView>(ViewIds.block_progress).text = "${it.workBlockCount}/${it.blockCount}"
                findViewById<TextView>(ViewIds.drug_quantity).text = formatFloat(it.drugQuantity, 2)
                findViewById<TextView>(ViewIds.task_num).text = task.taskNum
                findViewById<TextView>(ViewIds.task_name).text = task.taskName
                findViewById<TextView>(ViewIds.task_start_time).text =
                    if (task.startTime == 0L) "" else formatDateYmd(task.startTime)
                findViewById<TextView>(ViewIds.task_region).text = task.regionName
                findViewById<TextView>(ViewIds.task_address).text = task.address
                findViewById<TextView>(ViewIds.task_crops).text =
                    task.cropNames?.joinToString(" ") ?: "--"
                findViewById<TextView>(ViewIds.task_work_types).text =
                    task.workTypeNames?.joinToString(" ") ?: "--"
                findViewById<TextView>(ViewIds.task_user_name).text = task.userName
                findViewById<TextView>(ViewIds.team_count).text = task.groupCount.toString()
                findViewById<TextView>(ViewIds.add_block).text = task.blockCount.toString()
                findViewById<TextView>(ViewIds.monitor_user_count).text = task.monitorUserCount.toString()
                workIds = task.workIds
                // When workIds is null, only work_count is reset and related_work_count keeps
                // whatever text it had.
                if (task.workIds != null) {
                    findViewById<TextView>(ViewIds.related_work_count).text = countWorkIds().toString()
                    findViewById<TextView>(ViewIds.work_count).text = countWorkIds().toString()
                } else {
                    findViewById<TextView>(ViewIds.work_count).text = "0"
                }
                findViewById<TextView>(ViewIds.task_status).text =
                    getString(if (task.isComplete) StringIds.task_status_complete else StringIds.task_status_ongoing)
                findViewById<TextView>(ViewIds.task_sortie_count).text = task.sortieCount.toString()
            }
            // Tracks are requested after every detail emission, including a null one, so each
            // reload also redraws the tracks.
            vm.requestTracks()
        }
        // The ids string is reset first so an empty block list leaves "" rather than the previous
        // ids.
        vm.blockListLive.observe(this) { blockList ->
            blockIds = ""
            blockList.blocks?.takeIf { it.isNotEmpty() }?.let {
                blockIds = ""
                blockIds = it.map(Block::blockId).joinToString(",")
            }
            drawBlocks(blockList.blocks)
        }
        vm.workHistoryLive.observe(this) { showTracks(it) }
        vm.groupsLive.observe(this) { groups ->
            groupIds.clear()
            groups.forEach { group ->
                groupIds.add(group.groupId)
            }
        }
        vm.message.observe(this) { message ->
            message?.let {
                showToast(this, it)
            }
        }
        // The id must be set before startOnce so the first requests use it.
        vm.taskId = taskId
        vm.startOnce()
    }

    /**
     * Reloads detail, groups and blocks whenever the activity comes back from the stopped state.
     */
    override fun onRestart() {
        super.onRestart()
        vm.onStart()
    }

    /**
     * Only redraws what is already on the canvas; no data is fetched again.
     */
    private fun refreshMap() {
        canvas.invalidate()
    }

    /**
     * An error string from the server is shown as a toast. On success, all task data is reloaded,
     * so the finished state reaches the views through detailLive.
     */
    private fun changeTask(task: AddTask) {
        launchJob {
            val error = AgsNet.changeTask(task)
            when {
                error != null -> showToast(this@TaskDetailActivity, error)
                else -> vm.onStart()
            }
        }
    }

    /**
     * app.area indexes the area_units array, so area type 0 labels both fields with the first unit
     * name. The values are written only when non-null, so a null leaves the previous text in
     * place.
     */
    private fun bindAreas(estimateArea: Float?, sprayArea: Float?) {
        val areaType = app.area
        val areaName = resources.getStringArray(ArrayRes.area_units)[areaType]
        findViewById<TextView>(ViewIds.estimate_area_label).text = getString(StringIds.task_estimate_area_label, areaName)
        findViewById<TextView>(ViewIds.spray_area_label).text = getString(StringIds.task_spray_area_label, areaName)
        estimateArea?.let {
            findViewById<TextView>(ViewIds.estimate_area_value).text = formatAreaValue(areaType, it, 1)
        }
        sprayArea?.let {
            findViewById<TextView>(ViewIds.spray_area_value).text = formatAreaValue(areaType, it, 1)
        }
    }

    /**
     * With permission, edit_task starts hidden and only applyOwnerVisibility can show it. Without
     * permission, the bottom panel and both management rows are hidden, and the copy, edit and
     * finish buttons are left as they are.
     */
    private fun applyPermissionVisibility() {
        if (hasOrderPermission()) {
            findViewById<LinearLayout>(ViewIds.assign_team_layout).visibility = View.VISIBLE
            findViewById<LinearLayout>(ViewIds.add_account_layout).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.copy_task).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.edit_task).visibility = View.GONE
            findViewById<TextView>(ViewIds.finish_task).visibility = View.VISIBLE
            findViewById<View>(ViewIds.edit_task_divider).visibility = View.GONE
            findViewById<View>(ViewIds.finish_task_divider).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(ViewIds.assign_team_layout).visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.add_account_layout).visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.bottom_panel).visibility = View.GONE
        }
    }

    /**
     * Only ever hides finish or shows edit, never the reverse, and relies on
     * applyPermissionVisibility having run just before.
     */
    private fun applyOwnerVisibility(task: TaskDetail) {
        if (hasOrderPermission()) {
            if (task.isComplete) {
                findViewById<TextView>(ViewIds.finish_task).visibility = View.GONE
                findViewById<View>(ViewIds.finish_task_divider).visibility = View.GONE
            }
            // Only the creator of the task may edit it
            if (task.userName == SessionState.user?.userName) {
                findViewById<TextView>(ViewIds.edit_task).visibility = View.VISIBLE
                findViewById<View>(ViewIds.edit_task_divider).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Strips spaces and splits on commas, so "12, 15,20" becomes "12,15,20" and counts 3.
     */
    private fun countWorkIds(): Int = listOf(
        workIds.orEmpty().replace(" ", "").split(",")
    )[0].size

    /**
     * Without a logged-in user, this counts as no permission.
     */
    private fun hasOrderPermission(): Boolean {
        return SessionState.user?.hasOrderPermission() ?: false
    }

    /**
     * Clears the canvas and then draws each block under its id as key. Blocks without a boundary
     * are skipped, and a single invalidate at the end shows them all.
     */
    private fun drawBlocks(blocks: List<Block>) {
        canvas.reset()
        blocks.forEach {
            it.boundary?.let { boundary ->
                canvas.drawNestedBlock(it.blockId.toString(), PathConverter.toPointLists(boundary))
            }
        }
        canvas.invalidate()
    }

    /**
     * Runs in a launched job so the network calls stay off the observer.
     */
    private fun showTracks(trackList: List<WorkFlyHistory>) {
        launchJob {
            var leftCount = trackList.size
            var index = 0
            var colorIndex = 0
            // Track briefs are requested in batches of at most 80 ids
            while (leftCount > 0) {
                val batchCount = if (leftCount > 80) 80 else leftCount
                val ids = trackList.subList(index, index + batchCount).map(WorkFlyHistory::id)
                val tracks = AgsNet.getTrackBriefs(ids).first
                tracks?.let {
                    it.forEach { track ->
                        val points = ArrayList<GeoUtils.LatLng2>()
                        track.droneInfos?.forEach {
                            points.add(GeoUtils.LatLng2(it.lat, it.lng))
                        }
                        // colorIndex keeps counting across batches, so keys run "t0", "t1", and so
                        // on without repeating within one call. A track with no drone points draws
                        // an empty list.
                        canvas.drawLinesDefault("t$colorIndex", points)
                        colorIndex++
                    }
                    canvas.invalidate()
                }
                leftCount -= batchCount
                index += batchCount
            }
        }
    }

    /**
     * Every action needs the loaded detail. Until it arrives, even map refresh and the full-screen
     * toggle only show a toast.
     */
    override fun onClick(view: View?) {
        val task = vm.detailLive.value
        if (task == null) {
            showToastResId(this, StringIds.task_detail_unavailable)
            return
        }
        when (view?.id) {
            ViewIds.assign_team_layout -> {
                // TASKSTATUS is 1 for a complete task and 2 for an ongoing one, the same mapping
                // used by the add-block and add-account branches.
                val status = if (task.isComplete) 1 else 2
                openActivity(
                    TaskAssignTeamActivity::class.java,
                    "TASKID", taskId, "TASKSTATUS", status
                )
            }

            ViewIds.related_work_layout -> {
                if (task.isComplete) showToast(this, getString(StringIds.task_off))
                else {
                    // An empty group list is passed as null. The callback reloads the task data
                    // after the popup reports back.
                    val relatedWorkPopup = RelatedWorkPopup(
                        this, taskId, if (groupIds.isEmpty()) null else groupIds
                    ) {
                        vm.onStart()
                    }
                    PopupDefaults.PopupBuilder(this).applyConfig(relatedWorkPopup)
                        .show()
                }
            }

            ViewIds.map_refresh -> {
                refreshMap()
            }

            ViewIds.add_block_layout -> {
                val status = if (task.isComplete) 1 else 2
                openActivity(
                    TaskAddBlockActivity::class.java,
                    "TASKSTATUS", status, "TASKBLOCKIDS", blockIds.orEmpty(), "TASKID", taskId
                )
            }

            ViewIds.add_account_layout -> {
                val status = if (task.isComplete) 1 else 2
                openActivity(
                    TaskAddAcountActivity::class.java,
                    "TASKID", taskId, "TASKSTATUS", status
                )
            }

            ViewIds.task_record_layout -> {
                openActivity(TaskRecordListActivity::class.java, "TASKID", taskId)
            }

            ViewIds.full_screen -> {
                // Toggles between the two modes; updateLayoutMode then applies sizes and the icon.
                layoutMode = if (layoutMode == LayoutMode.FULL) LayoutMode.NORMAL else LayoutMode.FULL
                updateLayoutMode()
            }

            ViewIds.task_sorties_layout -> {
                openActivity(TaskSortiesListActivity::class.java, "TASKID", taskId)
            }

            ViewIds.edit_task -> {
                if (task.isComplete) showToast(this, getString(StringIds.task_off))
                else {
                    // Edit passes the task name but no block data, while copy passes the block
                    // count text and block ids and no name.
                    openActivity(
                        TaskNewActivity::class.java, "TASKID", taskId,
                        "task_start_time", task.startTime, "task_name", task.taskName,
                        "task_geograp", task.regionName, "task_geop_detail", task.address,
                        "estimated_area", formatFloat(task.estimateArea, 1),
                        "task_crop_cropIds", task.cropIds,
                        "task_work_typeIds", task.workTypeIds, "task_region", task.region
                    )
                }
            }

            ViewIds.copy_task -> {
                openActivity(
                    TaskNewActivity::class.java, "TASKID", taskId, "task_start_time", task.startTime,
                    "task_block_num", findViewById<TextView>(ViewIds.add_block).text,
                    "task_geograp", task.regionName, "task_geop_detail", task.address,
                    "estimated_area", formatFloat(task.estimateArea, 1),
                    "task_crop_cropIds", task.cropIds,
                    "task_work_typeIds", task.workTypeIds,
                    "task_region", task.region, "TASKBLOCKIDS", blockIds.orEmpty()
                )
            }

            ViewIds.finish_task -> {
                if (task.isComplete) showToast(this, getString(StringIds.task_off))
                else {
                    // The finish request is sent from the dialog's negative listener, with only
                    // the task id and the last AddTask argument set to true.
                    ConfirmDialog(
                        this, getString(StringIds.text_dialog_finish_task),
                        getString(StringIds.text_dialog_finish_task_message)
                    ).setNegativeListener {
                        changeTask(AddTask(taskId, null, null, null, null, null, null, null, null, true))
                    }.show()
                }
            }
        }
    }

    private fun updateLayoutMode() {
        // The first call happens while still in NORMAL, since the first toggle goes to FULL, so
        // both rectangles record the normal layout.
        if (defaultBounds == null) {
            val testBar = findViewById<View>(ViewIds.map_container)
            defaultBounds = Rect(
                testBar.left, testBar.top,
                testBar.right, testBar.bottom
            )
        }
        if (compactBounds == null) {
            val bodyBar = findViewById<LinearLayout>(ViewIds.map_parent)
            compactBounds = Rect(
                bodyBar.left, bodyBar.top,
                bodyBar.right, bodyBar.bottom
            )
        }
        when (layoutMode) {
            LayoutMode.FULL -> {
                findViewById<LinearLayout>(ViewIds.bottom_panel).visibility = View.GONE
                findViewById<View>(ViewIds.panel_divider).visibility = View.GONE
                // In FULL, the map container takes map_parent's width and height, filling the
                // space freed by the hidden panel.
                compactBounds?.also {
                    findViewById<View>(ViewIds.map_container).layoutParams =
                        LinearLayout.LayoutParams(it.width(), it.height())
                }
            }

            LayoutMode.NORMAL -> {
                // Applies the same permission rule as applyPermissionVisibility, so users without
                // permission never get the bottom panel back.
                findViewById<LinearLayout>(ViewIds.bottom_panel).visibility =
                    if (hasOrderPermission()) View.VISIBLE else View.GONE
                findViewById<View>(ViewIds.panel_divider).visibility = View.VISIBLE
                defaultBounds?.also {
                    val layoutParams = findViewById<View>(ViewIds.map_container)
                    // In landscape, the original width is restored with full height; in portrait,
                    // the original height is restored with full width.
                    layoutParams.layoutParams = if (isLandscape(this)) {
                        LinearLayout.LayoutParams(it.width(), ViewGroup.LayoutParams.MATCH_PARENT)
                    } else {
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, it.height())
                    }
                }
            }
        }
        val resId = when (layoutMode) {
            LayoutMode.FULL -> ResourceIds.full_mode_icon
            LayoutMode.NORMAL -> ResourceIds.normal_mode_icon
        }
        findViewById<ImageView>(ViewIds.full_screen).setImageResource(resId)
    }

    /**
     * Each request runs in its own job. A non-null second element of the result is an error posted
     * to message, otherwise the first element goes to the matching LiveData.
     */
    class ViewModel : BaseViewModel() {
        var taskId: Long = 0L
        val detailLive = MutableLiveData<TaskDetail>()
        val blockListLive = MutableLiveData<BlockList>()
        val workHistoryLive = MutableLiveData<List<WorkFlyHistory>>()
        private val groupListLive = MutableLiveData<List<Group>>()
        /**
         * Returns the same private LiveData object, so the activity observes and the ViewModel
         * posts to one instance.
         */
        val groupsLive: MutableLiveData<List<Group>>
            get() {
                return groupListLive
            }

        /**
         * Tracks are not requested here; they follow each detail emission through the activity's
         * observer.
         */
        override fun onStart() {
            addJob {
                val result = AgsNet.getTaskDetail(taskId)
                when {
                    result.second != null -> message.postValue(result.second)
                    else -> detailLive.postValue(result.first)
                }
            }
            requestTeams()
            requestBlocks()
        }

        private fun requestBlocks() {
            addJob {
                val result = AgsNet.getBlockList(taskId)
                when {
                    result.second != null -> message.postValue(result.second)
                    else -> blockListLive.postValue(result.first)
                }
            }
        }

        private fun requestTeams() {
            addJob {
                val result = AgsNet.getGroupList(taskId)
                when {
                    result.second != null -> message.postValue(result.second)
                    // Groups are posted only when the call returned a result and no error.
                    result.first != null -> groupListLive.postValue(result.first?.groups)
                }
            }
        }

        fun requestTracks() {
            addJob {
                // Uses the fixed arguments 1 and 1000. Errors are ignored, and an empty list is
                // not posted, so the canvas keeps whatever tracks it already shows.
                AgsNet.getWorkFlyHistory(taskId, 1, 1000).first?.run {
                    if (list.isNotEmpty()) workHistoryLive.postValue(list)
                }
            }
        }
    }
}
