package com.ixdenix.ags.view.dialog

import android.content.Context
import app.config2.AppConfig
import app.format.DateUtils
import app.ids.StringIds
import app.log.getRateFormatter
import app.log.sprayRateUnit

/**
 * Asks before the route is uploaded, showing the parameters it goes with. Mode 2 (rate per area)
 * goes with the aux quantity and the primary fix, other modes with the primary quantity and the
 * aux fix, as the parameter dialog stores them.
 */
class NavigationDialog(
    private val context: Context,
    private val mode: Int,
    private val height: Float,
    private val speed: Float,
    private val drugQuantity: Float,
    private val drugQuantityAux: Float,
    private val drugFixAux: Float,
    private val drugFix: Float,
    private val fixMode: Int
) {
    private var onConfirm: () -> Unit = {}

    fun setOnConfirm(listener: () -> Unit): NavigationDialog {
        onConfirm = listener
        return this
    }

    fun show() {
        val quantity = if (mode == 2) drugQuantityAux else drugQuantity
        val fix = if (mode == 2) drugFix else drugFixAux
        val unit = AppConfig(context).area
        val message = context.getString(
            StringIds.work_upload_route_confirm,
            DateUtils.formatFloat(height, 1), DateUtils.formatFloat(speed, 1),
            getRateFormatter(unit)(quantity), context.sprayRateUnit(unit), DateUtils.formatFloat(fix, 0)
        )
        MessageDialog(context, message).setOnConfirm(onConfirm).show()
    }
}
