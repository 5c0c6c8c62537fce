/*
 * Shows a list of flight parameters and keeps it in step with the active drone session.
 * bindListView builds 22 parameters, copies their values into saved, and subscribes to settings,
 * status and battery live data. Settings events overwrite every row and replace the snapshot. A
 * user edit either opens a dialog that commits the value or restores it from saved, or is sent to
 * the session straight away. Status updates show or hide the warning rows and change their titles,
 * using a flag that battery reports set.
 */
package com.ixdenix.ags.view.fragment.settings

import android.content.Context
import android.widget.ListView
import com.ixdenix.ags.view.dialog.MessageDialog
import com.ixdenix.ags.view.fragment.ListBaseFragment
import app.protocol.BeaconRecord
import app.protocol.BeaconList
import app.protocol.CalibrationEvent
import app.protocol.ExtendedStatus
import com.ixdenix.ags.R
import app.ui.param.ParamAdapter
import util.ContextHelper
import app.viewmodel2.DroneModel

/**
 * 飞行参数设置
 */
class FlyFragment : ListBaseFragment(), ParamAdapter.OnParamChangeListener {
    /**
     * Last mode read from the status feed. It starts at 0, so a first report of mode 0 changes no
     * visibility and the rows keep their construction state.
     */
    private var lastFlightMode = 0
    /**
     * Last committed value of each parameter, indexed by parameter id. showEditDialog reads it to
     * restore a rejected edit.
     */
    private lateinit var saved: FloatArray
    private lateinit var adapter: ParamAdapter
    private lateinit var contextHelper: ContextHelper
    /**
     * Set to true by onBatteryInfo and never cleared. Only onFlightModeChanged reads it.
     */
    private var hasTtuBattery = false
    private lateinit var params: Array<ParamAdapter.Parameter>
    override fun bindListView(context: Context, list: ListView) { // 参数列表
        contextHelper = ContextHelper(context)
        // Ids run from 0 to 21 in array order. saved is indexed by param.id, so each id must stay
        // equal to its array position.
        params = arrayOf(
            ParamAdapter.NumberParameter(0, getString(R.string.param_fly_takeoff_height), 3f, 2f, 10f, 1f, 0),
            ParamAdapter.NumberParameter(1, getString(R.string.param_fly_gohome_height), 10f, 3f, 20f, 1f, 0),
            ParamAdapter.NumberParameter(2, getString(R.string.param_fly_warning1_volt), 44f, 10f, 90f, 0.1f, 1),
            ParamAdapter.NumberParameter(3, getString(R.string.param_fly_warning1_cap), 40f, 0f, 100f, 1f, 0, false), // 警告1容量
            ParamAdapter.RadioParameter(4, getString(R.string.param_fly_warning1_action), 0, intArrayOf(0, 1, 2), resources.getStringArray(R.array.param_protect_action1)),
            ParamAdapter.NumberParameter(5, getString(R.string.param_fly_warning2_volt), 42f, 10f, 90f, 0.1f, 1),
            ParamAdapter.NumberParameter(6, getString(R.string.param_fly_warning2_cap), 30f, 0f, 100f, 1f, 0, false),
            ParamAdapter.RadioParameter(7, getString(R.string.param_fly_warning2_action), 1, intArrayOf(0, 1, 2, 3), resources.getStringArray(R.array.param_protect_action2)),
            ParamAdapter.RadioParameter(8, getString(R.string.param_fly_manual_direction), 2, intArrayOf(1, 2), resources.getStringArray(R.array.param_switch)),
            ParamAdapter.RadioParameter(9, getString(R.string.param_fly_manual_height), 2, intArrayOf(1, 2, 3), resources.getStringArray(R.array.param_manual_height)),
            ParamAdapter.NumberParameter(10, getString(R.string.param_fly_radar_argument), 10f, 0f, 25f, 1f, 0),
            ParamAdapter.NumberParameter(11, getString(R.string.param_fly_max_speed), 10f, 3f, 10f, 1f, 0),
            ParamAdapter.RadioParameter(12, getString(R.string.param_fly_dodge), 0, intArrayOf(1, 2), resources.getStringArray(R.array.param_dodge)),
            ParamAdapter.NumberParameter(13, getString(R.string.param_obstacle_dist), 10f, 2f, 20f, 1f, 0),
            ParamAdapter.NumberParameter(14, getString(R.string.param_fly_fence_height), 30f, 20f, 300f, 1f, 0),
            ParamAdapter.NumberParameter(15, getString(R.string.param_fly_fence_radius), 1000f, 500f, 2000f, 50f, 0),
            ParamAdapter.RadioParameter(16, getString(R.string.param_fly_drug_protect), 3, intArrayOf(1, 2, 3), resources.getStringArray(R.array.param_protect2_action)),
            ParamAdapter.RadioParameter(17, getString(R.string.param_fly_controller_protect), 3, intArrayOf(1, 3), resources.getStringArray(R.array.param_protect3_action)),
            ParamAdapter.RadioParameter(18, getString(R.string.param_fly_station_protect), 3, intArrayOf(1, 2, 3), resources.getStringArray(R.array.param_protect2_action)),
            ParamAdapter.RadioParameter(19, getString(R.string.param_done_act), 1, intArrayOf(0, 1), resources.getStringArray(R.array.param_done_action)),
            ParamAdapter.RadioParameter(20, getString(R.string.param_turn_type), 1, intArrayOf(0, 1, 2), resources.getStringArray(R.array.param_turn_type)),
                ParamAdapter.RadioParameter(21, getString(R.string.param_fly_head_direction), 1, intArrayOf(1, 2), resources.getStringArray(R.array.param_head_type)))
        setParams(params)
        // Snapshot of the construction values, so a revert made before any settings event restores
        // those values.
        saved = FloatArray(params.size)
        for (i in params.indices) { // 复制值
            saved[i] = params[i].value
        }
        this.adapter = ParamAdapter(context, params) // 列表适配器
        list.adapter = this.adapter
        adapter.setListener(this)
        // Each callback receives this fragment and the emitted value. Null values are ignored
        // inside the handlers.
        observeLiveData(DroneModel.paramLiveData) { event -> onSettingsLoaded(this, event) } // 监听设置
        // 监听机型更新
        observeLiveData(DroneModel.imuInfo) { info -> onFlightModeChanged(this, info)
        }
        // 监听电池信息
        observeLiveData(DroneModel.batteryLiveData) { info -> onBatteryInfo(this, info)
        }
        // With no active session, telemetry is not started and the rows keep their construction
        // values until a settings event arrives.
        DroneModel.activeDroneSession?.startTelemetry()
    }

