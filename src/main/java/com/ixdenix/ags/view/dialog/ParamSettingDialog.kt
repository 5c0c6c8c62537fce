/*
 * Builds a five-entry parameter list for per-point pump and height settings and returns the edited
 * values through a callback. onParamChanged2 and onConfirm read the entries by array index, so
 * each entry's position must stay equal to its id. setListener must be called before confirming,
 * because the listener is lateinit.
 */
package com.ixdenix.ags.view.dialog

import android.content.Context
import app.format.DateUtils
import app.ui.param.ParamAdapter
import com.ixdenix.ags.R

/**
 * 参数设置弹窗
 */
class ParamSettingDialog(
    ctx: Context,
    private var naviPumpValue: Int?,
    private val pointHeight: Float,
    private val pumpTurnValue: Int?,
    private val pumpTimeValue: Int?,
    private val heightTypeValue: Int?
) : BaseParamDialog(ctx) {
    private lateinit var listener: (pointHeight: Float, pumpTurn: Int, pumpTime: Int, naviPump: Int, heightType: Int) -> Unit

    override fun onParamChanged2(param: ParamAdapter.Parameter) {
        // Only the pump-turn entry (id 3) affects another row. Value 1 shows the pump-time entry
        // and any other value hides it, then the adapter is refreshed so the row appears or
        // disappears.
        if (param.id == 3) {
            // 开泵方式
            params[4].isVisible = param.value.toInt() == 1
            notifyAdapter()
        }
    }

    override fun createParams(): Array<ParamAdapter.Parameter> {
        // Null inputs fall back to defaults: navigation pump 0, height type 0, pump turn 1, pump
        // time 5. The pump-time visibility uses the same pump-turn default, so the first render
        // matches what onParamChanged2 would show.
        return arrayOf<ParamAdapter.Parameter>(
            ParamAdapter.RadioParameter(
                0,
                context.getString(R.string.param_dialog_navi_pump2),
                naviPumpValue ?: 0,
                intArrayOf(0, 1),
                context.resources.getStringArray(R.array.param_switch),
            ),
            ParamAdapter.RadioParameter(
                1,
                context.getString(R.string.param_dialog_point_height_type2),
                heightTypeValue ?: 0,
                intArrayOf(
                    0,
                    1
                ),
                context.resources.getStringArray(R.array.wayline_point_height_type),
            ),
            ParamAdapter.NumberParameter(
                2,
                context.getString(R.string.param_dialog_point_height2),
                pointHeight,
                -20f,
                20f,
                1F,
                0,
                formatter = SignedFloatFormatter
            ),
            ParamAdapter.RadioParameter(
                3,
                context.getString(R.string.param_dialog_point_pump2),
                pumpTurnValue ?: 1,
                intArrayOf(
                    0,
                    1
                ),
                context.resources.getStringArray(R.array.plan_turn_type),
            ),
            ParamAdapter.NumberParameter(
                4,
                context.getString(R.string.param_dialog_point_pump_time2),
                pumpTimeValue?.toFloat() ?: 5f,
                0f,
                60f,
                1F,
                0,
                isVisible = (pumpTurnValue ?: 1) == 1
            )
        )
    }

    fun setListener(listener: (pointHeight: Float, pumpTurn: Int, pumpTime: Int, naviPump: Int, heightType: Int) -> Unit): ParamSettingDialog {
        this.listener = listener
        return this
    }

    /**
     * The callback takes its arguments in a different order from the list: height, pump turn, pump
     * time, navigation pump, height type. Pump time is passed even while its row is hidden.
     */
    override fun onConfirm() {
        val pointHeight = params[2].value
        val heightType = params[1].value.toInt()
        val pumpTurn = params[3].value.toInt()
        val pumpTime = params[4].value.toInt()
        val naviPump = params[0].value.toInt()
        listener.invoke(pointHeight, pumpTurn, pumpTime, naviPump, heightType)
    }

    /**
     * Adds a plus sign only for values above zero. For example, 5 becomes "+" followed by the
     * formatted 5, while zero and negative values are returned exactly as formatted.
     */
    object SignedFloatFormatter : (Float) -> String {
        override fun invoke(param: Float): String {
            val time = DateUtils.formatFloat(param, 0)
            return if (param > 0) "+$time" else time
        }
    }

    companion object
}
