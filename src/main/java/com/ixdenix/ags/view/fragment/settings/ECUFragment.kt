/*
 * Shows six editable numeric ECU values, each from -100 to 100 in steps of 1, and keeps a saved
 * baseline for each row. Values arrive from DroneModel.paramLiveData at keys 74 to 79 and
 * overwrite both the shown value and the baseline. An edit opens a non-cancelable confirm dialog.
 * Its negative button sends the value with setPair and adopts it as the baseline, and its positive
 * button restores the baseline. A toolbar refresh action asks for telemetry again, and
 * onDestroyView removes that action from the toolbar.
 */
package com.ixdenix.ags.view.fragment.settings

import app.ui.param.ParamAdapter
import app.ui.param.ParamAdapter.NumberParameter
import app.ui.param.ParamAdapter.OnParamChangeListener
import app.ui.param.ParamAdapter.Parameter
import android.content.Context
import android.view.View
import android.widget.ListView
import app.list.ToolbarActivity
import com.ixdenix.ags.view.dialog.ConfirmDialog
import com.ixdenix.ags.view.fragment.ListBaseFragment
import app.ids.StringIds
import app.viewmodel2.DroneModel

class ECUFragment : ListBaseFragment(), OnParamChangeListener {

    private lateinit var adapter: ParamAdapter
    private lateinit var params: Array<Parameter>
    /**
     * Last value known to be on the device, one per row and indexed by list position; since the
     * parameter ids 0 to 5 equal their positions, showParamDialog can index it by param.id.
     */
    private lateinit var saved: FloatArray
    private lateinit var attachedView: View

    override fun bindListView(context: Context, list: ListView) {
        attachedView = (activity as ToolbarActivity).addToolbarText(StringIds.refresh) { refreshData() }

        val idleTitle1 = getString(StringIds.param_ecu_idle1)
        val idleTitle2 = getString(StringIds.param_ecu_idle2)
        val idleTitle3 = getString(StringIds.param_ecu_idle3)
        val idleTitle4 = getString(StringIds.param_ecu_idle4)
        val idleTitle5 = getString(StringIds.param_ecu_idle5)
        val idleTitle6 = getString(StringIds.param_ecu_idle6)

        params = arrayOf<Parameter>(
            NumberParameter(0, idleTitle1, 0f, -100f, 100f, 1f, 0),
            NumberParameter(1, idleTitle2, 0f, -100f, 100f, 1f, 0),
            NumberParameter(2, idleTitle3, 0f, -100f, 100f, 1f, 0),
            NumberParameter(3, idleTitle4, 0f, -100f, 100f, 1f, 0),
            NumberParameter(4, idleTitle5, 0f, -100f, 100f, 1f, 0),
            NumberParameter(5, idleTitle6, 0f, -100f, 100f, 1f, 0)
        )

        adapter = ParamAdapter(context, params)
        list.setAdapter(adapter)
        adapter.setListener(this)

        // Seeds the baseline with the initial 0 values, so a revert before any data has arrived
        // restores 0.
        saved = FloatArray(params.size)
        for (i in params.indices) {
            saved[i] = params[i].value
        }
        observeLiveData(DroneModel.paramLiveData) { info ->
            info?.let {
                params[0].value = it.getFloat(74)
                params[1].value = it.getFloat(75)
                params[2].value = it.getFloat(76)
                params[3].value = it.getFloat(77)
                params[4].value = it.getFloat(78)
                params[5].value = it.getFloat(79)

                for (i in params.indices) {
                    saved[i] = params[i].value
                }
                adapter.notifyDataSetChanged()
            }
        }
        refreshData()
    }

    private fun refreshData() {
        DroneModel.activeDroneSession()?.startTelemetry()
    }

    /**
     * Removes the refresh action that bindListView added, so it does not stay on the activity's
     * toolbar after this view is gone.
     */
    override fun onDestroyView() {
        val toolbarActivity = activity as ToolbarActivity
        toolbarActivity.removeViewOnToolbar(attachedView)
        super.onDestroyView()
        releaseResources()
    }

    /**
     * Maps row ids 0..5 to device keys 74..79, the same keys bindListView reads; any other id
     * returns early and no dialog is shown.
     */
    override fun onParamChanged(param: Parameter) {
        val index = when (param.id) {
            0 -> 74
            1 -> 75
            2 -> 76
            3 -> 77
            4 -> 78
            5 -> 79
            else -> return
        }
        showParamDialog(param, index)
    }

    private fun showParamDialog(param: Parameter, index: Int) {
        val content = getString(StringIds.param_confirm, param.title, param.value)
        ConfirmDialog(requireContext(), content).cancelable(false)
            .setNegativeListener {
                saved[param.id] = param.value
                // The float is truncated to Int before sending, so 12.7 would go out as 12; with
                // no active session only the baseline is updated.
                DroneModel.activeDroneSession()?.setPair(index, param.value.toInt())
            }
            .setPositiveListener {
                param.value = saved[param.id]
                adapter.notifyDataSetChanged()
            }.show()
    }

    override fun releaseResources() {
        views2.clear()
    }
    private val views2: MutableMap<Int, View> = mutableMapOf()

    companion object
}
