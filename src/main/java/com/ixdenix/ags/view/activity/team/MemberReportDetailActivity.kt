/*
 * Shows one member's work reports within a group as a refreshable paged list, topped by that
 * member's totals for sprayed area, sortie count and flight time. The group and user ids come from
 * the intent and are copied into ReportViewModel. The view model serves list pages through
 * fetchPage and loads the totals in onStart, and both use the same time window. Tapping a report
 * opens its flight history detail.
 */
package com.ixdenix.ags.view.activity.team

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.ids.LayoutIds
import app.ids.ResourceIds
import app.ids.StringIds
import app.ids.ViewIds
import app.ags.net.AgsNet
import app.format.DateUtils
import app.list.RefreshListActivity
import app.log.TimeRangeUtil
import app.log.getEstimateText
import app.log.setAreaTypeText
import app.log.setAreaValueText
import app.viewmodel2.PagedListViewModel
import com.ixdenix.ags.model.MemberReportDetail
import com.ixdenix.ags.model.Page
import com.ixdenix.ags.model.UserWorkStatic
import com.ixdenix.ags.view.activity.drones.FlyHistoryDetailActivity
import rtsp.ViewHolderAdapter

class MemberReportDetailActivity : RefreshListActivity<MemberReportDetail, MemberReportDetailActivity.ReportViewHolder>(LayoutIds.activity_member_report_detail){

    private lateinit var vm : ReportViewModel
    private var userName : String = ""
    /**
     * -1 stands for a missing intent extra, and it is passed on unchanged to the network calls.
     */
    private var groupId : Long = -1
    private var userId : Long = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        // The extras are read before super.onCreate because vm is assigned only in
        // createPagingViewModel and is already used a few lines below. This order means the ids
        // are set by the time they are copied into the view model.
        userName = intent.getStringExtra("extra_user_name") ?: ""
        userId = intent.getLongExtra("extra_user_id", -1)
        groupId = intent.getLongExtra("extra_group_id", -1)

        super.onCreate(savedInstanceState)

        val inputTitle = findViewById<TextView>(ViewIds.title)
        inputTitle.text = userName

        val areaTitle = findViewById<TextView>(ViewIds.work_area_title)
        areaTitle.setAreaTypeText()

        val data = vm.getStatsLiveData()
        // Fires once onStart has posted the totals. The flight time is shown with one decimal
        // place.
        data.observe(this) { userWorkStatic ->
            setAreaValueText(userWorkStatic.sprayRange, findViewById(ViewIds.work_area))
            findViewById<TextView>(ViewIds.sortie_count).text = "${userWorkStatic.sortieCount}"
            findViewById<TextView>(ViewIds.flight_time).text = "${DateUtils.formatFloat(userWorkStatic.flightTime, 1)}"
        }
    }

    override fun createPagingViewModel(): PagedListViewModel<MemberReportDetail> {
        // This is the only place vm is assigned. The ids are copied here so that fetchPage and
        // onStart can use them.
        vm =  ViewModelProvider(this).get(ReportViewModel::class.java)
        vm.groupId = groupId
        vm.userId = userId
        return vm
    }

    override fun createAdapter(): ViewHolderAdapter<MemberReportDetail, MemberReportDetailActivity.ReportViewHolder> =
        ReportAdapter()

    override fun onItemClicked(index: Int, item: MemberReportDetail) {
        // Passes the report's drone id, sortie id and creation time as the extras of the detail
        // screen.
        openActivity(
            FlyHistoryDetailActivity::class.java,
            "extra_drone_id", item.droneId,
            "extra_sortie_id", item.sortieId,
            "extra_sortie_start", item.createTime
        )
    }

    private class ReportAdapter : ViewHolderAdapter<MemberReportDetail, ReportViewHolder>(LayoutIds.item_member_report){

        override fun bindItem(holder: ReportViewHolder, elem: MemberReportDetail) {
            // createTime is formatted as month and day only, so a report from 3 March shows
            // "03-03".
            holder.dateText.text = DateUtils.formatMillis(elem.createTime, "MM-dd")
            // isAuto chooses both the label and the background, so the two always match.
            if(elem.isAuto){
                holder.statusText.setText(StringIds.auto_work)
                holder.statusText.setBackgroundResource(ResourceIds.bg_auto)
            } else{
                holder.statusText.setText(StringIds.manual_work)
                holder.statusText.setBackgroundResource(ResourceIds.bg_manual)
            }
            holder.regionText.text = elem.regionName
            holder.areaText.text = holder.itemView.context.getEstimateText(elem.sprayRange)
        }

        override fun holderFromView(view: View)  = ReportViewHolder(view)

    }

    class ReportViewHolder(view: View): RecyclerView.ViewHolder(view) {

        val dateText: TextView = view.findViewById(ViewIds.date)
        val statusText: TextView = view.findViewById(ViewIds.work_type)
        val regionText: TextView = view.findViewById(ViewIds.region)
        val areaText: TextView = view.findViewById(ViewIds.work_area)

    }

    /**
     * Serves one member's reports page by page and, separately, that member's summed statistics.
     * The results go to statsLiveData, or an error goes to message.
     */
    class ReportViewModel: PagedListViewModel<MemberReportDetail>() {

        var groupId = -1L
        var userId = -1L

        private val statsLiveData = MutableLiveData<UserWorkStatic>()
        fun getStatsLiveData() = statsLiveData

        override suspend fun fetchPage(pageIndex: Int, pageSize: Int): Pair<Page<MemberReportDetail>?, String?> =
            AgsNet.getMemberReports(groupId, userId, pageIndex, pageSize, startTime, endTime)

        // statistics cover the last five years up to the end of today
        private var startTime : Long = TimeRangeUtil.startOfDay(System.currentTimeMillis() - 24 * 3600_000L * 365 * 5)
        private var endTime : Long = TimeRangeUtil.todayBoundary(false)

        @Suppress("unused")
        fun getStartTime(): Long = startTime

        @Suppress("unused")
        fun getEndTime(): Long = endTime

        override fun onStart() {
            super.onStart()
            // The request runs in a job started by addJob. postValue is used to hand the result to
            // LiveData from that job. The pair holds the statistics first and an error text
            // second, and a non-null error is posted to message in place of the statistics.
            addJob {
                val response = AgsNet.getUserWorkStatic(groupId, userId, startTime, endTime)
                val stats = response.first
                val err = response.second
                if(err!= null){
                    message.postValue(err)
                } else {
                    statsLiveData.postValue(stats)
                }
            }
        }
    }
}
