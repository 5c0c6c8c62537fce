/*
 * Shows a centered dialog with one note field. Confirm passes the field's text to the callback and
 * then dismisses the dialog, while cancel only dismisses it.
 */
package com.ixdenix.ags.view.dialog

import android.content.Context
import android.widget.EditText
import android.widget.TextView
import app.ids.LayoutIds
import app.ids.ViewIds
import com.lxj.xpopup.core.CenterPopupView
import ui.PopupDefaults

class NoteDialog(val ctx: Context) : CenterPopupView(ctx) {
    private var confirmCallback: ((String) -> Unit)? = null

    override fun onCreate() {
        super.onCreate()
        findViewById<TextView>(ViewIds.confirm).setOnClickListener {
            // The text is read at click time, and the callback is skipped only when none has been
            // set.
            confirmCallback?.invoke(findViewById<EditText>(ViewIds.etNote).text.toString())
            dismiss()
        }
        findViewById<TextView>(ViewIds.cancel).setOnClickListener {
            dismiss()
        }
    }

    override fun getImplLayoutId(): Int {
        return LayoutIds.dialog_note
    }

    fun setConfirmCallback(l: (String) -> Unit): NoteDialog {
        confirmCallback = l
        return this
    }

    companion object Launcher {
        /**
         * Sets the callback, then shows the dialog through the shared builder in native, public
         * mode, with no shadow and no animation. The caller gets the text only through confirm.
         */
        fun show(context: Context, confirm: (String) -> Unit) {
            val dialog = NoteDialog(context).apply {
                setConfirmCallback(confirm)
            }
            PopupDefaults.PopupBuilder(context)
                .setNativeMode(true)
                .setPublic(true)
                .setHasShadow(false)
                .setAnimated(false)
                .applyConfig(dialog)
                .show()
        }
    }
}
