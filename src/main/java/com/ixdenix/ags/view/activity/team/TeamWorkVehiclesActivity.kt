/*
 * Shows a team's sorties in a refreshable paged list, with filters for time range and member and a
 * set of summary figures. The activity reads the group id and member list from its intent, then
 * hands the group id to WorkVehiclesViewModel when the paging view model is created. Clicking the
 * time or member filter opens a popup anchored under the filter bar. Confirming writes the new
 * values into the view model and calls onStart, which rebuilds the member filter, restarts paging
 * and requests the statistics separately. The statistics arrive through statisticsData and fill
 * the area, sortie count and flight time views.
 */
package com.ixdenix.ags.view.activity.team

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import rtsp.ViewHolderAdapter
import com.ixdenix.ags.model.FlyHistoryStatic
import com.ixdenix.ags.model.Page
import com.ixdenix.ags.model.SortieItem
import com.ixdenix.ags.view.activity.drones.FlyHistoryDetailActivity
import com.ixdenix.ags.view.dialog.TimeLocaleSelectPopup
import com.ixdenix.ags.view.dialog.WorkReportMemberSelectPopup
import com.lxj.xpopup.impl.PartShadowPopupView
import app.format.formatFloat
import app.ids.LayoutIds
import app.ids.ViewIds
import app.list.RefreshListActivity
import app.ags.net.AgsNet
import app.ui.param.SortieSelectAdapter
import ui.PopupDefaults
import app.log.TimeRangeUtil
import app.log.setAreaTypeText
import app.log.setAreaValueText
import app.viewmodel2.PagedListViewModel

/**
 * 团队作业架次列表: 可按时间范围和成员筛选, 并显示统计数据
 */
class TeamWorkVehiclesActivity : RefreshListActivity<SortieItem, SortieSelectAdapter.SortieViewHolder>(LayoutIds.activity_team_work_vehicles), View.OnClickListener {

    /**
     * Defaults to -1 when the intent carries no group id, and is copied into the view model in
     * createPagingViewModel.
     */
    private var groupId: Long = -1
    /**
     * Each Triple is passed unchanged to the member popup; this is null when the extra is missing
     * or not an ArrayList, and in that case the popup gets an empty list.
     */
    private var groupMembers: ArrayList<Triple<String, String, Long>>? = null
    private lateinit var vm: WorkVehiclesViewModel


    /**
     * Also stores the view model in vm, which onClick and the statistics observer in onCreate
     * depend on, so this must run before either of them; groupId must already be set at this
     * point.
     */
    public override fun createPagingViewModel(): PagedListViewModel<SortieItem> {
        vm = ViewModelProvider(this)[WorkVehiclesViewModel::class.java]
        vm.groupId = groupId
        return vm
    }

    private var viewCache = mutableMapOf<Int, View?>() // 视图缓存

    /**
     * getOrPut stores a null result but treats a stored null as absent, so an id with no matching
     * view is looked up again on every call.
     */
    private fun getViewById(id: Int): View? = viewCache.getOrPut(id) { findViewById(id) }

    override fun onItemClicked(position: Int, item: SortieItem) {
        openActivity(
            FlyHistoryDetailActivity::class.java,
            "extra_drone_id", item.droneId,
            "extra_sortie_id", item.sortieId,
            "extra_sortie_start", item.createTime
        )
    }

    // ============================================================
    // 列表适配器
    // ============================================================

    override fun createAdapter(): ViewHolderAdapter<SortieItem, SortieSelectAdapter.SortieViewHolder> = SortieSelectAdapter()

    // ============================================================
    // 点击事件: 时间选择 / 成员选择
    // ============================================================

