/*
 * A drone work-settings screen that shows eight parameters in a list, seeds them from the local
 * ParamStore, then overwrites them each time DroneModel.paramLiveData emits a CalibrationEvent.
 * bindListView must run first, because it creates config, params, savedValues and adapter, which
 * every other method uses. Edits come back through onParamChanged. Rows 3, 4 and 5 are stored at
 * once, while the other rows go through a dialog that either commits the value to config and the
 * drone session or rolls it back. savedValues holds the last accepted value for each row.
 */
package com.ixdenix.ags.view.fragment.settings

import android.content.Context
import android.widget.ListView
import com.ixdenix.ags.view.dialog.MessageDialog
import com.ixdenix.ags.view.fragment.ListBaseFragment
import app.viewmodel2.DroneModel
import kotlin.math.roundToInt
import app.config2.AppConfig
import app.config2.ParamStore
import app.protocol.CalibrationEvent
import com.ixdenix.ags.R
import app.ui.param.ParamAdapter
import app.ui.param.ParamAdapter.NumberParameter
import app.ui.param.ParamAdapter.OnParamChangeListener
import app.ui.param.ParamAdapter.Parameter
import app.ui.param.ParamAdapter.RadioParameter
import app.log.SortieState
import app.log.getAreaFormatter
import app.log.getRateFormatter
import app.log.seedAreaText
import app.log.sprayAreaText

/**
 * 作业数据设置
 */
class AgricultureFragment : ListBaseFragment(), OnParamChangeListener {

    /**
     * Area setting from AppConfig; it picks the titles and formatters for rows 3 and 4.
     */
    private var cropType: Int = 0
    private lateinit var params: Array<Parameter>
    private lateinit var adapter: ParamAdapter
    private lateinit var config: ParamStore
    /**
     * Indexed by parameter id, which works because buildParams gives ids 0 to 7 in array order.
     */
    private lateinit var savedValues: FloatArray

    /**
     * Stays -1 until the first event supplies key 42.
     */
    private var workMode: Int = -1

    /**
     * 根据作业模式更新UI
     */
    private fun refreshLabels(mode: Int) {
        // Row 6 visibility depends on the stage. Titles depend on the mode: for example, mode 15
        // gives hole size and seed speed when connected, and spray and centrifugal size when not.
        val isSeed = SortieState.showSeedParam()
        params[6].isVisible = SortieState.isSpecialStage()
        params[2].title = getString(if (isSeed) R.string.param_seed_mode else R.string.param_agriculture_mode)

        val sprayTitle = getString(
            when (mode) {
                0 -> R.string.param_agriculture_spray

                6, 9 -> R.string.param_agriculture_opening_hole_size

                15 // Z系列：可播撒也可喷洒
                    -> if (DroneModel.isConnected) R.string.param_agriculture_opening_hole_size else R.string.param_agriculture_spray

                4, 5 -> R.string.param_agriculture_spray

                else -> R.string.param_agriculture_spray
            }
        )
        params[5].title = sprayTitle

        val centrifugalTitle = getString(
            when (mode) {
                6, 9 -> R.string.seed_speed

                15 -> if (DroneModel.isConnected) R.string.seed_speed else R.string.param_centrifugal_size2

                4, 5 -> R.string.param_centrifugal_size2

                else -> R.string.param_centrifugal_size2
            }
        )
        params[6].title = centrifugalTitle

        adapter.refresh()
    }

    /**
     * 特定模式下参数可见性
     */
    private fun refreshValueParams() {
        // Only rows 3, 4 and 5 change here; row 6 visibility is set in refreshLabels.
        params[5].isVisible = SortieState.isConfigOn
        params[3].isVisible = SortieState.isAutoMode
        params[4].isVisible = SortieState.isSeedEnabled

        adapter.refresh()
    }

    /**
     * 加载配置项
     */
    private fun loadSettings(info: CalibrationEvent?) {
        // A null emission leaves every row untouched.
        if (info == null) return
        // Runs before ratePerArea, finalPercent and secondaryPercent are read, so those values
        // come from this event.
        SortieState.updateFromData(info)

        val sprayMode = info.getInt(30)
        workMode = info.getInt(42)

        // Rows 3 and 4 both show the same ratePerArea value.
        params[3].value = SortieState.ratePerArea
        params[4].value = SortieState.ratePerArea

        val abRidge = info.getFloat(23)
        params[0].value = abRidge
        params[1].value = info.getFloat(24)
        // 作业模式
        params[2].value = sprayMode.toFloat()
        // 离心机转速（/播种速度）
        params[6].value = SortieState.finalPercent
        // 喷洒（/开孔大小）
        params[5].value = SortieState.secondaryPercent
        // 作业设备
        params[7].value = workMode.toFloat()

        // The drone values are mirrored into config so that onLoadResult and the next buildParams
        // start from them.
        config.setAbRidge(abRidge)
        config.setAbSpeed(info.getFloat(24))
        config.setSprayMode(sprayMode)

        refreshValueParams()
        // 根据作业设备修改部分label
        refreshLabels(workMode)

        // 备份值
        for (i in params.indices) {
            // The snapshot is taken after the event, so cancelling a dialog rolls back to the
            // drone-reported value.
            savedValues[i] = params[i].value
        }

        adapter.notifyDataSetChanged()
    }

