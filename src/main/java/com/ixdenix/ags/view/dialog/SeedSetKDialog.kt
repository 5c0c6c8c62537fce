/*
 * Centered dialog that asks for one text value, with a title formatted from a string resource plus
 * the given title. Confirm hands the raw text to the callback and closes, while cancel only
 * closes. The companion show() builds and chains the dialog, then opens it in native mode with no
 * shadow and no animation.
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

class SeedSetKDialog(val ctx: Context, val title: String) : CenterPopupView(ctx) {
    /**
     * Holds views already found by id, so findCachedView searches the view tree at most once per
     * id that exists.
     */
    private val viewCache: MutableMap<Int, View> = mutableMapOf()
    private var confirmCallback: ((word: String) -> Unit)? = null

    fun onConfirm(callback: (word: String) -> Unit): SeedSetKDialog {
        this.confirmCallback = callback
        return this
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<TextView>(ViewIds.tvTitle).text = ctx.getString(StringIds.seedSetKTitle, title)
        (findCachedView(ViewIds.btnConfirm) as TextView).setOnClickListener {
            // Passes the raw text without validation, and it may be empty, so any parsing is left
            // to the callback. dismiss() runs whether or not a callback is set.
            confirmCallback?.invoke((findCachedView(ViewIds.etValue) as EditText).text.toString())
            dismiss()
        }
        (findCachedView(ViewIds.btnCancel) as TextView).setOnClickListener { dismiss() }
    }

    /**
     * Stores only views that were found, so a missing id is searched again on every call.
     */
    fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById<View>(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    override fun getImplLayoutId() = LayoutIds.dialogSeedSetK

    companion object {
        /**
         * Wires the callback before showing, so the confirm button can reach it as soon as it is
         * tapped.
         */
        fun show(context: Context, title: String, callback: (word: String) -> Unit) {
            SeedSetKDialog(context, title).onConfirm(callback).run {
                PopupDefaults.PopupBuilder(context)
                    .setNativeMode(true).setPublic(true).setHasShadow(false).setAnimated(false)
                    .applyConfig(this).show()
            }
        }
    }
}
