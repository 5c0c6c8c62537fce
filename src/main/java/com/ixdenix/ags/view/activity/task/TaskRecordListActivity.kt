/*
 * Lists the block work records of one task, with the newest update first, and opens
 * WorkDetailActivity for a tapped record. The task id is read from the "TASKID" extra before
 * super.onCreate runs, and createPagingViewModel copies it into RecordViewModel. RecordViewModel
 * requests pages from AgsNet.getBlockWorks filtered only by that task id, then sorts the data it
 * receives by updateTime. Each RecordViewHolder row shows the block, region, area, group, task, a
 * computed progress percent and the completion status. Each load writes the total record count
 * into the title.
 */
package com.ixdenix.ags.view.activity.task

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.ags.net.AgsNet
import app.ids.LayoutIds
import app.ids.ResourceIds
import app.ids.StringIds
import app.ids.ViewIds
import app.list.RefreshListActivity
import app.log.calcProgressPercent
import app.log.formatDateYmd
import app.log.getEstimateText
import app.viewmodel2.PagedListViewModel
import com.ixdenix.ags.model.BlockWorks
import com.ixdenix.ags.model.Page
import com.ixdenix.ags.view.activity.work.WorkDetailActivity
import rtsp.ViewHolderAdapter

class TaskRecordListActivity : RefreshListActivity<BlockWorks, TaskRecordListActivity.RecordViewHolder>(LayoutIds.recordList) {

    class RecordViewModel : PagedListViewModel<BlockWorks>() {

        // Newest update time first
        class UpdateTimeComparator : Comparator<BlockWorks> {
            override fun compare(o1: BlockWorks, o2: BlockWorks): Int {
                // Arguments are swapped to sort in descending order; compareValues ranks null
                // below any value, so records without an update time sort last.
                return compareValues(o2.updateTime, o1.updateTime)
            }
        }

        /**
         * Defaults to 0 and is replaced by the activity's task id in createPagingViewModel.
         */
        var taskId = 0L

        override suspend fun fetchPage(page: Int, pageSize: Int): Pair<Page<BlockWorks>?, String?> =
            AgsNet.getBlockWorks(
                page,
                pageSize,
                null,
                null,
                null,
                null,
                taskId,
                null,
            )

        override fun onDataLoaded(totalCount: Int, data: MutableList<BlockWorks>) {
            // Sorting is skipped for zero or one record, where order cannot change.
            if (1 < data.size) {
                data.sortWith(UpdateTimeComparator())
            }
        }
    }

    inner class RecordViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val blockNameView: TextView = itemView.findViewById(ViewIds.recordBlockName)
        val updateTimeView: TextView = itemView.findViewById(ViewIds.recordUpdateTime)
        val percentView: TextView = itemView.findViewById(ViewIds.recordPercent)
        val statusView: TextView = itemView.findViewById(ViewIds.recordStatus)
        val regionView: TextView = itemView.findViewById(ViewIds.recordRegion)
        val blockNumView: TextView = itemView.findViewById(ViewIds.recordBlockNum)
        val areaView: TextView = itemView.findViewById(ViewIds.recordArea)
        val groupNameView: TextView = itemView.findViewById(ViewIds.recordGroupName)
        val taskNameView: TextView = itemView.findViewById(ViewIds.recordTaskName)
        val placeholderView: TextView = itemView.findViewById(ViewIds.recordPlaceholder)
    }

    private lateinit var vm: RecordViewModel
    /**
     * -1 stands for no "TASKID" extra and is passed to the view model as it is.
     */
    private var taskId = -1L

    private inner class RecordAdapter : ViewHolderAdapter<BlockWorks, RecordViewHolder>(LayoutIds.recordItem) {

        override fun holderFromView(v: View): RecordViewHolder = RecordViewHolder(v)

        override fun bindItem(holder: RecordViewHolder, elem: BlockWorks) {
            // The percent is derived by calcProgressPercent from sprayed area, total area and
            // workPercent, not taken directly from workPercent.
            val percent = calcProgressPercent(elem.sprayArea, elem.area, elem.workPercent)
            holder.blockNameView.text = elem.blockName
            holder.updateTimeView.text = formatDateYmd(elem.updateTime)
            holder.percentView.text = "$percent%"
            holder.regionView.text = elem.regionName
            holder.blockNumView.text = elem.blockNum
            holder.areaView.text = getEstimateText(elem.area)
            holder.groupNameView.text = elem.groupName
            holder.taskNameView.text = elem.taskName
            // This view always shows a fixed "--" and no record field.
            holder.placeholderView.text = "--"
            if (elem.isComplete) {
                holder.statusView.text = getString(StringIds.statusComplete)
                holder.statusView.setBackgroundResource(ResourceIds.doneBackground)
            } else {
                holder.statusView.text = getString(StringIds.statusIncomplete)
                holder.statusView.setBackgroundResource(ResourceIds.pendingBackground)
            }
        }
    }

    override fun createAdapter(): ViewHolderAdapter<BlockWorks, RecordViewHolder> = RecordAdapter()

    /**
     * Stores the view model and pushes the activity's taskId into it before returning it.
     */
    override fun createPagingViewModel(): PagedListViewModel<BlockWorks> {
        vm = ViewModelProvider(this).get(RecordViewModel::class.java)
        vm.taskId = taskId
        return vm
    }

    override fun onItemClicked(pos: Int, item: BlockWorks) {
        // Passes the record's workId under "workId" for the detail screen.
        openActivity(WorkDetailActivity::class.java, "workId", item.workId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate so the id is already set for any setup the base class does
        // there.
        taskId = intent.getLongExtra("TASKID", -1L)
        super.onCreate(savedInstanceState)
        // The subtitle is hidden for this screen.
        findViewById<TextView>(ViewIds.subtitleText).visibility = View.GONE
    }

    override fun onDataLoaded(totalCount: Int) {
        // Formats recordCount with the total, so totalCount 12 fills in 12.
        findViewById<TextView>(ViewIds.titleText).text = getString(StringIds.recordCount, totalCount)
    }
}
