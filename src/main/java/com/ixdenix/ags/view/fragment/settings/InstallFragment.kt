/*
 * Builds the installation settings list for the drone: a position choice, an illustrated install
 * guide, an RTK position picker and nine numeric X/Y/Z values for RTK, GPS and IMU. Values come in
 * from DroneModel.paramLiveData into params, and the adapter reports user edits back through
 * onParamChanged. The stored array holds the last confirmed or received values and acts as the
 * shared baseline: confirming an edit writes it to the drone session and to stored, while
 * cancelling copies stored back into params. bindListView must run before onParamChanged, because
 * it creates params, stored and adapter.
 */
package com.ixdenix.ags.view.fragment.settings

import android.app.Dialog
import android.content.Context
import android.widget.ListView
import com.ixdenix.ags.R
import com.ixdenix.ags.view.dialog.ConfirmDialog
import com.ixdenix.ags.view.dialog.MessageDialog
import com.ixdenix.ags.view.fragment.ListBaseFragment
import app.viewmodel2.DroneModel
import app.ui.param.ParamAdapter

class InstallFragment : ListBaseFragment(), ParamAdapter.OnParamChangeListener {

    private lateinit var params: Array<ParamAdapter.Parameter>
    /**
     * Indexed like params, and onParamChanged writes it at param.id, so each id handled there must
     * equal its position in params.
     */
    private lateinit var stored: FloatArray
    private lateinit var adapter: ParamAdapter

    override fun bindListView(context: Context, list: ListView) {
        val iconsDesc = arrayOf(R.drawable.install_first, R.drawable.install_second, R.drawable.install_third)
        val titles = arrayOf(
            getString(R.string.param_install_first),
            getString(R.string.param_install_second),
            getString(R.string.param_install_third)
        )

        val rtkDesc = arrayOf(R.drawable.rtk_pos_first, R.drawable.rtk_pos_second, R.drawable.rtk_pos_third, R.drawable.rtk_pos_fourth)
        val rtkPositions = resources.getStringArray(R.array.param_rtk_pos)

        // Tapping an icon or image option opens a ConfirmDialog for that index; for example, index
        // 1 in the RTK picker shows rtk_pos_second with the second param_rtk_pos title.
        params = arrayOf(
            ParamAdapter.RadioParameter(
                0, getString(R.string.param_algorithm_position), 1, intArrayOf(1, 3, 4, 2, 5), resources.getStringArray(R.array.param_install_position)
            ),
            ParamAdapter.IconParameter(
                R.drawable.install_first, getString(R.string.param_install_desc), 0, titles, iconsDesc, true
            ) { index ->
                ConfirmDialog(requireContext(), iconsDesc[index], titles[index], null, false).show()
            },
            ParamAdapter.ImageParameter(
                2, getString(R.string.param_algorithm_rtk_pos), 0, arrayOf(0, 1, 2, 3), rtkPositions, rtkDesc, true, null,
            ) { index ->
                ConfirmDialog(requireContext(), rtkDesc[index], rtkPositions[index], null, false).show()
            },
            ParamAdapter.NumberParameter(3, getString(R.string.param_algorithm_rtk_x), 0f, -125f, 125f, 1f, 0),
            ParamAdapter.NumberParameter(4, getString(R.string.param_algorithm_rtk_y), 0f, -125f, 125f, 1f, 0),
            ParamAdapter.NumberParameter(5, getString(R.string.param_algorithm_rtk_z), 0f, -125f, 125f, 1f, 0),
            ParamAdapter.NumberParameter(6, getString(R.string.param_algorithm_gps_x), 0f, -125f, 125f, 1f, 0),
            ParamAdapter.NumberParameter(7, getString(R.string.param_algorithm_gps_y), 0f, -125f, 125f, 1f, 0),
            ParamAdapter.NumberParameter(8, getString(R.string.param_algorithm_gps_z), 0f, -125f, 125f, 1f, 0),
            ParamAdapter.NumberParameter(9, getString(R.string.param_install_imu_x), 0f, -125f, 125f, 1f, 0),
            ParamAdapter.NumberParameter(10,getString(R.string.param_install_imu_y),0f,-125f, 125f, 1f, 0),
            ParamAdapter.NumberParameter(11,getString(R.string.param_install_imu_z),0f,-125f, 125f, 1f, 0),
        )

        setParams(params)
        // The baseline starts from the parameters' initial values, so a cancel before any
        // telemetry arrives restores those defaults.
        stored = FloatArray(params.size) { index -> params[index].value }
        adapter = ParamAdapter(context, params)
        list.setAdapter(adapter)
        adapter.setListener(this)

        // Each non-null event overwrites the displayed values from their drone keys; for example,
        // key 41 feeds the RTK picker at index 2 and keys 59 to 61 feed the GPS values. Index 1,
        // the guide, is not set here, and a null event is ignored.
        observeLiveData(DroneModel.paramLiveData) {
            it?.let { event ->
                params[0].value = event.getFloat(2)
                params[2].value = event.getFloat(41)
                params[3].value = event.getFloat(38)
                params[4].value = event.getFloat(39)
                params[5].value = event.getFloat(40)
                params[6].value = event.getFloat(59)
                params[7].value = event.getFloat(60)
                params[8].value = event.getFloat(61)
                params[9].value = event.getFloat(63)
                params[10].value = event.getFloat(64)
                params[11].value = event.getFloat(65)
                // Received values become the new baseline, so a later cancel reverts to what the
                // drone last reported.
                params.indices.forEach { stored[it] = params[it].value }
                adapter.notifyDataSetChanged()
            }
        }
        // Telemetry starts only after the observer is registered, and only if a session exists.
        DroneModel.activeDroneSession?.startTelemetry()
    }

