/*
 * Lets the user nudge a BkInfo break point and then confirm or cancel the change. Listeners are
 * registered through chained setters before show, which assigns popup and displays the panel. Each
 * panel binds its buttons in onCreate. Long presses on B6 and H5 replace the working copy with the
 * adjust listener's result, and the confirmed flag decides whether a dismissal reports a cancel.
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
import app.protocol.BkInfo
import app.ui.state.EdgeSide
import ui.PopupDefaults

/**
 * Panel (bottom sheet, or a right-side drawer in landscape) to adjust a break point;
 * the confirm button fires the confirm listener.
 */
class MoveBreakPointPopup(bp: BkInfo) : View.OnClickListener {
    /**
     * Held by reference rather than copied, so it reflects any later change the caller makes to
     * the object it passed in.
     */
    private val orig = bp

    /**
     * Latitude, longitude, kind and the segment index are copied into a separate object so
     * adjustments never change orig, which is what a cancel reports.
     */
    private var edit: BkInfo = BkInfo().apply {
        latitude = bp.latitude
        longitude = bp.longitude
        kind = bp.kind
        index = bp.index
    }

    /**
     * Receives the working copy and 1 for increase or 0 for decrease, and whatever it returns is
     * stored as the new working copy.
     */
    private var adjustListener: ((BkInfo, Int) -> BkInfo)? = null
    private var confirmListener: ((BkInfo) -> Unit)? = null
    private var cancelListener: ((BkInfo) -> Unit)? = null

    private lateinit var popup: BasePopupView
    /**
     * Never reset, so after one confirm, later dismissals of this instance report no cancel.
     */
    private var confirmed = false

    fun setAdjustListener(l: (BkInfo, Int) -> BkInfo): MoveBreakPointPopup {
        adjustListener = l
        return this
    }

    fun setConfirmListener(l: (BkInfo) -> Unit): MoveBreakPointPopup {
        confirmListener = l
        return this
    }

    fun setCancelListener(l: (BkInfo) -> Unit): MoveBreakPointPopup {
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
            // The confirm listener runs before the flag is set and before dismissal, so it sees
            // the final working copy while the panel is still showing.
            ViewIds.I1 -> {
                confirmListener?.invoke(edit)
                confirmed = true
                popup.dismiss()
            }
        }
    }

    private val increaseListener = object : LongPressButton.OnPressListener {
        override fun onPressRepeat() {
            adjustListener?.let { edit = it(edit, 1)}
        }
        override fun onPressEnd() {}
    }

    private val decreaseListener = object : LongPressButton.OnPressListener {
        override fun onPressRepeat() {
            adjustListener?.let { edit = it(edit, 0)}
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
        override fun onCreate() { bindButtons(this)}
        override fun onDismiss() {
            if (!confirmed) cancelListener?.invoke(orig)
        }
    }

    private inner class HorzPanel(context: Context) : DrawerPopupView(context) {
        override fun getImplLayoutId() = LayoutIds.I
        override fun onCreate() { bindButtons(this)}
        /**
         * A dismissal via V0, or any dismissal before I1, reaches here with confirmed still false
         * and reports orig.
         */
        override fun onDismiss() {
            if (!confirmed) cancelListener?.invoke(orig)
        }
    }
}
