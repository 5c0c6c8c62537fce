/*
 * Shows a paged, refreshable list of drone devices with a summary of work area, sortie count and
 * flight time above it. DeviceListViewModel loads each page through AgsNet.getDroneList, filtered
 * by an optional droneId, and posts the whole successful response to droneListLiveData, which
 * onCreate observes to fill the summary. DeviceAdapter binds each DroneDevice into a
 * DeviceViewHolder. The search popup writes a new droneId into the view model and starts loading
 * again; item clicks open DeviceDetailActivity and the action button opens ActiveDeviceActivity,
 * whose return reloads the first page.
 */
package com.ixdenix.ags.view.activity.drones

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.ags.net.AgsNet
import app.ids.LayoutIds
import app.ids.ResourceIds
import app.ids.SessionState
import app.ids.StringIds
import app.ids.ViewIds
import app.list.RefreshListActivity
import app.log.loadImage
import app.log.setAreaTypeText
import app.log.setAreaValueText
import app.viewmodel2.PagedListViewModel
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ixdenix.ags.model.DroneDevice
import com.ixdenix.ags.model.DroneList
import com.ixdenix.ags.model.FlyStatus
import com.ixdenix.ags.model.Page
import com.ixdenix.ags.view.dialog.SearchPopup
import rtsp.ViewHolderAdapter
import ui.PopupDefaults

class DeviceManageActivity :
        RefreshListActivity<DroneDevice, DeviceManageActivity.DeviceViewHolder>(
                LayoutIds.activity_device_manage
        ) {

    class DeviceViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        val headerImage: ImageView = root.findViewById(ViewIds.header)
        val idText: TextView = root.findViewById(ViewIds.drone_id)
        val modelText: TextView = root.findViewById(ViewIds.model_name)
        val detailText: TextView = root.findViewById(ViewIds.drone_name)
        val statusText: TextView = root.findViewById(ViewIds.status)
    }

    /**
     * Shared by the paging base class and by onCreate's observer, so the search filter and the
     * summary data live in one instance.
     */
    class DeviceListViewModel : PagedListViewModel<DroneDevice>() {

        val droneListLiveData = MutableLiveData<DroneList>()
        /**
         * Null means no filter and is sent as an empty string to getDroneList.
         */
        var droneId: String? = null

        /**
         * The pair is returned unchanged; a non-null second value is an error message, and the
         * response is posted only when it is null, so a failed fetch leaves the summary showing
         * the last successful values.
         */
        override suspend fun fetchPage(page: Int, pageSize: Int): Pair<Page<DroneDevice>?, String?> {
            val pair = AgsNet.getDroneList(page, pageSize, droneId ?: "")
            if (pair.second == null) {
                droneListLiveData.postValue(pair.first)
            }
            return pair
        }
    }

    private class DeviceAdapter : ViewHolderAdapter<DroneDevice, DeviceViewHolder>(LayoutIds.item_device) {

        override fun holderFromView(root: View): DeviceViewHolder {
            return DeviceViewHolder(root)
        }

        override fun bindItem(holder: DeviceViewHolder, data: DroneDevice) {
            holder.headerImage.loadImage(
                    data.pictureUrl,
                    ResourceIds.default_picture,
                    ResourceIds.default_picture
            )
            holder.idText.text = data.droneId
            holder.modelText.text = data.modelName
            // Missing parts show as "--", for example droneName null and zzDroneNum "7" give "-- /
            // 7".
            holder.detailText.text = "${data.droneName ?: "--"} / ${data.zzDroneNum ?: "--"}"
            // A status matching none of these four clears statusText's text and background.
            when (data.status) {
                FlyStatus.ONLINE.status -> {
                    holder.statusText.setText(StringIds.status_online)
                    holder.statusText.setBackgroundResource(ResourceIds.bg_status_online)
                }
                FlyStatus.OFFLINE.status -> {
                    holder.statusText.setText(StringIds.status_offline)
                    holder.statusText.setBackgroundResource(ResourceIds.bg_status_offline)
                }
                FlyStatus.LOCK.status -> {
                    holder.statusText.setText(StringIds.status_lock)
                    holder.statusText.setBackgroundResource(ResourceIds.bg_status_lock)
                }
                FlyStatus.WORK.status -> {
                    holder.statusText.setText(StringIds.status_work)
                    holder.statusText.setBackgroundResource(ResourceIds.bg_status_work)
                }
                else -> {
                    holder.statusText.text = null
                    holder.statusText.background = null
                }
            }
        }
    }

    /**
     * Assigned only in createPagingViewModel, so any use of it must come after that call.
     */
    private lateinit var viewModel: DeviceListViewModel

    override fun createPagingViewModel(): PagedListViewModel<DroneDevice> {
        // ViewModelProvider returns the same instance across configuration changes, so the droneId
        // filter survives a rotation.
        viewModel = ViewModelProvider(this).get(DeviceListViewModel::class.java)
        return viewModel
    }

    override fun createAdapter(): ViewHolderAdapter<DroneDevice, DeviceViewHolder> {
        return DeviceAdapter()
    }

    override fun onItemClicked(position: Int, data: DroneDevice) {
        openActivity(DeviceDetailActivity::class.java, "extra_drone_id", data.droneId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val userInfo = SessionState.user!!
        // Only service providers keep the add-device button; for other users it is hidden with
        // GONE.
        if (!userInfo.isServiceProvider)
            findViewById<FloatingActionButton>(ViewIds.action_button).visibility = View.GONE
        findViewById<FloatingActionButton>(ViewIds.action_button).setOnClickListener {
            onAddDeviceClick(it)
        }
        findViewById<ImageView>(ViewIds.search_button).setOnClickListener { onSearchClick(it) }
        // Fires only after a successful fetchPage, since failures post nothing.
        viewModel.droneListLiveData.observe(this) { resp ->
            setAreaValueText(resp.stat.workArea, findViewById<TextView>(ViewIds.work_area))
            findViewById<TextView>(ViewIds.sortie_count).text = "${resp.stat.sortieCount}"
            findViewById<TextView>(ViewIds.flight_time).text = "${resp.stat.flightTime}"
        }
        findViewById<TextView>(ViewIds.work_area_title).setAreaTypeText()
    }

    override fun onDataLoaded(count: Int) {
        super.onDataLoaded(count)
        // The loaded item count fills the device_count format string in the title.
        findViewById<TextView>(ViewIds.title_text).text = getString(StringIds.device_count, count)
    }

    private fun onAddDeviceClick(view: View) {
        // Uses request code 100 and no extras; ActiveDeviceResultCallback reloads the first page
        // whatever data comes back.
        startActivityForResultWithExtras(ActiveDeviceActivity::class.java, 100, emptyArray(), ActiveDeviceResultCallback(this))
    }

    private fun onSearchClick(view: View) {
        showSearchPopup()
    }

    private fun showSearchPopup() {
        val popup = SearchPopup(this)
        // Pre-fills the popup with the current filter so the user edits it instead of starting
        // blank.
        popup.droneId = viewModel.droneId
        popup.setConfirmListener {
            // The filter is copied back only on confirm, then onStart is called so the list loads
            // again with it.
            viewModel.droneId = popup.droneId
            viewModel.onStart()
        }
        // The popup is anchored to the toolbar.
        PopupDefaults.PopupBuilder(this)
                .setAttachView(findViewById<Toolbar>(ViewIds.toolbar))
                .applyConfig(popup)
                .show()
    }
}