    override fun onClick(v: View?) {
        // Any id other than the two filter views returns before a popup is built or shown.
        val popup: PartShadowPopupView = when (v?.id) {
            ViewIds.time_select -> TimeLocaleSelectPopup(this, 1)
                .withStartTime(vm.startTime)
                .withEndTime(vm.endTime)
                .apply {
                    // Inside apply, startTime and endTime refer to the popup's own values, which
                    // are copied over the view model's before the reload.
                    setConfirmListener {
                        vm.startTime = startTime
                        vm.endTime = endTime
                        vm.onStart()
                    }
                }
            // -1 stands for "no member" both going into and coming out of the popup; it is mapped
            // back to null so that onStart leaves selectedIds null.
            ViewIds.member_select -> WorkReportMemberSelectPopup(
                this,
                groupMembers ?: arrayListOf(),
                vm.selectedMemberId ?: -1L
            ) { selectedId ->
                vm.selectedMemberId = if (selectedId == -1L) null else selectedId
                    vm.onStart()
            }
            else -> return
        }

        // Both popups open attached to the filter bar.
        val anchor = getViewById(ViewIds.filter_layout) as LinearLayout
        PopupDefaults.PopupBuilder(this).setAttachView(anchor).applyConfig(popup).show()
    }

    // ============================================================
    // 初始化
    // ============================================================

    override fun onCreate(savedInstanceState: Bundle?) {
        // Intent extras are read before super.onCreate so that groupId is already set whenever the
        // paging view model is created.
        groupId = intent.getLongExtra("extra_group_id", -1)
        @Suppress("UNCHECKED_CAST")
        groupMembers = intent.getSerializableExtra("extra_group_members")
                as? ArrayList<Triple<String, String, Long>>
        super.onCreate(savedInstanceState)

        (getViewById(ViewIds.time_select) as TextView).setOnClickListener(this)
        (getViewById(ViewIds.member_select) as TextView).setOnClickListener(this)
        (getViewById(ViewIds.work_area_title) as TextView).setAreaTypeText()

        // A null value is skipped, so the views keep their last figures; flight time is shown with
        // one decimal place.
        vm.statisticsData.observe(this) { data ->
            data ?: return@observe
            setAreaValueText(data.sprayRange, getViewById(ViewIds.work_area) as TextView)
            (getViewById(ViewIds.sortie_count) as TextView).text = data.sortieCount.toString()
            (getViewById(ViewIds.flight_time) as TextView).text = formatFloat(data.flightTime, 1)
        }
    }

    // ============================================================
    // 内部 ViewModel: 团队作业架次
    // ============================================================

    class WorkVehiclesViewModel : PagedListViewModel<SortieItem>() {
        /**
         * Only a single member can be chosen; null means no member filter.
         */
        var selectedMemberId: Long? = null
        /**
         * Derived from selectedMemberId in onStart, so 42 becomes [42] and null stays null; both
         * network calls read this field, not selectedMemberId.
         */
        private var selectedIds: Array<Long>? = null
        var endTime: Long? = null
        var groupId: Long = 0L
        var startTime: Long? = null
        val statisticsData = MutableLiveData<FlyHistoryStatic?>()

        init {
            // 默认起始时间: 近 5 年
            startTime = TimeRangeUtil.startOfDay(System.currentTimeMillis() - 157680000000L)
            endTime = TimeRangeUtil.todayBoundary(false)
        }

        override fun onStart() {
            // Rebuilt before super.onStart so that page fetches from this point on use the current
            // member choice.
            selectedIds = selectedMemberId?.let { arrayOf(it) }
            super.onStart()
            // The statistics request runs as its own job beside paging; on error the message is
            // posted and statisticsData is left unchanged.
            addJob {
                val (staticResult, error) = AgsNet.getFlyHistoryStatic(
                    groupId, startTime, endTime, selectedIds
                )
                if (error != null) {
                    message.postValue(error)
                } else {
                    // 总计统计: 团队总面积/架次/时长
                    statisticsData.postValue(staticResult)
                }
            }
        }

        /**
         * Converts the network's paged result into a Page holding its total and list; when no page
         * comes back, only the error is passed on.
         */
        override suspend fun fetchPage(pageNo: Int, pageSize: Int) = AgsNet.getTeamWorkReports(
            groupId, pageNo, pageSize,
            startTime, endTime, selectedIds
        ).let { (paged, error) ->
            if (paged == null) Pair(null, error)
            else Pair(Page<SortieItem>(paged.total).also { it.list = paged.list }, error)
        }
    }
}
