/*
 * Lists the report's drones as checkable "droneId/droneName" strings and keeps the checked ones
 * directly in the activity's droneSelections. createViewModel2 binds the activity-scoped ViewModel
 * to the activity's taskId and points select at that same list. As a result, clicks and index
 * callbacks edit the activity's state with no copy step. createViewModel2 must run before
 * onItemClick, onIndexChanged or bindItem, because select is lateinit and throws until it is
 * assigned.
 */
package com.ixdenix.ags.view.fragment.tftz

import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import app.ags.net.AgsNet
import app.ids.LayoutIds
import app.ids.ViewIds
import app.viewmodel2.ListViewModel

import callbacks.IndexCallback

import com.ixdenix.ags.view.activity.tftz.TftzReportFilterActivity
import com.ixdenix.ags.view.fragment.SimpleRecyclerFragment

import rtsp.ViewHolderAdapter

class DronesFragment : SimpleRecyclerFragment<String, DronesFragment.DroneViewHolder>(LayoutIds.fragmentRecycler), IndexCallback {

    /**
     * This holds the activity's own list object, not a copy; a drone counts as selected only when
     * its exact "id/name" string is present.
     */
    private lateinit var select: MutableList<String>

    // 0 clears the selection, 1 selects every loaded drone
    override fun onIndexChanged(index: Int) {
        when (index) {
            0 -> {
                select.clear()
            }
            1 -> {
                select.clear()
                // Only the drones already loaded are added.
                select += getDataList()
            }
        }
        refreshAdapter()
    }

    override fun createViewModel2(): ListViewModel<String> {
        val activity = activity as TftzReportFilterActivity
        // The !! throws if the fragment is detached when this runs.
        return ViewModelProvider(this.activity!!).get(ViewModel::class.java).apply {
            this.setAccountId(activity.taskId)
            this@DronesFragment.select = activity.droneSelections
        }
    }

    override fun createAdapter(): ViewHolderAdapter<String, DroneViewHolder> = DronesAdapter()

    override fun onItemClick(position: Int, item: String) {
        // The contains check stops a repeated click from adding the same drone twice.
        if (select.contains(item)) {
            select.remove(item)
        } else {
            select.add(item)
        }
        refreshAdapter()
    }

    private inner class DronesAdapter : ViewHolderAdapter<String, DroneViewHolder>(LayoutIds.itemCheckable) {
        override fun holderFromView(view: View): DroneViewHolder {
            return DroneViewHolder(view)
        }

        override fun bindItem(holder: DroneViewHolder, elem: String) {
            holder.nameText.text = elem
            holder.selectBox.isChecked = select.contains(elem)
        }
    }

    class DroneViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameText = view.findViewById<TextView>(ViewIds.itemName)
        val selectBox = view.findViewById<CheckBox>(ViewIds.itemCheck)
    }

    class ViewModel : ListViewModel<String>() {
        private var accountId = 0L

        fun setAccountId(accountId: Long) {
            this.accountId = accountId
        }

        // Flattens the drones of every brief into "droneId/droneName" entries
        override suspend fun fetchData(): Pair<List<String>?, String?> {
            val (droneBriefs, err) = AgsNet.getTftzDroneBriefs(accountId)
            // An error returns no list at all, even if some briefs came back.
            if (err != null) {
                return null to err
            }
            val drones = mutableListOf<String>()
            // A null brief list or a null drones list is skipped, so a call with no error and no
            // briefs yields an empty list, and a drone with id 5 and no name becomes "5/".
            droneBriefs?.forEach { brief ->
                brief.drones?.let { droneList ->
                    droneList.forEach { drone ->
                        drones.add("${drone.droneId}/${drone.droneName ?: ""}")
                    }
                }
            }
            return drones to null
        }
    }
}
