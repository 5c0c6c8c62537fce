/*
 * Builds three radio parameters for BaseParamDialog, for radar, obstacle avoidance and manual
 * height, starting from the values passed in. On confirm it reads the chosen values back by
 * position and passes them to the listener. listener is lateinit, so setListener must be called
 * before confirm, or Kotlin throws UninitializedPropertyAccessException.
 */
package com.ixdenix.ags.view.dialog

import android.content.Context
import com.ixdenix.ags.R
import app.ui.param.ParamAdapter

/**
 * 开关设置的弹窗
 */
class ParamSwitchDialog(
    ctx: Context,
    /**雷达状态*/
    private val radarValue: Int,
    /**避障状态*/
    private val obstacleValue: Int,
    private val sensorValue: Int,
    /**手动高度*/
    private val heightValue: Int,
): BaseParamDialog(ctx) {

    companion object {
        /**参数ID - 雷达状态*/
        private const val PARAM_ID_RADAR = 0

        /**参数ID - 避障状态*/
        private const val PARAM_ID_OBSTACLE = 1

        /**参数ID - 手动高度*/
        private const val PARAM_ID_HEIGHT = 2
    }

    /**开关变化的回调*/
    private lateinit var listener: (Int, Int, Int, Int) -> Unit

    /**
     * The order of this array decides the indexes that onConfirm reads: 0 is radar, 1 is obstacle
     * and 2 is height. Reordering it would mix up the listener's arguments.
     */
    override fun createParams(): Array<ParamAdapter.Parameter> {
        val array = arrayOf<ParamAdapter.Parameter>(
            ParamAdapter.RadioParameter(
                id = PARAM_ID_RADAR,
                //雷达
                title = context.getString(R.string.param_switch_radar),
                value = radarValue,
                values = intArrayOf(0,1),
                titles = context.resources.getStringArray(R.array.param_switch)
            ),
            ParamAdapter.RadioParameter(
                id = PARAM_ID_OBSTACLE,
                //雷达避障
                title = context.getString(R.string.param_switch_obstacle),
                value = obstacleValue,
                values = intArrayOf(0, 1),
                titles = context.resources.getStringArray(R.array.param_switch)
            ),

            //手动高度
            ParamAdapter.RadioParameter(
                id = PARAM_ID_HEIGHT,
                title = context.getString(R.string.param_fly_manual_height),
                value = heightValue,
                values = intArrayOf(1,2,3),
                titles = context.resources.getStringArray(R.array.param_manual_height)
            ),
        )

        return array
    }

    /**
     * Returns this so the setter can be chained after the constructor.
     */
    fun setListener(listener: (Int, Int, Int, Int) -> Unit): ParamSwitchDialog {
        this.listener = listener
        return this
    }

    override fun onConfirm() {
        // For example, radar 1, obstacle 0 and height 2 call listener(1, 0, 0, 2). The third
        // argument is always 0.
        val radar = params[0].value.toInt()
        val obstacle = params[1].value.toInt()
        val sensor = 0
        val height = params[2].value.toInt()
        this.listener.invoke(radar, obstacle, sensor, height)
    }
}
