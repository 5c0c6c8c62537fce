/*
 * Shows nine numeric tuning values in a list, fills them from the drone's parameter table, and
 * sends a single edited value to the active drone session once the user confirms it. bindListView
 * builds the rows with their starting values, wraps them in ParamAdapter, registers this fragment
 * as the change listener, copies the values into saved, then observes paramTableLiveData and asks
 * the drone for the table. applyPidData copies chosen table entries into the rows and refreshes
 * saved. onParamChanged turns a row id into a command number and opens a dialog whose buttons
 * either commit the value or restore it from saved.
 */
package com.ixdenix.ags.view.fragment.settings

import android.content.Context
import android.view.View
import android.widget.ListView
import com.ixdenix.ags.view.dialog.MessageDialog
import com.ixdenix.ags.view.fragment.ListBaseFragment
import app.ids.StringIds
import app.ui.param.ParamAdapter
import app.protocol.ArrayPointTable
import app.list.ToolbarActivity
import app.viewmodel2.DroneModel

class PidFragment : ListBaseFragment(), ParamAdapter.OnParamChangeListener {
    private lateinit var params: Array<ParamAdapter.Parameter?>
    private lateinit var adapter: ParamAdapter
    private lateinit var saved: FloatArray

    private lateinit var attachedView: View


    override fun bindListView(context: Context, list: ListView) {
        val activity: ToolbarActivity = requireActivity() as ToolbarActivity
        // The toolbar text asks the drone for the table again when tapped; its view is kept so
        // onDestroyView can remove it from the shared toolbar.
        attachedView = activity.addToolbarText(StringIds.toolbar_read) {
            showHelp()
        }

        // Each row's id must equal its array slot, because saved is indexed by parameter.id and
        // onParamChanged switches on the same ids.
        params = arrayOfNulls(9)
        params[0] = ParamAdapter.NumberParameter(
            0, getString(StringIds.param_pid_rp_base), 60.0f, 60.0f, 300.0f, 1.0f, 0
        )
        params[1] = ParamAdapter.NumberParameter(
            1, getString(StringIds.param_pid_y), 120.0f, 120.0f, 600.0f, 1.0f, 0
        )
        params[2] = ParamAdapter.NumberParameter(
            2, getString(StringIds.param_pid_rpy), 200.0f, 200.0f, 600.0f, 1.0f, 0
        )
        params[3] = ParamAdapter.NumberParameter(
            3, getString(StringIds.param_pid_rp_damping), 0.0f, 0.0f, 25.0f, 1.0f, 0
        )
        params[4] = ParamAdapter.NumberParameter(
            4, getString(StringIds.param_pid_y_damping), 0.0f, 0.0f, 15.0f, 1.0f, 0
        )
        params[5] = ParamAdapter.NumberParameter(
            5, getString(StringIds.param_pid_height), 10.0f, 5.0f, 70.0f, 1.0f, 0
        )
        params[6] = ParamAdapter.NumberParameter(
            6, getString(StringIds.param_pid_vspeed), 200.0f, 200.0f, 400.0f, 1.0f, 0
        )
        params[7] = ParamAdapter.NumberParameter(
            7, getString(StringIds.param_pid_hspeed_dumping), 10.0f, 0.0f, 70.0f, 1.0f, 0
        )
        params[8] = ParamAdapter.NumberParameter(
            8, getString(StringIds.param_pid_hspeed), 50.0f, 50.0f, 200.0f, 1.0f, 0
        )
        // requireNoNulls throws if any of the nine slots was left unfilled.
        adapter = ParamAdapter(context, params.requireNoNulls())
        list.adapter = adapter
        adapter.setListener(this)
        // saved holds the last received or confirmed value per row, which is what a rejected edit
        // reverts to.
        saved = FloatArray(params.size)
        for (i in params.indices) {
            saved[i] = params[i]!!.value
        }
        observeLiveData(
            DroneModel.paramTableLiveData,
            { result: ArrayPointTable? -> this.applyPidData(result) })
        // Only sends the request; the reply arrives later through the observer on
        // paramTableLiveData.
        showHelp()
    }


    override fun onDestroyView() {
        val activity: ToolbarActivity = requireActivity() as ToolbarActivity
        activity.removeViewOnToolbar(attachedView)
        super.onDestroyView()
    }

    private fun showHelp() {
        val drone = DroneModel.getActiveDroneSession()
        // Without an active session nothing is requested and the rows keep their starting values.
        if (drone != null) drone.requestPidTable()
    }

    private fun applyPidData(result: ArrayPointTable?) {
        if (result == null) return
        // Table positions do not follow row order: row 5 reads entry 12 while row 6 reads entry
        // 11.
        params[0]!!.value = result.floatValueAt(1)
        params[1]!!.value = result.floatValueAt(3)
        params[2]!!.value = result.floatValueAt(4)
        params[3]!!.value = result.floatValueAt(7)
        params[4]!!.value = result.floatValueAt(9)
        params[5]!!.value = result.floatValueAt(12)
        params[6]!!.value = result.floatValueAt(11)
        params[7]!!.value = result.floatValueAt(16)
        params[8]!!.value = result.floatValueAt(15)
        // Values from the drone become the new baseline, so a later revert goes back to them
        // rather than to the starting values.
        for (i in params.indices) {
            saved[i] = params[i]!!.value
        }
        adapter.notifyDataSetChanged()
    }

    override fun onParamChanged(param: ParamAdapter.Parameter) {
        var pid = 0
        // Row ids outside 0 to 8 return here without opening a dialog.
        when (param.id) {
            0 -> pid = 31
            1 -> pid = 3
            2 -> pid = 30
            3 -> pid = 32
            4 -> pid = 9
            5 -> pid = 33
            6 -> pid = 11
            7 -> pid = 16
            8 -> pid = 15
            else -> return
        }
        showParamDialog(param, pid)
    }

    private fun showParamDialog(parameter: ParamAdapter.Parameter, pid: Int) {
        MessageDialog(
            requireContext(),
            getString(StringIds.param_confirm, parameter.title, parameter.value)
        ).setCancelable2(false)
            .setNegativeListener {
                // The negative button commits: the value becomes the new baseline and is sent
                // truncated by toInt, so 60.7 goes out as 60.
                saved[parameter.id] = parameter.value
                val drone = DroneModel.getActiveDroneSession()
                drone?.setPairCmd(pid, parameter.value.toInt())
            }
            .setPositiveListener {
                // The positive button restores the baseline and redraws the list so the row shows
                // the old value.
                parameter.value = saved[parameter.id]
                adapter.notifyDataSetChanged()
            }
            .show()
    }

    companion object
}
