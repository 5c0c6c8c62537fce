/*
 * Shows a panel for stepping an ImuSample up or down and then confirming or cancelling. Callers
 * chain the set*Listener methods and then call show, which builds a BottomPopupView in portrait or
 * a DrawerPopupView given EdgeSide.Right in landscape. Long presses pass the working copy through
 * the adjust listener. I1 hands that copy to the confirm listener, and any dismissal before a
 * confirm hands the original to the cancel listener.
 */
package com.ixdenix.ags.view.dialog

import android.content.Context
import android.view.View
import com.ixdenix.api.widget.LongPressButton
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.BottomPopupView
import com.lxj.xpopup.core.DrawerPopupView
import app.format.ContextUtils
import app.ids.LayoutIds
import app.ids.ViewIds
import app.protocol.ImuSample
import app.ui.state.EdgeSide
import ui.PopupDefaults

class MoveABreakPointPopup(bp: ImuSample) : View.OnClickListener {
    /**
     * This is the very object passed in, not a copy, and it is what onDismiss reports when nothing
     * was confirmed.
     */
    private val orig = bp

    // Working copy that the adjust listener modifies; the original stays untouched
    private var edit: ImuSample = ImuSample().apply {
        accelZ = bp.accelZ
        time = bp.time
        gyroX = bp.gyroX
        gyroY = bp.gyroY
        temperature = bp.temperature
        gyroZ = bp.gyroZ
        mode = bp.mode
        seq = bp.seq
        count = bp.count
        flags = bp.flags
        accelX = bp.accelX
        accelY = bp.accelY
        source = bp.source
        type = bp.type
    }

    /**
     * Called with the current working copy and a direction, which is 1 from B6 and 0 from H5. Its
     * return value becomes the new working copy, so it may mutate and return its argument or
     * return a fresh object.
     */
    private var adjustListener: ((ImuSample, Int) -> ImuSample)? = null
    private var confirmListener: ((ImuSample) -> Unit)? = null
    private var cancelListener: ((ImuSample) -> Unit)? = null

    private lateinit var popup: BasePopupView
    /**
     * Set before dismiss so that onDismiss skips the cancel listener. It is never reset, so once
     * this instance is confirmed, later dismissals report no cancel.
     */
    private var confirmed = false

    fun setAdjustListener(l: (ImuSample, Int) -> ImuSample): MoveABreakPointPopup {
        adjustListener = l
        return this
    }

    fun setConfirmListener(l: (ImuSample) -> Unit): MoveABreakPointPopup {
        confirmListener = l
        return this
    }

    fun setCancelListener(l: (ImuSample) -> Unit): MoveABreakPointPopup {
        cancelListener = l
        return this
    }

    fun show(context: Context) {
        if (ContextUtils.isLandscape(context)) {
            popup = HorzPanel(context)
            PopupDefaults.PopupBuilder(context)
                .setCallback(EdgeSide.Right)
                .setAutoDismiss(false)
                .applyConfig(popup)
                .show()
        } else {
            popup = VertPanel(context)
            PopupDefaults.PopupBuilder(context)
                .setAutoDismiss(false)
                .applyConfig(popup)
                .show()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            ViewIds.V0 -> popup.dismiss()
            ViewIds.I1 -> {
                confirmListener?.invoke(edit)
                confirmed = true
                popup.dismiss()
            }
        }
    }

    private val increaseListener = object : LongPressButton.OnPressListener {
        override fun onPressRepeat() {
            // With no adjust listener set, presses leave the working copy unchanged.
            adjustListener?.let { edit = it(edit, 1) }
        }
        override fun onPressEnd() {}
    }

    private val decreaseListener = object : LongPressButton.OnPressListener {
        override fun onPressRepeat() {
            adjustListener?.let { edit = it(edit, 0) }
        }
        override fun onPressEnd() {}
    }

    private fun bindButtons(view: View) {
        view.findViewById<View>(ViewIds.V0).setOnClickListener(this)
        view.findViewById<View>(ViewIds.I1).setOnClickListener(this)
        view.findViewById<LongPressButton>(ViewIds.B6)
            .setOnPressListener(200, increaseListener)
        view.findViewById<LongPressButton>(ViewIds.H5)
            .setOnPressListener(200, decreaseListener)
    }

    private inner class VertPanel(context: Context) : BottomPopupView(context) {
        override fun getImplLayoutId() = LayoutIds.I
        override fun onCreate() { bindButtons(this) }
        /**
         * Runs on every dismissal, including the one after a confirm, which the confirmed flag
         * filters out.
         */
        override fun onDismiss() {
            if (!confirmed) cancelListener?.invoke(orig)
        }
    }

    private inner class HorzPanel(context: Context) : DrawerPopupView(context) {
        override fun getImplLayoutId() = LayoutIds.I
        override fun onCreate() { bindButtons(this) }
        override fun onDismiss() {
            if (!confirmed) cancelListener?.invoke(orig)
        }
    }
}