    fun setParams(params: Array<ParamAdapter.Parameter>) {}

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onParamChanged(param: ParamAdapter.Parameter) {
        // Without an active session the edit is neither confirmed nor reverted, so the list keeps
        // showing the unsent value.
        val session = DroneModel.activeDroneSession ?: return
        val dialog: Dialog = if (param.id == 2) {
            // RTK位置参数，显示示意图确认
            val imageParam = param as ParamAdapter.ImageParameter
            // The picture and title are looked up by the chosen value, so it must fall within the
            // four RTK entries; choosing value 2 shows rtk_pos_third with the third position name.
            ConfirmDialog(
                requireContext(), imageParam.images[param.value.toInt()], imageParam.titles[param.value.toInt()],
                getString(R.string.install_rtk_hint)
            )
                .setOnConfirm {
                    // stored is updated together with the write to key 41, so this choice survives
                    // a later cancel.
                    stored[param.id] = param.value
                    session.setFloatParam(41, param.value)
                }
                .setOnCancel { applyStoredValues() }
        } else {
            MessageDialog(requireContext(), getString(R.string.confirm_change))
                .setNegativeListener {
                    // The session is read again when the button is pressed; if it is gone, nothing
                    // is sent and stored keeps its old value.
                    val currentSession = DroneModel.activeDroneSession ?: return@setNegativeListener
                    stored[param.id] = param.value
                    // Ids 0 and 3 to 5 are sent as floats, while ids 6 to 11 are truncated to Int
                    // and sent with setPair, so a GPS X of 12.7 goes out as 12 under key 59. Any
                    // other id only updates stored.
                    when (param.id) {
                        0 -> currentSession.setFloatParam(2, param.value)
                        3 -> currentSession.setFloatParam(38, param.value)
                        4 -> currentSession.setFloatParam(39, param.value)
                        5 -> currentSession.setFloatParam(40, param.value)
                        6 -> currentSession.setPair(59, param.value.toInt())
                        7 -> currentSession.setPair(60, param.value.toInt())
                        8 -> currentSession.setPair(61, param.value.toInt())
                        9 -> currentSession.setPair(63, param.value.toInt())
                        10 -> currentSession.setPair(64, param.value.toInt())
                        11 -> currentSession.setPair(65, param.value.toInt())
                    }
                }
                .setPositiveListener { applyStoredValues() }
        }
        dialog.show()
    }

    /**
     * Rolls back every row, not just the edited one, then redraws the list.
     */
    private fun applyStoredValues() {
        params.indices.forEach { params[it].value = stored[it] }
        adapter.notifyDataSetChanged()
    }

    companion object

}
