/*
 * Center popup for flow calibration: two buttons act on the active drone session, and a confirm
 * button hands the typed flow values to a stored callback. onCreate wires the views on first
 * access, with doubleFlow deciding whether the second input is shown and whether its text is
 * passed on. Confirm and cancel go through findCachedView, which keeps each id's view in viewCache
 * after the first successful lookup.
 */
package com.ixdenix.ags.view.dialog

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.ids.LayoutIds
import app.ids.ViewIds
import app.viewmodel2.DroneModel
import com.lxj.xpopup.core.CenterPopupView

class EFTFlowCalibDialog protected constructor(val ctx: Context) : CenterPopupView(ctx) {

    companion object {

        /**
         * The start button clears the active drone session, and does nothing when no session is
         * active.
         */
        private fun onStartCalibClick(view: View) {
            DroneModel.activeDroneSession?.clearAll()
        }

        /**
         * The end button resets the board of the active session, and is skipped when no session is
         * active.
         */
        private fun onEndCalibClick(view: View) {
            DroneModel.activeDroneSession?.resetBoard()
        }

        /**
         * In double mode an empty second field becomes null, so "12" and "" give ("12", null); in
         * single mode the second value is always null. The first value is passed as typed, even if
         * empty.
         */
        private fun onConfirmClick(dialog: EFTFlowCalibDialog, view: View) {
            val flow2Str = dialog.flow2InputView.text.toString()
            val flow1Str = dialog.flow1InputView.text.toString()
            if (dialog.double) {
                dialog.onConfirm?.invoke(flow1Str, if (flow2Str == "") null else flow2Str)
            } else {
                dialog.onConfirm?.invoke(flow1Str, null)
            }
        }

        /**
         * The cancel callback runs before the popup is dismissed.
         */
        private fun onCancelClick(dialog: EFTFlowCalibDialog, view: View) {
            dialog.onCancel?.invoke()
            dialog.dismiss()
        }
    }

    /**
     * Read-only view of doubleFlow for the companion click handlers.
     */
    val double get() = doubleFlow

    private var onCancel: (() -> Unit)? = null
    private var onConfirm: ((String, String?) -> Unit)? = null

    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    private var doubleFlow = false
    /**
     * Each view is found on first use, and the lazy holder keeps that result.
     */
    private val startCalib = lazy { findViewById<TextView>(ViewIds.start_calib) }
    private val endCalib = lazy { findViewById<TextView>(ViewIds.end_calib) }
    private val flow1Input = lazy { findViewById<EditText>(ViewIds.flow1_input) }
    private val flow2Input = lazy { findViewById<EditText>(ViewIds.flow2_input) }

    private val flow1InputView get() = flow1Input.value
    private val flow2InputView get() = flow2Input.value
    private val startCalibView get() = startCalib.value
    private val endCalibView get() = endCalib.value

    override fun getImplLayoutId() = LayoutIds.eftFlowCalibDialog

    override fun onCreate() {
        super.onCreate()
        // The second flow field is hidden unless doubleFlow is set, so single-flow calibration
        // shows one input.
        flow2InputView.visibility = if (doubleFlow) View.VISIBLE else View.GONE
        startCalibView.setOnClickListener { onStartCalibClick(it) }
        endCalibView.setOnClickListener { onEndCalibClick(it) }

        // The cancel button is hidden, while its listener is still attached below.
        findViewById<TextView>(ViewIds.cancel).visibility = View.GONE
        findCachedView(ViewIds.confirm)!!.setOnClickListener { onConfirmClick(this, it) }
        findCachedView(ViewIds.cancel)!!.setOnClickListener { onCancelClick(this, it) }
    }

    // Looks the view up once and keeps it in viewCache
    fun findCachedView(id: Int): View? {
        // An id with no view is not cached, so a later call looks it up again.
        var view = viewCache[id]
        if (view == null) {
            view = findViewById<View>(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }
}
