/*
 * Edits the stored smart-distance value through a single number entry. The value is saved and the
 * listener notified only when confirm changes it.
 */
package com.ixdenix.ags.view.dialog

import android.content.Context
import app.config2.ParamStore
import app.ui.param.ParamAdapter
import com.ixdenix.ags.R

/**
 * 智能距离设置弹窗
 */
class SmartDistanceDialog(ctx: Context) : BaseParamDialog(ctx) {

    private lateinit var listener: (distance: Int) -> Unit

    private var initialDistance = 0

    override fun createParams(): Array<ParamAdapter.Parameter> {
        val store = ParamStore(context)
        // Remembered so that onConfirm can tell whether the user changed the value.
        initialDistance = store.loadSmartDistance()
        return arrayOf<ParamAdapter.Parameter>(
            ParamAdapter.NumberParameter(
                0,
                context.getString(R.string.param_special_smart_dist),
                store.loadSmartDistance().toFloat(),
                0f,
                5000f,
                100f,
                0
            )
        )
    }

    fun setListener(listener: (distance: Int) -> Unit): SmartDistanceDialog {
        this.listener = listener
        return this
    }

    override fun onConfirm() {
        val distance = params[0].value.toInt()
        // An unchanged value skips both the save and the callback. For example, loading 500 and
        // confirming 500 does nothing and never invokes the listener.
        if (initialDistance != distance) {
            val store = ParamStore(context)
            store.saveSmartDistance(distance)
            listener.invoke(distance)
        }
    }

    companion object
}
