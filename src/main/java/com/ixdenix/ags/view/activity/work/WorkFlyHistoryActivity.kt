/*
 * Shows the sorties recorded for one work item, with a summary of total sprayed area, flying time
 * and dosage above the list. The activity reads the work id from its intent and hands it to
 * FlyHistoryViewModel. RefreshListActivity then drives paging through fetchPage. Each fetched page
 * also adds to the view model's running totals, which onDataLoaded formats into the summary views.
 * Tapping a sortie opens its detail screen.
 */
package com.ixdenix.ags.view.activity.work

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.format.DateUtils
import app.ags.net.AgsNet
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.list.RefreshListActivity
import app.log.formatDuration
import app.log.setAreaTypeText
import app.log.setAreaValueText
import app.ui.param.SortieSelectAdapter
import app.viewmodel2.PagedListViewModel
import com.ixdenix.ags.model.Page
import com.ixdenix.ags.model.SortieItem
import com.ixdenix.ags.model.WorkFlyHistory
import com.ixdenix.ags.view.activity.drones.FlyHistoryDetailActivity
import rtsp.ViewHolderAdapter

class WorkFlyHistoryActivity : RefreshListActivity<SortieItem, SortieSelectAdapter.SortieViewHolder>(LayoutIds.activity_work_fly_history) {
    private lateinit var viewModel: FlyHistoryViewModel
    private var workId: Long = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate so createPagingViewModel, which copies it into the view
        // model, sees the real id even if the base class calls it during onCreate; -1 when the
        // extra is missing.
        workId = intent.getLongExtra("workId", -1)
        super.onCreate(savedInstanceState)
        // The layout holds both a drone and a work summary; only the work one is shown here.
        findViewById<View>(ViewIds.drone_divider).visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.drone_summary).visibility = View.GONE
        findViewById<View>(ViewIds.work_divider).visibility = View.VISIBLE
        findViewById<LinearLayout>(ViewIds.work_summary).visibility = View.VISIBLE

        findViewById<TextView>(ViewIds.work_area_title).setAreaTypeText()
    }

    override fun onItemClicked(position: Int, item: SortieItem) {
        openActivity(FlyHistoryDetailActivity::class.java,
            "extra_drone_id", item.droneId,
            "extra_sortie_id", item.sortieId,
            "extra_sortie_start", item.createTime
        )
    }

    override fun onDataLoaded(total: Int) {
        super.onDataLoaded(total)
        findViewById<TextView>(ViewIds.title).text = getString(StringIds.fly_history_count, total)
        val areaSize = viewModel.sprayRange
        setAreaValueText(areaSize, findViewById(ViewIds.work_area))

        val time = viewModel.totalDuration
        // Picks the formatting flag by whether the total reaches one after dividing by 1000 and
        // then 3600: 1,800,000 gives 0 and the first branch, 5,400,000 gives 1 and the second.
        val timeText = if (time / 1000 / 3600 < 1) {
            formatDuration(time / 1000, true)
        } else {
            formatDuration(time / 1000, false)
        }
        // A zero total shows as a plain "0" instead of a formatted duration.
        findViewById<TextView>(ViewIds.work_time).text = if (time == 0L) "0" else timeText
        val dosage = viewModel.drugQuantity
        findViewById<TextView>(ViewIds.work_dosage).text = DateUtils.formatFloat(dosage, 1)
    }

    override fun createPagingViewModel(): PagedListViewModel<SortieItem> {
        // ViewModelProvider returns the same instance across configuration changes; workId is
        // written into it again each time.
        val vm = ViewModelProvider(this).get(FlyHistoryViewModel::class.java)
        viewModel = vm
        vm.workId = workId
        return viewModel
    }

    override fun createAdapter(): ViewHolderAdapter<SortieItem, SortieSelectAdapter.SortieViewHolder> = SortieSelectAdapter()

    class FlyHistoryViewModel : PagedListViewModel<SortieItem>() {
        var workId: Long = 0
        var sprayRange = 0f; private set
        var totalDuration = 0L; private set
        var drugQuantity = 0f; private set
        // Starts at Int.MIN_VALUE so the first fetch, whatever its page number, never resets the
        // totals.
        private var lastPageNo = Int.MIN_VALUE

        override suspend fun fetchPage(pageNo: Int, pageSize: Int): Pair<Page<SortieItem>?, String?> {
            val (page, error) = AgsNet.getWorkFlyHistories(workId, pageNo, pageSize)
            if (page != null) {
                val sortieListResponse = Page<SortieItem>(page.total)
                sortieListResponse.list = page.list
                // Totals are reset when the list starts again from an earlier page, so they cover
                // all pages fetched since then.
                if (pageNo <= lastPageNo) resetStats()
                // Recorded only for successful pages; e.g. after pages 1, 2 and 3, a refresh
                // asking for page 1 gives 1 <= 3 and the totals restart from that page.
                lastPageNo = pageNo
                accumulateStats(page.list)
                return sortieListResponse to error
            }
            else {
                // A failed fetch clears the totals so the summary does not keep figures from an
                // earlier load.
                resetStats()
                return null to error
            }
        }

        private fun accumulateStats(list: List<WorkFlyHistory>) {
            list.forEach {
                sprayRange += it.sprayRange
                // Duration is each item's endTime minus createTime, summed over every item fetched
                // since the last reset.
                totalDuration += it.endTime - it.createTime
                drugQuantity += it.drugQuantity
            }
        }

        private fun resetStats(){
            sprayRange = 0f
            totalDuration = 0L
            drugQuantity = 0f
        }
    }
}
