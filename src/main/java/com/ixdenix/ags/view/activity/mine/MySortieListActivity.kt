/*
 * Shows a paged list of sorties with a totals header, a time-range filter and a multi-select mode
 * for sharing sorties on a map. RefreshListActivity gets its adapter and paging model from
 * createAdapter and createPagingViewModel. The nested SortieViewModel holds the optional start and
 * end times, and both fetchPage and requestStatistics pass them to AgsNet. Changing the times and
 * then reloading keeps the list and the totals on the same range. The selectMode flag tracks the
 * adapter's select mode and the visibility of the select bar.
 */
package com.ixdenix.ags.view.activity.mine

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider

import app.ags.net.AgsNet
import app.format.formatFloat
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.list.RefreshListActivity
import app.log.setAreaTypeText
import app.log.setAreaValueText
import app.ui.param.SortieSelectAdapter
import app.viewmodel2.PagedListViewModel
import rtsp.ViewHolderAdapter
import ui.PopupDefaults

import com.ixdenix.ags.model.FlyHistoryStatic
import com.ixdenix.ags.model.Page
import com.ixdenix.ags.model.SortieItem
import com.ixdenix.ags.view.activity.SortieMapActivity
import com.ixdenix.ags.view.activity.drones.FlyHistoryDetailActivity
import com.ixdenix.ags.view.dialog.TimeLocaleSelectPopup

