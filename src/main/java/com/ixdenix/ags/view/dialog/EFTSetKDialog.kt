/*
 * Center popup that asks for a K value under a title built from a string resource. show creates
 * the dialog, stores the confirm callback and displays it through PopupDefaults in native, public,
 * shadowless and unanimated mode. onCreate sets the title and wires the two buttons. Confirm reads
 * the kInput text, hands it to the callback and then dismisses.
 */
package com.ixdenix.ags.view.dialog

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import com.lxj.xpopup.core.CenterPopupView
import ui.PopupDefaults

class EFTSetKDialog(val ctx: Context, val title: String) : CenterPopupView(ctx) {

    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    private var onConfirm: ((String) -> Unit)? = null

    override fun getImplLayoutId() = LayoutIds.eftSetKDialog

    override fun onCreate() {
        super.onCreate()
        // The given title is put into the setKTitle format string.
        findViewById<TextView>(ViewIds.title).text =
            ctx.getString(StringIds.setKTitle, title)
        findCachedView(ViewIds.confirm)!!.setOnClickListener { onConfirmClick(this, it) }
        findCachedView(ViewIds.cancel)!!.setOnClickListener { onCancelClick(this, it) }
    }

    // Looks the view up once and keeps it in viewCache
    fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        // Ids with no view are not stored, so they are looked up again on the next call.
        if (view == null) {
            view = findViewById<View>(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    /**
     * Returns the dialog so the call can be chained.
     */
    fun setOnConfirm(listener: (String) -> Unit): EFTSetKDialog {
        onConfirm = listener
        return this
    }

    companion object {

        fun show(context: Context, title: String, confirm: (String) -> Unit) {
            val dialog = EFTSetKDialog(context, title)
            dialog.setOnConfirm(confirm)
            PopupDefaults.PopupBuilder(context)
                .setNativeMode(true).setPublic(true)
                .setHasShadow(false).setAnimated(false)
                .applyConfig(dialog)
                .show()
        }

        private fun onConfirmClick(dialog: EFTSetKDialog, view: View) {
            // The view under kInput is cast to EditText, and its raw text, which may be empty,
            // goes to the callback before the popup closes.
            dialog.onConfirm?.invoke(dialog.findCachedView(ViewIds.kInput).run {
                (this as EditText).text.toString()
            })
            dialog.dismiss()
        }


        /**
         * Cancel closes the popup without calling the confirm callback.
         */
        private fun onCancelClick(dialog: EFTSetKDialog, view: View) {
            dialog.dismiss()
        }

    }
}
