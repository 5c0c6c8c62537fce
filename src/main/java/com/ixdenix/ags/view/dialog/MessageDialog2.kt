/*
 * Shows a single message with only a confirm button. The cancel button is hidden and the dialog
 * cannot be cancelled, so confirm is the user's only way to close it. The optional confirm
 * callback runs after dismiss.
 */
package com.ixdenix.ags.view.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ixdenix.ags.R

class MessageDialog2(ctx: Context, private val text: String) : Dialog(
    ctx, android.R.style.Theme_Material_Light_Dialog_NoActionBar
), View.OnClickListener {
    private var onConfirm: (() -> Unit)? = null
    private var onCancel: (() -> Unit)? = null

    fun setOnConfirmListener(l: () -> Unit): MessageDialog2 {
        this.onConfirm = l
        return this
    }

    /**
     * Hides layout_title and shows tv_title with the given text; a blank title hides tv_title as
     * well, leaving no title area.
     */
    private fun showTitle(title: String) {
        findViewById<LinearLayout>(R.id.layout_title).setVisibility(View.GONE)
        findViewById<TextView>(R.id.tv_title).setVisibility(View.VISIBLE)
        if (!title.isBlank()) {
            findViewById<TextView>(R.id.tv_title).setText(title)
        } else {
            findViewById<TextView>(R.id.tv_title).setVisibility(View.GONE)
        }
    }

    /**
     * A String argument selects this overload over Dialog's CharSequence setTitle. It needs the
     * content view from onCreate, so call it after the dialog is shown.
     */
    fun setTitle(title: String): MessageDialog2 {
        showTitle(title)
        return this
    }

    override fun onClick(v: View?) {
        if (v?.getId() == R.id.btn_confirm) {
            dismiss()
            if (onConfirm != null) {
                onConfirm!!.invoke()
            }
        } else if (v?.getId() == R.id.btn_cancel) {
            dismiss()
            if (onCancel != null) {
                onCancel!!.invoke()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_message)
        findViewById<TextView>(R.id.btn_cancel).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_confirm).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_cancel).setVisibility(View.GONE)

        setCancelable(false)

        // A blank text keeps whatever tv_message holds in the layout.
        if (!text.isBlank()) {
            findViewById<TextView>(R.id.tv_message).setText(text)
        }
    }
}
