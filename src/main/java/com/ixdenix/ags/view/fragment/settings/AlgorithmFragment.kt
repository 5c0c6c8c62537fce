/*
 * Builds ten adjustable flight parameters, shows them in a list through a ParamAdapter, refreshes
 * them from the drone's parameter LiveData, and writes a user's change back after a confirmation
 * dialog. Each parameter's id is its array slot. That id picks both the telemetry index read in
 * the observer and the write call in onParamChanged, so the two mappings have to change together.
 * storedValues keeps one value per slot, and applyStoredValues copies it back over the list.
 * bindListView must run before onParamChanged, because it initialises params, storedValues and
 * adapter.
 */
package com.ixdenix.ags.view.fragment.settings

import android.content.Context
import android.widget.ListView
import com.ixdenix.ags.view.dialog.MessageDialog
import com.ixdenix.ags.view.fragment.ListBaseFragment
import app.ui.param.ParamAdapter
import app.ui.param.ParamAdapter.NumberParameter
import app.ui.param.ParamAdapter.Parameter
import app.ui.param.ParamAdapter.RadioParameter
import com.ixdenix.ags.R
import app.viewmodel2.DroneModel

class AlgorithmFragment : ListBaseFragment(), ParamAdapter.OnParamChangeListener {

    /**
     * Indexed by parameter id; the array is filled once in bindListView, and after that only the
     * values of its entries change.
     */
    private lateinit var params: Array<Parameter>
    /**
     * Parallel to params by index; it is seeded from the initial values and then updated on each
     * telemetry snapshot and each write to a session.
     */
    private lateinit var storedValues: FloatArray
    private lateinit var adapter: ParamAdapter

    override fun bindListView(context: Context, list: ListView) {
        // Sized to the exact number of parameters created below; requireNoNulls throws if a slot
        // is left empty, so adding a parameter means enlarging this array too.
        val createdParams = arrayOfNulls<Parameter>(10)
        var index = 0

        // Each parameter's id is its slot in the array.
        createdParams[index++] = RadioParameter(
            index - 1, getString(R.string.param_algorithm_noise), 0,
            intArrayOf(5, 6, 0, 1, 2), resources.getStringArray(R.array.param_noise_suppression)
        )

        createdParams[index++] = RadioParameter(
            index - 1, getString(R.string.param_algorithm_motor), 1100,
            intArrayOf(1100, 1150, 1200, 1250, 1300), resources.getStringArray(R.array.param_motor_idle)
        )

        createdParams[index++] = NumberParameter(
            index - 1, getString(R.string.param_algorithm_takeoff_speed),
            1400f, 1100f, 1650f, 10f, 0
        )

        createdParams[index++] = RadioParameter(
            index - 1, getString(R.string.param_algorithm_freeze), 0,
            intArrayOf(0, 1), resources.getStringArray(R.array.param_switch)
        )

        createdParams[index++] = NumberParameter(
            index - 1, getString(R.string.param_algorithm_fsense),
            1f, 0f, 100f, 1f, 0
        )

        createdParams[index++] = NumberParameter(
            index - 1, getString(R.string.param_algorithm_bsense),
            1f, 0f, 100f, 1f, 0
        )

        createdParams[index++] = NumberParameter(
            index - 1, getString(R.string.param_algorithm_gsense),
            1f, 0f, 100f, 1f, 0
        )

        createdParams[index++] = NumberParameter(
            index - 1, getString(R.string.param_pid_brake),
            20f, 10f, 30f, 1f, 0
        )

        createdParams[index++] = NumberParameter(
            index - 1, getString(R.string.param_fly_fence_height),
            10f, 10f, 300f, 1f, 0, false
        )

        createdParams[index++] = NumberParameter(
            index - 1, getString(R.string.param_fly_fence_radius),
            1000f, 500f, 2000f, 50f, 0, false
        )

        // All ten slots are filled above, so this yields a non-null array of the same size.
        params = createdParams.requireNoNulls()
        setParams(params)

        // Seeded before any telemetry arrives, so a restore works even when no session has
        // reported values yet.
        storedValues = FloatArray(params.size) { params[it].value }
        adapter = ParamAdapter(context, params)
        list.adapter = adapter
        adapter.setListener(this)

        // On each non-null snapshot, every slot is overwritten from its fixed telemetry index and
        // then copied into storedValues, so a later restore returns to the drone's reported
        // values; a null snapshot leaves the list unchanged.
        observeLiveData(DroneModel.paramLiveData) { telemetry ->
            if (telemetry != null) {
                params[0].value = telemetry.getFloat(33)
                params[1].value = telemetry.getFloat(3)
                params[2].value = telemetry.getFloat(51)
                params[3].value = telemetry.getFloat(53)
                params[4].value = telemetry.getFloat(57)
                params[5].value = telemetry.getFloat(58)
                params[6].value = telemetry.getFloat(73)
                params[7].value = telemetry.getFloat(52)
                params[8].value = telemetry.getFloat(19)
                params[9].value = telemetry.getFloat(20)

                for (i in params.indices) {
                    storedValues[i] = params[i].value
                }
                adapter.notifyDataSetChanged()
            }
        }

        // With no active session, telemetry is not started and the list keeps its initial values.
        DroneModel.getActiveDroneSession()?.startTelemetry()
    }

    fun setParams(params: Array<Parameter>) {
    }

    /**
     * The dialog's negative listener records the value in storedValues and sends it through the
     * call chosen by id. Both happen only when an active session exists. Ids 3 to 7 are truncated
     * with toInt, so 12.7 is sent as 12. Any id outside 0 to 9 reaches the empty else branch, so
     * only storedValues is updated. The positive listener puts the stored values back over the
     * list.
     */
    override fun onParamChanged(param: Parameter) {
        MessageDialog(requireContext(), getString(R.string.confirm_change))
            .setNegativeListener {
                DroneModel.getActiveDroneSession()?.let { session ->
                    storedValues[param.id] = param.value
                    when (param.id) {
                        0 -> session.setFloatParam(33, param.value)
                        1 -> session.setFloatParam(3, param.value)
                        2 -> session.setFloatParam(51, param.value)
                        3 -> session.setPair(53, param.value.toInt())
                        4 -> session.setPair(57, param.value.toInt())
                        5 -> session.setPair(58, param.value.toInt())
                        6 -> session.setPair(73, param.value.toInt())
                        7 -> session.setPair(52, param.value.toInt())
                        8 -> DroneModel.getActiveDroneSession()?.setFloatParam(
                            19,
                            param.value
                        )
                        9 -> DroneModel.getActiveDroneSession()?.setFloatParam(
                            20,
                            param.value
                        )
                        else -> {}
                    }
                }
            }
            .setPositiveListener {
                applyStoredValues()
            }
            .show()
    }

    /**
     * Overwrites every displayed value with its stored copy and redraws the list.
     */
    private fun applyStoredValues() {
        for (i in params.indices) {
            params[i].value = storedValues[i]
        }
        adapter.notifyDataSetChanged()
    }

    companion object
}
