/*
 * Shows the drones attached to one task as a refreshable list and lets the user add, re-date,
 * delete or accept them. The task id arrives as the TASKID extra and is handed to DroneViewModel
 * in createPagingViewModel, so every page request fetches the drone list for that id through
 * AgsNet. Row buttons in DroneViewHolder call back into the activity's private actions. Confirm
 * and delete run inside launchTask, where a null result from AgsNet means success and any other
 * value is a message shown as a toast. Screens opened for a result reload the first page when they
 * return.
 */
package com.ixdenix.ags.view.activity.tftz

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.ids.LayoutIds
import app.ids.ResourceIds
import app.ids.SessionState
import app.ids.StringIds
import app.ids.ViewIds
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ixdenix.ags.model.Page
import com.ixdenix.ags.model.TftzDrone
import com.ixdenix.ags.view.dialog.ConfirmDialog
import app.format.showToast
import app.list.RefreshListActivity
import app.log.formatDateYmd
import app.log.getEstimateText
import app.ags.net.AgsNet
import rtsp.ViewHolderAdapter
import app.viewmodel2.PagedListViewModel

class TftzDroneActivity : RefreshListActivity<TftzDrone, TftzDroneActivity.DroneViewHolder>(
    LayoutIds.activity_tftz_list
) {

    /**
     * Assigned only in createPagingViewModel; deleteDrone uses it to drop a row locally after a
     * successful delete.
     */
    private lateinit var vm: DroneViewModel
    /**
     * Stays -1 when the TASKID extra is missing; it is sent with every network call and every
     * child screen opened from here.
     */
    private var taskId = 0L
    private var taskName = ""

    override fun onCreate(bundle: Bundle?) {
        // The task id is read before the base class sets up the list
        taskId = intent.getLongExtra("TASKID", -1L)
        super.onCreate(bundle)
        // A missing task_name extra leaves the title empty.
        taskName = intent.getStringExtra("task_name") ?: ""
        updateManageButton()
        findViewById<TextView>(ViewIds.tv_title).setText(taskName)
        // updateManageButton sets this button's visibility; a tap opens the new-drone screen for
        // this task and reloads the list when that screen returns.
        findViewById<FloatingActionButton>(ViewIds.fab_add).setOnClickListener {
            startActivityForResultWithExtras(
                TftzNewDroneActivity::class.java, 101,
                "TASKID", taskId
            ) { reloadFirstPage() }
        }
    }

    override fun onBackPressed() {
        // -1 is the value of Activity.RESULT_OK, so the opening screen receives an OK result when
        // the user leaves with back.
        finishWithResult(-1)
    }

    override fun createPagingViewModel(): PagedListViewModel<TftzDrone> {
        vm = ViewModelProvider(this).get(DroneViewModel::class.java)
        vm.setTaskId(taskId)
        return vm
    }

    override fun createAdapter(): ViewHolderAdapter<TftzDrone, DroneViewHolder> = DroneAdapter()

    override fun onDataLoaded(totalCount: Int) {
        super.onDataLoaded(totalCount)
        // After each load the title is replaced with the fixed task-list string, so the task name
        // set in onCreate shows only until the first load finishes.
        findViewById<TextView>(ViewIds.tv_title).setText(getString(StringIds.tftz_title))
    }

    private fun updateManageButton() {
        // With no signed-in user the button keeps the visibility it has in the layout.
        val user = SessionState.user ?: return
        val button = findViewById<FloatingActionButton>(ViewIds.fab_add)
        button.setVisibility(if (user.hasUserManagePermission()) View.VISIBLE else View.GONE)
    }

    private fun confirmDrone(position: Int) {
        launchTask {
            // The item is looked up inside the task using the position captured when the dialog
            // button was pressed.
            val drone = getItem(position)
            val result = AgsNet.confirmTftzDrone(taskId, drone.droneId)
            if (result != null) {
                showToast(this@TftzDroneActivity, result)
            } else {
                // On success the list is fetched again from the first page, so the row's confirmed
                // state comes from the server.
                reloadFirstPage()
            }
        }
    }

    private fun deleteDrone(position: Int) {
        launchTask {
            val drone = getItem(position)
            val result = AgsNet.deleteTftzDrone(taskId, drone.droneId)
            if (result != null) {
                showToast(this@TftzDroneActivity, result)
            } else {
                // Unlike confirm, a successful delete removes the row from the view model at the
                // same position without a reload.
                vm.removeItem(position)
            }
        }
    }

    private fun modifyDrone(position: Int) {
        val item = getItem(position)
        // This editor uses request code 102 while the add screen uses 101; the drone's current
        // start and end dates prefill it, and the list reloads on return.
        startActivityForResultWithExtras(
            TftzModifyDateActivity::class.java, 102,
            "extra_drone_id", item.droneId,
            "TASKID", taskId,
            "start_time", item.dataStartDate,
            "end_time", item.dataEndDate
        ) { reloadFirstPage() }
    }

    private inner class DroneAdapter : ViewHolderAdapter<TftzDrone, DroneViewHolder>(
        LayoutIds.item_tftz_drone
    ) {

        override fun holderFromView(view: View): DroneViewHolder = DroneViewHolder(view)

        override fun bindItem(holder: DroneViewHolder, item: TftzDrone) {
            holder.getAccountNameView.setText(getString(StringIds.tftz_drone_account, item.accountName))
            // A null drone name falls back to the nana string.
            holder.getDroneInfoView.setText(getString(StringIds.tftz_drone_info, item.droneId, item.droneName ?: getString(StringIds.nana)))
            // The date range is two formatted dates joined by " - ".
            holder.getDateView.setText("${formatDateYmd(item.dataStartDate)} - ${formatDateYmd(item.dataEndDate)}")
            holder.getAreaView.setText(this@TftzDroneActivity.getEstimateText(item.sprayArea))

            if (item.sure) {
                holder.getStatusView.setText(getString(StringIds.tftz_drone_confirmed))
                holder.getStatusView.setBackgroundResource(ResourceIds.bg_confirmed)
                holder.getAcceptButton.setVisibility(View.GONE)
            } else {
                holder.getStatusView.setText(getString(StringIds.tftz_drone_unconfirmed))
                holder.getStatusView.setBackgroundResource(ResourceIds.bg_unconfirmed)
                // The accept button is hidden first because holders are recycled; otherwise a row
                // could keep the button a previous item showed.
                holder.getAcceptButton.setVisibility(View.GONE)

                val user = SessionState.user
                val authority = user?.userAuth
                val yyAccountId = item.yyAccountId

                // Only the owning account with ALL or SBGL rights may accept the drone
                if (user != null && authority != null && user.accountId == yyAccountId) {
                    if (authority.contains("ALL") || authority.contains("SBGL")) {
                        holder.getAcceptButton.setVisibility(View.VISIBLE)
                    }
                }
            }
        }
    }

    inner class DroneViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        init {
            // This init block runs before the property initializers below, which works because it
            // only touches itemView.
            itemView.findViewById<TextView>(ViewIds.tv_edit).setOnClickListener(this)
            itemView.findViewById<TextView>(ViewIds.tv_delete).setOnClickListener(this)
            itemView.findViewById<TextView>(ViewIds.tv_accept).setOnClickListener(this)
        }

        private val accountNameView: TextView = itemView.findViewById<TextView>(ViewIds.tv_name)
        private val statusView: TextView = itemView.findViewById<TextView>(ViewIds.tv_status)
        private val droneInfoView: TextView = itemView.findViewById<TextView>(ViewIds.tv_drone)
        private val dateView: TextView = itemView.findViewById<TextView>(ViewIds.tv_date)
        private val areaView: TextView = itemView.findViewById<TextView>(ViewIds.tv_area)
        private val acceptButton: TextView = itemView.findViewById(ViewIds.tv_accept)

        override fun onClick(v: View?) {
            when (v?.id) {
                ViewIds.tv_edit -> modifyDrone(adapterPosition)
                // Delete and accept act only from the dialog's negative listener, and
                // adapterPosition is read when that button is pressed rather than when the row was
                // tapped.
                ViewIds.tv_delete -> ConfirmDialog(
                    this@TftzDroneActivity,
                    getString(StringIds.tftz_drone_delete_confirm)
                ).setNegativeListener { deleteDrone(adapterPosition) }.show()
                ViewIds.tv_accept -> ConfirmDialog(
                    this@TftzDroneActivity,
                    getString(StringIds.tftz_drone_accept_drone)
                ).setNegativeListener { confirmDrone(adapterPosition) }.show()
            }
        }

        /**
         * Read-only accessors let DroneAdapter bind the private views.
         */
        val getAccountNameView get() = accountNameView
        val getStatusView get() = statusView
        val getDroneInfoView get() = droneInfoView
        val getDateView get() = dateView
        val getAreaView get() = areaView
        val getAcceptButton get() = acceptButton
    }

    class DroneViewModel : PagedListViewModel<TftzDrone>() {
        /**
         * Holds 0 until the activity calls setTaskId right after obtaining the view model.
         */
        private var taskId: Long = 0L

        fun setTaskId(taskId: Long) {
            this.taskId = taskId
        }

        /**
         * pageNum and pageSize are not forwarded; every call asks AgsNet for the stored task's
         * drones and returns either the page or an error message.
         */
        override suspend fun fetchPage(
            pageNum: Int,
            pageSize: Int
        ): Pair<Page<TftzDrone>?, String?> = AgsNet.getTftzDroneList(taskId)
    }
}
