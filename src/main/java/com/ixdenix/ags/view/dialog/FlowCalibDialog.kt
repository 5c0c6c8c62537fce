/*
 * A centered popup for flow calibration that shows one or two value fields depending on the double
 * flag. Its start and end buttons call into the active drone session, if there is one. Confirm
 * passes the typed text to the registered callback. The confirm handler does not dismiss the
 * popup, so the caller closes it with closeDialog. The companion show() sets the callback before
 * building and displaying the popup, so the callback is in place for the first click.
 */
package com.ixdenix.ags.view.dialog

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.ids.LayoutIds
import app.ids.ViewIds
import com.lxj.xpopup.core.CenterPopupView
import ui.PopupDefaults
import app.viewmodel2.DroneModel

class FlowCalibDialog(
    val ctx: Context,
    val double: Boolean
) : CenterPopupView(ctx) {

    override fun getImplLayoutId() = LayoutIds.dialog_flow_calib

    private val endCalib by lazy { findViewById<TextView>(ViewIds.end_calib) }
    private val flow1Input by lazy { findViewById<EditText>(ViewIds.flow1_input) }
    private val flow2Input by lazy { findViewById<EditText>(ViewIds.flow2_input) }
    private val startCalib by lazy { findViewById<TextView>(ViewIds.start_calib) }

    private var confirmCallback: ((String, String?) -> Unit)? = null
    private var cancelCallback: (() -> Unit)? = null

    override fun onCreate() {
        super.onCreate()
        
        // In single mode the second field is hidden, and its text is ignored on confirm.
        flow2Input.visibility = if (double) View.VISIBLE else View.GONE
        
        startCalib.setOnClickListener {
            // Safe call: when no drone session is active the button does nothing.
            DroneModel.getActiveDroneSession()?.clearAll()
        }
        
        endCalib.setOnClickListener {
            DroneModel.getActiveDroneSession()?.resetBoard()
        }
        
        findViewById<TextView>(ViewIds.cancel).visibility = View.GONE
        
        findViewById<TextView>(ViewIds.confirm).setOnClickListener {
            val flow2Value = flow2Input.text.toString()
            val flow1Value = flow1Input.text.toString()
            
            if (double) {
                // An empty second field is reported as null, so "12" and "" give ("12", null). The
                // first value is passed as typed, even when empty.
                confirmCallback?.invoke(flow1Value, if (flow2Value == "") null else flow2Value)
            } else {
                // Single mode always reports null for the second value, whatever the hidden field
                // holds.
                confirmCallback?.invoke(flow1Value, null)
            }
        }
        
        findViewById<TextView>(ViewIds.cancel).setOnClickListener {
            cancelCallback?.invoke()
            dismiss()
        }
    }

    /**
     * Returns this for chaining. Without a registered callback the confirm click does nothing,
     * because the call is made through a safe call.
     */
    fun setOnConfirm(fn: (String, String?) -> Unit): FlowCalibDialog {
        confirmCallback = fn
        return this
    }

    fun closeDialog() {
        dismiss()
    }

    companion object {
        fun show(
            ctx: Context,
            double: Boolean,
            confirm: (String, String?) -> Unit
        ): FlowCalibDialog {
            return FlowCalibDialog(ctx, double).apply {
                setOnConfirm(confirm)

                PopupDefaults.PopupBuilder(ctx)
                    .setNativeMode(true)
                    .setPublic(true)
                    .setHasShadow(false)
                    .setAnimated(false)
                    .applyConfig(this)
                    .show()
            }
        }
    }
}
