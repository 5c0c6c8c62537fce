/*
 * Edits the pole radius stored in ParamStore as a single numeric parameter and writes the edited
 * value back on confirm.
 */
package com.ixdenix.ags.view.dialog

import app.ui.param.ParamAdapter
import android.content.Context
import com.ixdenix.ags.R
import app.config2.ParamStore

/**
 * 塔杆半径设置对话框
 */
class PoleRadiusDialog(ctx: Context) : BaseParamDialog(ctx) {
    private lateinit var config: ParamStore

    override fun createParams(): Array<ParamAdapter.Parameter> {
        val context = getContext()
        // Kept in a field because onConfirm, reachable only after onCreate has called this method,
        // writes through the same instance.
        config = ParamStore(context)

        val poleRadius = context.getString(R.string.param_pole_radius)
        val radius = config.getPoleRadius()

        return arrayOf<ParamAdapter.Parameter>(
            ParamAdapter.NumberParameter(0, poleRadius, radius, 1f, 10f, 0.5f, 1)
        )
    }

    override fun onConfirm() {
        val params = this.params
        config.setPoleRadius(params[0].value)
    }

    companion object
}
