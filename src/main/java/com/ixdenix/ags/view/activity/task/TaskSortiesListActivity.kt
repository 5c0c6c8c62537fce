/*
 * Shows the flight sorties of one task as a paged, refreshable list, with a summary of area,
 * duration and drug quantity for all pages loaded so far. The task id goes from the launching
 * intent into the activity, then into the view model, which sends it with every page request. Each
 * fetched page also updates the view model's running totals. After each load, onDataLoaded reads
 * those totals to fill in the title and summary views.
 */
package com.ixdenix.ags.view.activity.task

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.ags.net.AgsNet
import app.format.DateUtils
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.list.RefreshListActivity
import app.log.formatDuration
import app.log.setAreaTypeText
import app.log.setAreaValueText
import app.viewmodel2.PagedListViewModel
import com.ixdenix.ags.model.Page
import com.ixdenix.ags.model.SortieItem
import com.ixdenix.ags.model.WorkFlyHistory
import com.ixdenix.ags.view.activity.drones.FlyHistoryDetailActivity
import app.ui.param.SortieSelectAdapter

/**
 * 作业记录列表
 */
class TaskSortiesListActivity : RefreshListActivity<SortieItem, SortieSelectAdapter.SortieViewHolder>(LayoutIds.refreshList) {

    /**
     * Totals are rebuilt from scratch when the list is loaded again from its start, and are added
     * to for each further page, so they describe all pages loaded so far.
     */
    class ViewModel : PagedListViewModel<SortieItem>() {
        /**
         * Sent with every page request; it is copied in from the activity when the view model is
         * obtained.
         */
        var taskId = 0L

        // 统计数据
        var totalSprayRange = 0f  // 作业面积
            private set
        var totalDuration = 0L    // 作业时长（毫秒）
            private set
        var totalDrugQuantity = 0f  // 用药量
            private set

        /**
         * Starts at Int.MAX_VALUE, so the first page ever fetched always clears the totals.
         */
        private var lastStatsPage = Int.MAX_VALUE

        private fun resetStats() {
            totalSprayRange = 0f
            totalDuration = 0L
            totalDrugQuantity = 0f
        }

        private fun accumulateStats(list: List<WorkFlyHistory>) {
            list.forEach { item ->
                totalSprayRange += item.sprayRange
                // A sortie's duration is its end time minus its create time, so three sorties of
                // 60000 ms each total 180000.
                totalDuration += (item.endTime - item.createTime)
                totalDrugQuantity += item.drugQuantity
            }
        }

        /**
         * Builds a page from the server response and updates the totals as a side effect. If there
         * is no response, it clears the totals and returns a null page with the error.
         */
        override suspend fun fetchPage(page: Int, pageSize: Int): Pair<Page<SortieItem>?, String?> {
            val (resp, err) = AgsNet.getWorkFlyHistory(taskId, page, pageSize)
            if (resp != null) {
                val p = Page<SortieItem>(resp.total)
                p.list = resp.list

                // 统计本页数据
                if (page <= lastStatsPage) resetStats()
                lastStatsPage = page
                accumulateStats(resp.list)

                return Pair(p, err)
            } else {
                resetStats()
                return Pair(null, err)
            }
        }
    }

    private lateinit var vm: ViewModel
    private var taskId = -1L

    override fun createPagingViewModel() = ViewModelProvider(this).get(ViewModel::class.java).also {
        vm = it
        it.taskId = taskId
    }

    override fun createAdapter() = SortieSelectAdapter()

    override fun onItemClicked(position: Int, item: SortieItem) {
        // 跳转到飞行记录详情页面
        openActivity(FlyHistoryDetailActivity::class.java,
            "extra_drone_id", item.droneId,
            "extra_sortie_id", item.sortieId,
            "extra_sortie_start", item.createTime
        )
    }

    override fun onCreate(bundle: Bundle?) {
        // Read before super.onCreate, so the id is already set if the base setup calls
        // createPagingViewModel. If the extra is missing, the value is -1.
        taskId = intent.getLongExtra("TASKID", -1)
        super.onCreate(bundle)

        // 设置标题为架次总数
        findViewById<TextView>(ViewIds.tvTitle).text = getString(StringIds.sortieCountFormat, 0)

        // 隐藏表头
        findViewById<View>(ViewIds.llSortieHeader).visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.llFilterBar).visibility = View.GONE

        // 显示顶部分隔线和统计数据区域
        findViewById<View>(ViewIds.viewTopDivider).visibility = View.VISIBLE
        findViewById<LinearLayout>(ViewIds.llSummary).visibility = View.VISIBLE

        // 设置作业面积标题
        val tvWorkAreaTitle = findViewById<TextView>(ViewIds.tvWorkAreaTitle)
        tvWorkAreaTitle.setAreaTypeText()
    }

    override fun onDataLoaded(totalCount: Int) {
        super.onDataLoaded(totalCount)

        // 更新架次总数
        findViewById<TextView>(ViewIds.tvTitle).text =
            getString(StringIds.sortieCountFormat, totalCount)

        // 更新作业面积
        setAreaValueText(vm.totalSprayRange, findViewById(ViewIds.tvWorkArea))

        // 更新作业时长
        val durationText = if (vm.totalDuration == 0L) "0" else formatDuration(vm.totalDuration / 1000, false)
        findViewById<TextView>(ViewIds.tvTotalDuration).text = durationText

        // 更新用药量
        findViewById<TextView>(ViewIds.tvTotalDrugQuantity).text = DateUtils.formatFloat(vm.totalDrugQuantity, 1)
    }
}