    /**
     * Row order must match the ids, because values are read and written by index throughout. Row 7
     * starts at 0 until loadSettings sets the drone's work mode.
     */
    private fun buildParams(context: Context, mode: Int): Array<Parameter> = arrayOf(
        NumberParameter(
            0,
            getString(R.string.param_agriculture_ab_ridge),
            config.abRidge,
            1f, 30f, 0.1f, 1
        ),
        NumberParameter(
            1,
            getString(R.string.param_agriculture_ab_speed),
            config.abSpeed,
            0.3f, 10f, 0.1f, 1
        ),
        RadioParameter(2,
            getString(R.string.param_agriculture_mode),
            mode,
            intArrayOf(1, 2),
            resources.getStringArray(R.array.param_spray_mode)
        ),
        NumberParameter(
            3,
            context.sprayAreaText(cropType),
            config.flowRate,
            200f, 40000f, 100f, 0, SortieState.isAutoMode,
            getAreaFormatter(cropType)
        ),
        NumberParameter(
            4,
            context.seedAreaText(cropType),
            config.secondFlow,
            200f, 80000f, 100f, 0, SortieState.isSeedEnabled,
            getRateFormatter(cropType)
        ),
        NumberParameter(
            5, getString(R.string.param_agriculture_spray),
            config.sprayPercent,
            0f, 100f, 1f, 0,
            isVisible = SortieState.isConfigOn
        ),
        NumberParameter(
            6, getString(R.string.param_centrifugal_size2),
            config.centrifugalSize,
            0f, 100f, 1f, 0,
            isVisible = false
        ), // 离心机百分比
        RadioParameter(
            7, context.getString(R.string.param_work_mode), 0,
            intArrayOf(0, 6, 9, 10),
            context.resources.getStringArray(R.array.param_work_mode),
            isVisible = false,
        ), // 切换作业设备
    )

    override fun bindListView(context: Context, list: ListView) {
        cropType = AppConfig(context).area
        config = ParamStore(context)

        // The stored spray mode becomes the initial selection of row 2.
        params = buildParams(context, config.sprayMode)

        // The first snapshot comes from config, so dialogs opened before any event still have a
        // value to restore.
        savedValues = FloatArray(params.size)
        for (i in params.indices) {
            savedValues[i] = params[i].value
        }

        adapter = ParamAdapter(context, params)
        list.adapter = adapter
        adapter.setListener(this)

        // Each emission reloads every row and discards unconfirmed edits.
        observeLiveData(DroneModel.paramLiveData) {
            loadSettings(it)
        }

        // The safe call skips telemetry when there is no active session.
        DroneModel.activeDroneSession?.startTelemetry()
    }

    override fun onParamChanged(param: Parameter) {
        when (param.id) {
            // Ids 0 and 1 are sent under keys 23 and 24, the same keys loadSettings reads.
            0 -> {
                showEditDialog(param) {
                    config.setAbRidge(it.value)
                    DroneModel.activeDroneSession?.setFloatParam(23, it.value)
                }
            }

            1 -> {
                showEditDialog(param) {
                    config.setAbSpeed(it.value)
                    DroneModel.activeDroneSession?.setFloatParam(24, it.value)
                }
            }

            2 -> { // 作业模式
                showEditDialog(param) {
                    config.setSprayMode(it.value.toInt())
                    DroneModel.activeDroneSession?.setDeviceMode(it.value.toInt())
                    // Row visibility is recomputed after a mode change, since rows 3 to 5 depend
                    // on SortieState flags.
                    refreshValueParams()
                }
            }

            3 -> {
                // Rows 3 and 4 skip the dialog and both feed the same ratePerArea, matching how
                // loadSettings fills them.
                config.setFlowRate(param.value)
                SortieState.setRatePerArea(param.value)
            }

            4 -> {
                config.setSecondFlow(param.value)
                SortieState.setRatePerArea(param.value)
            }

            5 -> {
                // 喷洒百分比/播种开孔大小
                config.setSprayPercent(param.value.roundToInt())
                SortieState.setSecondaryPercent(param.value)
            }

            6 -> {
                // 离心机百分比/播种速度
                showEditDialog(param) {
                    // param and it are the same object here, since showEditDialog passes param to
                    // onChange.
                    config.setCentrifugalSize(param.value.toInt())
                    SortieState.setFinalPercent(param.value)
                }
            }

            7 -> { // 作业设备
                showEditDialog(param) {
                    // Key 42 is the work-mode key that loadSettings reads back into workMode.
                    DroneModel.activeDroneSession?.setFloatParam(42, it.value)
                    // Labels update from the chosen value immediately, without waiting for the
                    // next event.
                    refreshLabels(it.value.toInt())
                    DroneModel.activeDroneSession?.startTelemetry()
                }
            }
        }
    }

    /**
     * The title shows the name and the newly chosen value. The dialog cannot be dismissed, so one
     * of the two buttons must be pressed.
     */
    private fun showEditDialog(param: Parameter, onChange: (Parameter) -> Unit) {
        val context = requireContext()
        val title = getString(R.string.param_title_format, param.title, param.value)
        MessageDialog(context, title)
            .setCancelable2(false)
            .setNegativeListener {
                // 保存新值
                savedValues[param.id] = param.value
                onChange(param)
            }
            .setPositiveListener {
                // 恢复旧值
                param.value = savedValues[param.id]
                adapter.notifyDataSetChanged()
            }
            .show()
    }

    override fun onLoadResult(success: Boolean, message: String?) {
        // Runs whether or not the load succeeded. Only rows 0, 1, 2 and 5 come from config; rows
        // 3, 4, 6 and 7 keep their current values.
        params[0].value = config.abRidge
        params[1].value = config.abSpeed
        params[2].value = config.sprayMode.toFloat()
        params[5].value = config.sprayPercent
        refreshValueParams()
        adapter.notifyDataSetChanged()
    }

    companion object
}