    override fun onParamChanged(param: ParamAdapter.Parameter) { // 参数改变
        // Each id maps to a fixed protocol index, the same one onSettingsLoaded reads back. For
        // example, id 0 is written to and read from index 12. Ids 0 to 12 go through the confirm
        // dialog. Ids 13 to 21 are sent immediately.
        when (param.id) {
            0 -> { // 起飞高度
                showEditDialog(param, 12)
            }
            6 -> {
                showEditDialog(param, 37)
            }
            5 -> {
                showEditDialog(param, 7)
            }
            4 -> {
                showEditDialog(param, 6)
            }
            7 -> {
                showEditDialog(param, 8)
            }
            3 -> {
                showEditDialog(param, 36)
            }
            2 -> {
                showEditDialog(param, 5)
            }
            12 -> {
                showEditDialog(param, 35) // 避障
            }
            11 -> {
                showEditDialog(param, 16) // 最大速度
            }
            16 -> {
                // Sent without a dialog and without updating saved. The snapshot for this id
                // changes only on the next settings event.
                DroneModel.activeDroneSession?.setFloatParam(22, param.value)
            }
            1 -> {
                showEditDialog(param, 13) // 返航高度
            }
            8 -> {
                showEditDialog(param, 26)
            }
            9 -> {
                showEditDialog(param, 27)
            }
            10 -> {
                showEditDialog(param, 25)
            }
            13 -> { // 障碍距离
                DroneModel.activeDroneSession?.setFloatParam(49, param.value)
            }
            14 -> { // 电子围栏高度
                DroneModel.activeDroneSession?.setFloatParam(19, param.value)
            }
            15 -> { // 电子围栏距离
                DroneModel.activeDroneSession?.setFloatParam(20, param.value)
            }
            17 -> {
                DroneModel.activeDroneSession?.setFloatParam(10, param.value)
            }
            18 -> {
                DroneModel.activeDroneSession?.setFloatParam(11, param.value)
            }
            19 -> {
                DroneModel.activeDroneSession?.setFloatParam(44, param.value)
            }
            20 -> {
                DroneModel.activeDroneSession?.setFloatParam(50, param.value)
            }
            21 -> {
                DroneModel.activeDroneSession?.setFloatParam(80, param.value)
            }
            else -> {
            }
        }
    }

    /**
     * The adapter has already put the new value into param. The dialog decides whether that value
     * is sent or replaced by the snapshot.
     */
    private fun showEditDialog(param: ParamAdapter.Parameter, index: Int) { // 参数编辑弹窗
        val context: Context = requireContext()
        val message: String = getString(R.string.param_edit_title, param.title, param.value)
        // The dialog cannot be cancelled, so it ends only through a button. The edited value is
        // then either committed or restored, never left pending.
        MessageDialog(context, message)
            .setCancelable2(false)
            .setNegativeListener( {
                // 保存并下发新值
                saved[param.id] = param.value
                // saved is updated before the send, so it holds the new value even when no session
                // is active and nothing is sent.
                DroneModel.activeDroneSession?.setFloatParam(index, param.value)
            })
            .setPositiveListener( {
                // 还原
                param.value = saved[param.id]
                // Redraws the list so the restored value replaces the rejected edit on screen.
                adapter.notifyDataSetChanged()
            })
            .show()
    }

