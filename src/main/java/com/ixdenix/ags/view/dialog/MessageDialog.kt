/*
 * Shows a message, an optional scrollable detail and two buttons. Pressing a button runs its
 * listener and then dismisses the dialog. Settings made through the chained setters are stored and
 * applied in onCreate, except setCancelOutside, which goes straight to the Dialog. The listener
 * names are crossed: positiveListener serves btn_cancel and negativeListener serves btn_confirm.
 */
package com.ixdenix.ags.view.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.TextView
import app.ids.LayoutIds
import app.ids.ViewIds

class MessageDialog(context: Context, private val message: String, private val hidePositive : Boolean) : Dialog(context, android.R.style.Theme_Material_Light_Dialog_NoActionBar), View.OnClickListener {
    private var positiveListener : (() -> Unit)? = null
    private var negativeListener : (() -> Unit)? = null
    /**
     * Applied only in onCreate, so setCancelable2 and its aliases take effect only when called
     * before the dialog is first shown.
     */
    private var cancelable = true
    private var detail: String? = null

    /**
     * Both secondary constructors leave btn_cancel visible.
     */
    constructor(ctx: Context, message: String) : this(ctx, message, false)

    constructor(ctx: Context, message: String, detail: String?) : this(ctx, message, false) {
        this.detail = detail
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.dialog_message)
        setCancelable(cancelable)
        findViewById<TextView>(ViewIds.tv_content).text = message
        // Without a detail, tv_detail keeps whatever visibility the layout gives it.
        detail?.let {
            findViewById<TextView>(ViewIds.tv_detail).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.tv_detail).text = it
            findViewById<TextView>(ViewIds.tv_detail).movementMethod = ScrollingMovementMethod()
        }
        // hidePositive hides btn_cancel, the button bound to positiveListener. INVISIBLE keeps the
        // button's space in the layout.
        if (hidePositive) {
            findViewById<TextView>(ViewIds.btn_cancel).setVisibility(View.INVISIBLE)
        }
        findViewById<TextView>(ViewIds.btn_cancel).setOnClickListener(this)
        findViewById<TextView>(ViewIds.btn_confirm).setOnClickListener(this)
    }

    fun setCancelable2(cancelable: Boolean): MessageDialog {
        this.cancelable = cancelable
        return this
    }

    fun withCancelable(cancelable: Boolean) = setCancelable2(cancelable)

    fun cancelable(cancelable: Boolean) = setCancelable2(cancelable)

    fun setCancelOutside(cancel: Boolean): MessageDialog {
        setCanceledOnTouchOutside(cancel)
        return this
    }

    /** The action button (btn_confirm), which setNegativeListener also sets. */
    fun setOnConfirm(listener: () -> Unit) = setNegativeListener(listener)

    fun setConfirmListener(listener: () -> Unit) = setNegativeListener(listener)

    /**
     * setOnCancel sets positiveListener, which btn_cancel triggers.
     */
    fun setOnCancel(listener: () -> Unit) = setPositiveListener(listener)

    fun setNegativeListener(listener: () -> Unit): MessageDialog {
        this.negativeListener = listener
        return this
    }

    fun setPositiveListener(listener: () -> Unit): MessageDialog {
        this.positiveListener = listener
        return this
    }

    /**
     * Either button runs its listener when one is set and then dismisses. Clicks on other views
     * are ignored.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            ViewIds.btn_cancel -> positiveListener?.invoke()
            ViewIds.btn_confirm -> negativeListener?.invoke()
            else -> return
        }
        dismiss()
    }
}
