/*
 * Edits two stored values, safety and barrier, and saves them only when the user changed either
 * one. createParams records the starting values in fields. onConfirm compares the edited params
 * against them and, on a change, writes both to ParamStore and passes them to the listener.
 */
package com.ixdenix.ags.view.dialog

import app.ui.param.ParamAdapter
import android.content.Context
import com.ixdenix.ags.R
import app.config2.ParamStore

/**
 * 安全作业参数设置对话框
 */
class SafetyParamDialog(ctx: Context, private val initialBarrier: Float) : BaseParamDialog(ctx) {
    private var safetyValue = 0f
    private var barrierValue = 0f
    private lateinit var listener: (Float, Float) -> Unit

    override fun createParams(): Array<ParamAdapter.Parameter> {
        val ctx = getContext()
        val config = ParamStore(ctx)

        safetyValue = config.getSafety()
        // An initialBarrier of 0 falls back to the stored barrier; a value such as 2.5 is shown
        // instead of whatever is stored.
        barrierValue = if (initialBarrier == 0f) config.getBarrier() else initialBarrier

        val safetyTitle = ctx.getString(R.string.param_agriculture_safety)
        val barrierTitle = ctx.getString(R.string.param_agriculture_barrier)

        return arrayOf<ParamAdapter.Parameter>(
            ParamAdapter.NumberParameter(
                0, safetyTitle, safetyValue, 0f, 20f, 0.5f, 1
            ),
            ParamAdapter.NumberParameter(
                1,
                barrierTitle,
                barrierValue,
                0f,
                5f,
                0.5f,
                1
            )
        )
    }

    fun setOnValuesChangedListener(
        l: (Float, Float) -> Unit
    ): SafetyParamDialog {
        this.listener = l
        return this
    }

    /**
     * With no change nothing is saved and the listener is not called. When a change happens, the
     * listener must already be set.
     */
    override fun onConfirm() {
        val safetyValue = params[0].value
        val barrierValue = params[1].value

        if (safetyValue != this.safetyValue || barrierValue != this.barrierValue) {
            val config = ParamStore(getContext())
            config.setSafety(safetyValue)
            config.setBarrier(barrierValue)
            listener.invoke(safetyValue, barrierValue)
        }
    }

    companion object
}