    /**
     * Copies each protocol index into its row using the same mapping as onParamChanged. For
     * example, index 13 goes to items[1] and index 49 to items[13]. A null event changes nothing.
     */
    private fun onSettingsLoaded(fragment: FlyFragment, event: CalibrationEvent?) {
        if (event != null) { // 应用设置
            val items = fragment.params
            items[0].value = event.getFloat(12) // 起飞高度
            items[1].value = event.getFloat(13) // 返航高度
            items[2].value = event.getFloat(5)
            items[3].value = event.getFloat(36)
            items[4].value = event.getFloat(6)
            items[5].value = event.getFloat(7)
            items[6].value = event.getFloat(37)
            items[7].value = event.getFloat(8)
            items[8].value = event.getFloat(26)
            items[9].value = event.getFloat(27)
            items[10].value = event.getFloat(25)
            items[11].value = event.getFloat(16) // 最大速度
            items[12].value = event.getFloat(35) //避障
            items[14].value = event.getFloat(19) // 电子围栏高度
            items[15].value = event.getFloat(20) // 电子围栏距离
            items[16].value = event.getFloat(22)
            items[17].value = event.getFloat(10)
            items[18].value = event.getFloat(11)
            items[19].value = event.getFloat(44)
            items[13].value = event.getFloat(49) // 障碍距离
            items[20].value = event.getFloat(50)
            items[21].value = event.getFloat(80)
            // A new snapshot is taken after loading, so later reverts return to the values the
            // drone reported rather than to the construction values.
            fragment.saved = FloatArray(items.size)
            for (i in items.indices) {
                fragment.saved[i] = items[i].value
            }
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Runs only when the mode value differs from lastFlightMode. Repeated reports of the same mode
     * leave the rows alone, even if hasTtuBattery has changed since.
     */
    private fun onFlightModeChanged(fragment: FlyFragment, info: ExtendedStatus?) { // 机型变更
        if (info != null) {
            // The mode is taken from the brkCount field of the status record.
            val mode: Int = info.brkCount
            if (mode != fragment.lastFlightMode) {
                fragment.lastFlightMode = mode
                // Mode 1 shows the warning-capacity rows 3 and 6, and shows voltage rows 2 and 5
                // only if hasTtuBattery is set. Mode 2 shows all four rows. Mode 0 shows the
                // voltage rows and hides rows 3 and 6. Any other mode hides the warning rows and
                // shows the voltage rows only when hasTtuBattery is set.
                val showWarning: Boolean = (mode == 1) || (mode == 2)
                val showBattery: Boolean = (mode == 0) || (mode == 2) || (fragment.hasTtuBattery)
                val items = fragment.params
                items[2].isVisible = showBattery
                items[5].isVisible = showBattery
                items[3].isVisible = showWarning
                items[6].isVisible = showWarning
                // Mode 2 gives rows 3 and 6 the fuel titles. Every other mode gives them the
                // capacity titles.
                if (fragment.lastFlightMode == 2) { // 油量
                    items[3].title = fragment.getString(R.string.param_fly_warning1_fuel)
                    items[6].title = fragment.getString(R.string.param_fly_warning2_fuel)
                } else { // 其他
                    items[3].title = fragment.getString(R.string.param_fly_warning1_cap)
                    items[6].title = fragment.getString(R.string.param_fly_warning2_cap)
                }
                // Applies the new visibility and titles through the adapter's refresh.
                adapter.refresh()
            }
        }
    }

    /**
     * Scans the reported beacons and sets hasTtuBattery for the first record with exactly 14
     * coefficients whose name starts with "ttu". A null list, null coefficients or no match leaves
     * the flag as it was.
     */
    private fun onBatteryInfo(fragment: FlyFragment, x: BeaconList?) {
        if (x != null) {
            val b: List<BeaconRecord>? = x.beacons
            if (b != null) {
                for (battery: BeaconRecord in b) {
                    val devId: FloatArray? = battery.coefficients
                    if (devId != null) {
                        if (devId.size == 14) {
                            val name: String = battery.name
                            if (name.startsWith("ttu")) {
                                // Row visibility is not recomputed here. The flag takes effect on
                                // the next mode change.
                                fragment.hasTtuBattery = true
                                return
                            }
                        }
                    }
                }
            }
        }
    }

    fun setParams(params: Array<ParamAdapter.Parameter>) {
    }

    companion object
}
