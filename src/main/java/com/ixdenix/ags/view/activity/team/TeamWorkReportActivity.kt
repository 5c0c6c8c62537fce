/*
 * Shows a group's sortie records as a refreshable, paged list filtered by a time range, and opens
 * a sortie's detail screen on tap. The nested view model holds the group id, the start and end
 * times and the selected range index, and fetches each page from AgsNet with them. The range
 * buttons and the custom-date popup write new times into the view model and then reload from the
 * first page. The view model is created in createPagingViewModel, so vm and selectedRange can only
 * be used after that call.
 */
package com.ixdenix.ags.view.activity.team

import app.ui.param.SortieSelectAdapter
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.list.RefreshListActivity
import com.ixdenix.ags.model.Page
import com.ixdenix.ags.model.SortieItem
import com.ixdenix.ags.view.activity.drones.FlyHistoryDetailActivity
import com.ixdenix.ags.view.dialog.TimeLocaleSelectPopup
import app.ags.net.AgsNet
import ui.PopupDefaults
import rtsp.ViewHolderAdapter
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.log.TimeRangeUtil
import app.viewmodel2.PagedListViewModel

class TeamWorkReportActivity : RefreshListActivity<SortieItem, SortieSelectAdapter.SortieViewHolder>(LayoutIds.activityTeamWorkReport) ,
    View.OnClickListener {
    /**
     * Stays -1 when the launching intent has no "extra_group_id", and that value is still passed
     * on to the view model.
     */
    private var groupId: Long = -1L
    /**
     * Kept in the view model so it survives a configuration change together with the range; starts
     * at TODAY to match the view model's default range, so a first tap on Today does not reload.
     */
    private var selectedRange: ReportRange
        get() = ReportRange.values()[vm.selectedRangeIndex]
        set(value) {
            // The stored ordinal is mapped back through values(), so reordering ReportRange
            // changes which range a saved index means.
            vm.selectedRangeIndex = value.ordinal
        }
    override fun createPagingViewModel(): PagedListViewModel<SortieItem> {
        // This is the only place vm is assigned; touching the lateinit vm or selectedRange before
        // this call throws.
        vm = ViewModelProvider(this).get(ViewModel::class.java)
        vm.setGroupId(groupId)
        return vm
    }

    override fun onItemClicked(
        position: Int,
        item: SortieItem
    ) {
        // The extras are given as alternating key and value pairs.
        openActivity(
            FlyHistoryDetailActivity::class.java,
            "extra_drone_id", item.droneId,
            "extra_sortie_id", item.sortieId,
            "extra_sortie_start", item.createTime
        )
    }

    override fun createAdapter(): ViewHolderAdapter<SortieItem, SortieSelectAdapter.SortieViewHolder> {
        return SortieSelectAdapter()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            ViewIds.tvToday -> {
                // A second tap on the range already shown returns here, so the list is not fetched
                // again.
                if (selectedRange == ReportRange.TODAY) {
                    return
                }
                // The start and end times are set before reloadFirstPage, so the first request
                // already uses the new range.
                vm.setStartTime(TimeRangeUtil.todayBoundary(true))
                vm.setEndTime(TimeRangeUtil.todayBoundary(false))
                reloadFirstPage()
                selectedRange = ReportRange.TODAY
            }

            ViewIds.tvLast7Days -> {
                if (selectedRange == ReportRange.LAST7DAY) {
                    return
                }
                vm.setStartTime(TimeRangeUtil.sevenDaysAgo())
                vm.setEndTime(TimeRangeUtil.todayBoundary(false))
                reloadFirstPage()
                selectedRange = ReportRange.LAST7DAY
            }

            ViewIds.tvLast30Days -> {
                if (selectedRange == ReportRange.LAST30DAY) {
                    return
                }
                vm.setStartTime(TimeRangeUtil.thirtyDaysAgo())
                vm.setEndTime(TimeRangeUtil.todayBoundary(false))
                reloadFirstPage()
                selectedRange = ReportRange.LAST30DAY
            }

            // Custom has no early return, so every tap opens the popup again, seeded with the
            // range currently in the view model.
            ViewIds.tvCustom -> {
                // Custom range: pick the dates in a popup anchored to the range bar
                val popup = TimeLocaleSelectPopup(this, 1)
                    .withStartTime(vm.getStartTime())
                    .withEndTime(vm.getEndTime())
                popup.setConfirmListener {
                    vm.setStartTime(popup.startTime)
                    vm.setEndTime(popup.endTime)
                    reloadFirstPage()
                }
                PopupDefaults.PopupBuilder(this)
                    .setAttachView(findCachedView(ViewIds.llTimeRange) as LinearLayout)
                    .applyConfig(popup)
                    .show()
                // The range is recorded as soon as the popup is shown, not on confirm. After
                // dismissing the popup, a tap on Today still reloads.
                selectedRange = ReportRange.COUSTOM
            }
        }
    }

    private lateinit var vm: ViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate, ahead of any base-class setup that may need it.
        groupId = intent.getLongExtra("extra_group_id", -1)
        super.onCreate(savedInstanceState)
        (findCachedView(ViewIds.tvTitle) as TextView).setText(StringIds.teamWorkReport)
        (findCachedView(ViewIds.tvToday) as TextView).setOnClickListener(this)
        (findCachedView(ViewIds.tvLast7Days) as TextView).setOnClickListener(this)
        (findCachedView(ViewIds.tvLast30Days) as TextView).setOnClickListener(this)
        (findCachedView(ViewIds.tvCustom) as TextView).setOnClickListener(this)
    }

    private enum class ReportRange {
        /**
         * Order must match the view model's default index 0, which is TODAY.
         */
        TODAY, LAST7DAY, LAST30DAY, COUSTOM
    }

    private val viewCache = mutableMapOf<Int, View>()

    /**
     * Only found views are cached, so an id with no view is searched again on each call, and
     * casting that null result throws.
     */
    fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    class ViewModel : PagedListViewModel<SortieItem>() {
        /**
         * Stays 0 until setGroupId is called from createPagingViewModel.
         */
        private var groupId: Long = 0L
        private var startTime: Long?
        private var endTime: Long?
        var selectedRangeIndex: Int = 0

        init {
            // Defaults to today's bounds so the first page matches selectedRangeIndex 0.
            startTime = TimeRangeUtil.todayBoundary(true)
            endTime = TimeRangeUtil.todayBoundary(false)
        }

        fun getEndTime(): Long? {
            return endTime
        }

        override suspend fun fetchPage(pageIndex: Int, pageSize: Int):
                Pair<Page<SortieItem>?, String?> {
            val pagePair = AgsNet.getTeamWorkReports(
                groupId, pageIndex, pageSize,
                startTime,
                endTime,
                null
            )
            // A null page means the request failed, and the message is still returned for the
            // caller to show.
            val page = pagePair.first
            val message = pagePair.second
            return if (page != null) {
                // Copies the total and the list into a new Page typed as SortieItem before
                // returning it with the message.
                val page2 = Page<SortieItem>(page.total)
                page2.list = page.list
                (page2 to message)
            } else {
                (null to message)
            }
        }

        fun setGroupId(groupId: Long) {
            this.groupId = groupId
        }

        fun setStartTime(startTime: Long?) {
            this.startTime = startTime
        }

        fun getStartTime(): Long? {
            return startTime
        }

        fun setEndTime(endTime: Long?) {
            this.endTime = endTime
        }

    }
}
