/*
 * Lists tasks page by page and routes from each row to its report, its drone list or its editor.
 * ManageViewModel forwards the list's page number and size to AgsNet.getTftzList. A row tap opens
 * the report screen without waiting for a result. The drones, edit and add buttons open screens
 * for a result with request code 101 and reload the first page when those screens come back.
 * ManageAdapter fills each row, and ManageViewHolder maps its two buttons to the activity's
 * private helpers.
 */
package com.ixdenix.ags.view.activity.tftz

import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ixdenix.ags.model.Page
import com.ixdenix.ags.model.TftzList
import app.list.RefreshListActivity
import app.log.formatDateYmd
import app.log.getEstimateText
import app.ags.net.AgsNet
import rtsp.ViewHolderAdapter
import app.viewmodel2.PagedListViewModel

class TftzManageActivity : RefreshListActivity<TftzList, TftzManageActivity.ManageViewHolder>(
    LayoutIds.activity_tftz_list
) {

    override fun createPagingViewModel(): PagedListViewModel<TftzList> =
        ViewModelProvider(this).get(ManageViewModel::class.java)

    override fun createAdapter(): ViewHolderAdapter<TftzList, ManageViewHolder> = ManageAdapter()

    override fun initViews() {
        super.initViews()
        // Attached after super.initViews has run; TftzNewActivity is opened with no extras here,
        // unlike editList, which prefills it.
        findViewById<FloatingActionButton>(ViewIds.fab_add).setOnClickListener {
            startActivityForResultWithExtras(TftzNewActivity::class.java, 101) { reloadFirstPage() }
        }
    }

    override fun onItemClicked(position: Int, item: TftzList) {
        // Uses the TASKID and task_name keys, the same ones TftzDroneActivity reads from its
        // intent.
        openActivity(TftzReportActivity::class.java, "TASKID", item.tftzId, "task_name", item.tftzName)
    }

    override fun onDataLoaded(totalCount: Int) {
        super.onDataLoaded(totalCount)
        // Each load resets the title to the fixed task-list string.
        findViewById<TextView>(ViewIds.tv_title).setText(getString(StringIds.tftz_title))
    }

    private fun openDroneList(position: Int) {
        val item = getItem(position)
        // TftzDroneActivity finishes with -1 on back, and the first page is reloaded afterwards so
        // the drone counts shown here refresh.
        startActivityForResultWithExtras(
            TftzDroneActivity::class.java, 101,
            "TASKID", item.tftzId,
            "task_name", item.tftzName
        ) { reloadFirstPage() }
    }

    private fun editList(position: Int) {
        val item = getItem(position)
        // Prefills the editor with the task's current values; cropId and workType are sent as
        // strings, while the other values keep their own types.
        startActivityForResultWithExtras(
            TftzNewActivity::class.java, 101,
            "TASKID", item.tftzId,
            "startTime", item.startDate,
            "endTime", item.endDate,
            "task_crop_cropIds", item.cropId.toString(),
            "task_name", item.tftzName,
            "task_geograp", item.regionName,
            "task_work_typeIds", item.workType.toString(),
            "task_region", item.region,
            "zfMonitor", item.zfMonitor
        ) { reloadFirstPage() }
    }

    private inner class ManageAdapter : ViewHolderAdapter<TftzList, ManageViewHolder>(
        LayoutIds.item_tftz_list
    ) {

        override fun holderFromView(v: View): ManageViewHolder = ManageViewHolder(v)

        override fun bindItem(holder: ManageViewHolder, item: TftzList) {
            holder.getNameView.setText(item.tftzName)
            holder.getRegionView.setText(item.regionName)
            holder.getStartDateView.setText(formatDateYmd(item.startDate))
            holder.getCropView.setText(item.cropName)
            // Shows droneCount and noSureDroneCount separated by a slash, so 5 and 2 give "5/2".
            holder.getDroneCountView.setText("${item.droneCount}/${item.noSureDroneCount}")
            holder.getAreaView.setText(this@TftzManageActivity.getEstimateText(item.sprayArea))

            if (item.zfMonitor) {
                holder.getMonitorView.setVisibility(View.VISIBLE)
                holder.getMonitorView.setText(getString(StringIds.tftz_zf_monitor))
            } else {
                // Set explicitly because recycled holders may still show the label from an earlier
                // row.
                holder.getMonitorView.setVisibility(View.GONE)
            }
        }
    }

    inner class ManageViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        init {
            itemView.findViewById<TextView>(ViewIds.tv_edit).setOnClickListener(this)
            itemView.findViewById<TextView>(ViewIds.tv_drones).setOnClickListener(this)
        }

        private val nameView: TextView = itemView.findViewById<TextView>(ViewIds.tv_name)
        /**
         * The tv_status view serves as the monitor label.
         */
        private val monitorView: TextView = itemView.findViewById<TextView>(ViewIds.tv_status)
        private val regionView: TextView = itemView.findViewById<TextView>(ViewIds.tv_region)
        private val startDateView: TextView = itemView.findViewById<TextView>(ViewIds.tv_start_date)
        private val cropView: TextView = itemView.findViewById<TextView>(ViewIds.tv_crop)
        private val droneCountView: TextView = itemView.findViewById<TextView>(ViewIds.tv_drone_count)
        private val areaView: TextView = itemView.findViewById<TextView>(ViewIds.tv_area)

        override fun onClick(v: View?) {
            when (v?.id) {
                // adapterPosition is read at click time, so it reflects the row's current place in
                // the list.
                ViewIds.tv_edit -> editList(adapterPosition)
                ViewIds.tv_drones -> openDroneList(adapterPosition)
            }
        }

        /**
         * Read-only accessors let ManageAdapter bind the private views.
         */
        val getNameView get() = nameView
        val getMonitorView get() = monitorView
        val getRegionView get() = regionView
        val getStartDateView get() = startDateView
        val getCropView get() = cropView
        val getDroneCountView get() = droneCountView
        val getAreaView get() = areaView
    }

    class ManageViewModel : PagedListViewModel<TftzList>() {
        /**
         * Unlike the drone list, the page number and size go straight to AgsNet; the result is
         * either the page or an error message.
         */
        override suspend fun fetchPage(
            pageNum: Int,
            pageSize: Int
        ): Pair<Page<TftzList>?, String?> = AgsNet.getTftzList(pageNum, pageSize)
    }
}
