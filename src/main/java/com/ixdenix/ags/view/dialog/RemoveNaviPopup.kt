/*
 * Collects an inclusive range of one-based numbers from two text fields and reports it as
 * zero-based indices. The same layout opens as a right-edge drawer in landscape or a bottom sheet
 * in portrait. Whichever panel show() builds calls setupViews from its onCreate, which fills in
 * the fields and makes this object the button click handler. onClick checks the numbers, passes
 * them to the confirm listener and dismisses. Each panel's onDismiss forwards to the dismiss
 * listener. The chainable onConfirm and onDismiss only store callbacks, which are read when the
 * events fire.
 */
package com.ixdenix.ags.view.dialog

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.format.ContextUtils
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.ui.state.EdgeSide
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.BottomPopupView
import com.lxj.xpopup.core.DrawerPopupView
import ui.PopupDefaults

/**
 * mode 0 selects the pair-based layout text. maxCount is the exclusive upper bound for both
 * zero-based indices. startIndex is zero-based, and setupViews may lower it.
 */
class RemoveNaviPopup(private val mode: Int, private var startIndex: Int, private val maxCount: Int) : View.OnClickListener {
    companion object

    private lateinit var firstNumberInput: EditText
    private lateinit var secondNumberInput: EditText
    private lateinit var popup: BasePopupView
    /**
     * Receives zero-based indices, already range-checked by onClick.
     */
    private var confirmListener: ((first: Int, second: Int) -> Unit)? = null
    private var dismissListener: (() -> Unit)? = null

    /**
     * Runs from the panel's onCreate, so the buttons only respond once the popup view has been
     * created. It may change startIndex before the fields are filled.
     */
    private fun setupViews(host: View) {
        host.findViewById<View>(ViewIds.btnCancel).setOnClickListener(this)
        host.findViewById<View>(ViewIds.btnConfirm).setOnClickListener(this)
        // Only modes other than 0 replace the title and label. Mode 0 keeps the texts from the
        // layout.
        if (mode == 0) {
            // mode 0 works on pairs, so the start index must be even
            if (startIndex % 2 == 1) startIndex -= 1
        } else {
            host.findViewById<TextView>(ViewIds.tvTitle).text = host.context.getString(StringIds.removeNaviTitle)
            host.findViewById<TextView>(ViewIds.tvLabel).text = host.context.getString(StringIds.removeNaviLabel)
        }
        firstNumberInput = host.findViewById(ViewIds.etNumber)
        secondNumberInput = host.findViewById(ViewIds.etNumber2)
        firstNumberInput.setText((startIndex + 1).toString())
        // Example: in mode 0 with startIndex 5, startIndex becomes 4 and the fields show 5 and 6.
        // In other modes with startIndex 5, both fields show 6.
        secondNumberInput.setText((startIndex + if (mode == 0) 2 else 1).toString())
    }

    fun show(context: Context) {
        // Landscape opens from the right edge and portrait from the bottom. Auto-dismiss is off,
        // so only the button handlers in onClick call dismiss().
        popup = if (ContextUtils.isLandscape(context)) {
            HorzPanel(context).apply {
                PopupDefaults.PopupBuilder(context)
                    .setCallback(EdgeSide.Right)
                    .setAutoDismiss(false)
                    .applyConfig(this).show()
            }
        } else {
            VertPanel(context).apply {
                PopupDefaults.PopupBuilder(context)
                    .setAutoDismiss(false)
                    .applyConfig(this).show()
            }
        }
    }

    fun onConfirm(callback: (first: Int, second: Int) -> Unit): RemoveNaviPopup {
        confirmListener = callback; return this
    }

    /**
     * Both buttons reach here through setupViews, which runs only after show() has assigned popup.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            ViewIds.btnCancel -> popup.dismiss()
            ViewIds.btnConfirm -> {
                try {
                    // Example: fields "5" and "6" give a=4 and b=5. With maxCount 6 the confirm
                    // listener gets (4, 5). With maxCount 5, b >= 5 fails the check.
                    val a = firstNumberInput.text.toString().toInt() - 1
                    val b = secondNumberInput.text.toString().toInt() - 1
                    // Rejected input returns without a message, and because auto-dismiss is off
                    // the popup stays open for correction.
                    if (a < 0 || a >= maxCount || b >= maxCount || a > b) return
                    confirmListener?.invoke(a, b); popup.dismiss()
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun onDismiss(callback: () -> Unit): RemoveNaviPopup {
        dismissListener = callback; return this
    }

    private inner class VertPanel(context: Context) : BottomPopupView(context) {
        override fun getImplLayoutId() = LayoutIds.popupRemoveNavi
        override fun onCreate() = setupViews(this)
        override fun onDismiss() {
            dismissListener?.invoke()
        }
    }

    /**
     * Unlike VertPanel, it also copies the label string into the drawer's own label view.
     */
    private inner class HorzPanel(context: Context) : DrawerPopupView(context) {
        override fun getImplLayoutId() = LayoutIds.popupRemoveNavi
        override fun onCreate() {
            setupViews(this)
            findViewById<TextView>(ViewIds.tvDrawerLabel).text = context.getString(StringIds.removeNaviLabel)
        }

        override fun onDismiss() {
            dismissListener?.invoke()
        }
    }
}
