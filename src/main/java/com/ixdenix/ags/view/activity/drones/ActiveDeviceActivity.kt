/*
 * Shows a paged list of the activation status of the drones that DroneModel currently tracks, and
 * lets the user ask the server to activate one of them. createViewModel2 fills the view model's
 * serial list before handing it to the base list activity, and fetchData then queries AgsNet with
 * those serials. After each load, onDataLoaded writes the total into the toolbar title. Tapping an
 * item opens a confirmation dialog, and the dialog's negative listener launches the activation
 * call and shows its result as a toast.
 */
package com.ixdenix.ags.view.activity.drones

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.format.showToast
import app.ids.LayoutIds
import app.ids.ResourceIds
import app.ids.StringIds
import app.ids.ViewIds
import app.list.PagedListActivity
import app.log.loadImage
import app.viewmodel2.DroneModel
import app.viewmodel2.ListViewModel
import app.ags.net.AgsNet
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ixdenix.ags.model.DroneStatus
import com.ixdenix.ags.view.dialog.ConfirmDialog
import rtsp.ViewHolderAdapter

class ActiveDeviceActivity: PagedListActivity<DroneStatus, ActiveDeviceActivity.DeviceViewHolder>(LayoutIds.activityActiveDevice) {

    override fun onItemClicked(position: Int, item: DroneStatus) {
        // Items with activeStatus 2 ignore clicks; the adapter shows their status label for the
        // same value.
        if (item.activeStatus == 2) {
            return
        }
        val message = getString(StringIds.activeDevicePopInfo)
        ConfirmDialog(this, getString(StringIds.activeDevicePopTitle, item.droneId), message).setNegativeListener {
            val droneName = item.droneId
            launch {
                // The server answers with an error message, or null on success
                val error = AgsNet.activateDrone(droneName)
                if (error != null) {
                    showToast(error)
                } else {
                    showToast(getString(StringIds.activeSuccess))
                }
            }

        }.show()
    }

    override fun createAdapter(): ViewHolderAdapter<DroneStatus, DeviceViewHolder> {
        return DeviceAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The base onCreate is named explicitly with the PagedListActivity qualifier before the
        // activity hides the floating action button.
        super<PagedListActivity>.onCreate(savedInstanceState)
        findViewById<FloatingActionButton>(ViewIds.fab).visibility = View.GONE
    }

    override fun createViewModel2(): ListViewModel<DroneStatus> {
        val vm = ViewModelProvider(this)[ActiveDeviceViewModel::class.java]
        // A null tracked list gives an empty names list, so no request is sent; the !! throws if
        // any tracked id has no drone or no serial.
        vm.names = DroneModel.trackListLiveData.value?.map {
            DroneModel.getDrone(it)?.serial!!
        }.orEmpty()
        return vm
    }

    override fun onDataLoaded(total: Int) {
        // The count goes in as a format argument wrapped in parentheses, so a total of 3 passes
        // "(3)".
        findViewById<TextView>(ViewIds.toolbarTitle).text = getString(StringIds.activeDeviceCount, "($total)")
    }

    private class DeviceAdapter : ViewHolderAdapter<DroneStatus, DeviceViewHolder>(LayoutIds.itemActiveDevice) {

        override fun bindItem(holder: DeviceViewHolder, elem: DroneStatus) {
            holder.header.loadImage(null, ResourceIds.defaultHeader, ResourceIds.defaultHeader)
            holder.name.text = elem.droneId
            holder.status.isVisible = elem.activeStatus == 2
            // Missing name or phone falls back to "--", so a null name with phone "123" shows "--
            // (123)".
            holder.account.text = "${elem.yyAccountName ?: "--"} (${elem.yyAccountPhone ?: "--"})"
        }


        override fun holderFromView(view: View) = DeviceViewHolder(view)

    }

    class DeviceViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(ViewIds.name)
        val header: ImageView = view.findViewById(ViewIds.header)
        val status: TextView = view.findViewById(ViewIds.status)
        val account: TextView = view.findViewById(ViewIds.account)
    }


    class ActiveDeviceViewModel: ListViewModel<DroneStatus>()  {

        var names = emptyList<String>()

        /**
         * With no serials it returns an empty list and a null message without a network call;
         * otherwise a null server list becomes empty and null entries are dropped.
         */
        override suspend fun fetchData(): Pair<List<DroneStatus>, String?> {
            val (drones, message) =
                if (names.isEmpty()) {
                    Pair(emptyList<DroneStatus>(), null)
                } else {
                    AgsNet.getDroneStatuses(names)
                }
            return Pair(drones.orEmpty().filterNotNull(), message)
        }

    }
}