class MySortieListActivity : RefreshListActivity<SortieItem, SortieSelectAdapter.SortieViewHolder>(LayoutIds.mySortieList),
    View.OnClickListener {
    private var selectMode = false
    private lateinit var sortieAdapter: SortieSelectAdapter
    private lateinit var viewModel: SortieViewModel

    /**
     * Before returning, links the adapter to the select-all, unselect-all, selected-count and
     * share views, so these findViewById lookups need the content view to be set already.
     */
    override fun createAdapter(): ViewHolderAdapter<SortieItem, SortieSelectAdapter.SortieViewHolder> {
        sortieAdapter = SortieSelectAdapter()
        sortieAdapter.bindActionViews(
            findViewById<TextView>(ViewIds.select_all),
            findViewById<TextView>(ViewIds.unselect_all),
            findViewById<TextView>(ViewIds.selected_num),
            findViewById<TextView>(ViewIds.share)
        )
        return sortieAdapter!!
    }

    /**
     * Keeps the ViewModel in a field as well as returning it, because onCreate reads that field
     * after super.onCreate and it must be set by then.
     */
    override fun createPagingViewModel(): PagedListViewModel<SortieItem> {
        viewModel = ViewModelProvider(this).get(SortieViewModel::class.java)
        return viewModel!!
    }

    /**
     * Reloads the totals and the first page together so that both use the current startTime and
     * endTime.
     */
    private fun reloadStatistics() {
        viewModel.requestStatistics()
        reloadFirstPage()
    }

    /**
     * Opens the detail screen with the drone id, sortie id and creation time as extras; position
     * is not used.
     */
    override fun onItemClicked(position: Int, item: SortieItem) {
        openActivity(
            FlyHistoryDetailActivity::class.java,
            "extra_drone_id", item.droneId,
            "extra_sortie_id", item.sortieId,
            "extra_sortie_start", item.createTime
        )
    }

    override fun onItemLongClicked(position: Int, item: SortieItem) {
        // Only the first long press switches the list into select mode; long presses while already
        // selecting do nothing.
        if (!selectMode) {
            sortieAdapter!!.setSelectMode(true)
            selectMode = true
            findViewById<RelativeLayout>(ViewIds.selectBar).visibility = View.VISIBLE
        }
    }

    /**
     * While selecting, back leaves select mode and hides the select bar instead of closing the
     * screen.
     */
    override fun onBackPressed() {
        if (selectMode) {
            sortieAdapter!!.setSelectMode(false)
            selectMode = false
            findViewById<RelativeLayout>(ViewIds.selectBar).visibility = View.GONE
        } else {
            super.onBackPressed()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            ViewIds.timeFilter -> {
                // The popup opens with the range currently held by the ViewModel.
                val timeSelectPopup = TimeLocaleSelectPopup(this, 1)
                    .withStartTime(viewModel!!.startTime)
                    .withEndTime(viewModel!!.endTime)
                // On confirm, both times are copied into the ViewModel before the reload, so the
                // next fetchPage and requestStatistics calls use the new range.
                timeSelectPopup.setConfirmListener {
                    viewModel!!.startTime = timeSelectPopup.startTime
                    viewModel!!.endTime = timeSelectPopup.endTime
                    reloadStatistics()
                }
                PopupDefaults.PopupBuilder(this)
                    .setAttachView(findViewById<LinearLayout>(ViewIds.timeFilterAnchor))
                    .applyConfig(timeSelectPopup)
                    .show()
            }
            ViewIds.share -> {
                val ids = sortieAdapter!!.getSelectedIdArray()
                // Share does nothing when nothing is selected; otherwise the selected ids go to
                // the map screen with an empty workIds array.
                if (ids.isNotEmpty()) {
                    openActivity(SortieMapActivity::class.java, "ids", ids, "workIds", emptyArray<String>())
                }
            }
            ViewIds.select_all -> {
                sortieAdapter!!.selectAll()
            }
            ViewIds.unselect_all -> {
                sortieAdapter!!.clearSelection()
            }
            ViewIds.dailyReport -> {
                openActivity(DailyReportActivity::class.java)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<LinearLayout>(ViewIds.timeFilter).setOnClickListener(this)
        findViewById<TextView>(ViewIds.share).setOnClickListener(this)
        findViewById<TextView>(ViewIds.select_all).setOnClickListener(this)
        findViewById<TextView>(ViewIds.unselect_all).setOnClickListener(this)
        findViewById<TextView>(ViewIds.dailyReport).setOnClickListener(this)
        // The count shows 0 until onDataLoaded reports a loaded size.
        findViewById<TextView>(ViewIds.sortieCountText).text = getString(StringIds.sortieCountFormat, 0)
        // 统计数据初始化
        findViewById<TextView>(ViewIds.work_area_title).setAreaTypeText()
        // The totals refresh whenever requestStatistics posts a result; a null value leaves the
        // previous figures in place.
        viewModel!!.statisticsLiveData!!.observe(this) { result ->
            if (result != null) {
                val spray = result.sprayRange
                setAreaValueText(spray, findViewById<TextView>(ViewIds.work_area))
                // 架次
                findViewById<TextView>(ViewIds.totalSortie).text = result.sortieCount.toString()
                // 时长
                findViewById<TextView>(ViewIds.totalFlightTime).text = formatFloat(result.flightTime, 1)
            }
        }
    }

    override fun onDataLoaded(size: Int) {
        super.onDataLoaded(size)
        findViewById<TextView>(ViewIds.sortieCountText).text = getString(StringIds.sortieCountFormat, size)
    }

    class SortieViewModel : PagedListViewModel<SortieItem>() {
        /**
         * Both times stay null until a range is confirmed in the time popup, and they are passed
         * to AgsNet unchanged.
         */
        var startTime: Long? = null
        var endTime: Long? = null
        val statisticsLiveData = MutableLiveData<FlyHistoryStatic>()

        /**
         * Requests the totals each time the base onStart runs, after the base start work.
         */
        override fun onStart() {
            super.onStart()
            requestStatistics()
        }

        /**
         * The call returns a pair of data and error. A non-null error is posted to message;
         * otherwise the data goes to statisticsLiveData. postValue lets the job deliver results
         * from any thread.
         */
        fun requestStatistics() {
            addJob {
                val result = AgsNet.getFlyHistoryStaticsByUser(startTime, endTime)
                val data = result.first
                val error = result.second
                if (error != null) {
                    message!!.postValue(error)
                } else {
                    statisticsLiveData!!.postValue(data)
                }
            }
        }

        /**
         * Each page uses the current time range, so after a range change the list must restart
         * from the first page, as reloadStatistics does.
         */
        override suspend fun fetchPage(page: Int, pageSize: Int): Pair<Page<SortieItem>?, String?> {
            return AgsNet.getSortieItemsByPlan(page, pageSize, startTime, endTime)
        }
    }
}
