/*
 * Text-only calls to ConfirmDialog pass a message, plus an optional detail or a hidePositive flag,
 * and these overloads forward them to MessageDialog. A call that passes an icon resource id builds
 * the class below instead. That class inflates dialog_confirm, shows the title and message only
 * when they are given, and sends each button tap to the callback set through the chainable
 * setters, then dismisses itself. A button with no callback still dismisses the dialog.
 */
package com.ixdenix.ags.view.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ixdenix.ags.R

/**
 * The text-only form callers write as ConfirmDialog(ctx, message[, detail | hidePositive]) is
 * MessageDialog; the class below is the icon form.
 */
fun ConfirmDialog(ctx: Context, message: String) = MessageDialog(ctx, message)

/**
 * A null detail still selects this overload, because the compiler picks it over the Boolean one by
 * the third argument's type.
 */
fun ConfirmDialog(ctx: Context, message: String, detail: String?) = MessageDialog(ctx, message, detail)

fun ConfirmDialog(ctx: Context, message: String, hidePositive: Boolean) = MessageDialog(ctx, message, hidePositive)

class ConfirmDialog(
    ctx: Context,
    private val iconRes: Int,
    private val title: String? = null,
    private val message: String? = null,
    private val showCancel: Boolean = true
): Dialog(ctx, android.R.style.Theme_Material_Light_Dialog_NoActionBar), View.OnClickListener {

    /**确认的回调*/
    private var confirmCallback: (() -> Unit)? = null

    /**取消的回调*/
    private var cancelCallback: (() -> Unit)? = null

    // Returns this so the setter can be chained. A second call replaces the earlier listener.
    fun setOnConfirm(listener: () -> Unit) : ConfirmDialog {
        this.confirmCallback = listener
        return this
    }

    fun setOnCancel(listener: () -> Unit) : ConfirmDialog {
        this.cancelCallback = listener
        return this
    }

    override fun onClick(v: View?) {
        // Clicks from any view other than the two buttons return early, so the dialog stays open.
        when(v?.id) {
            //确认
            R.id.confirm -> {
                confirmCallback?.invoke()
            }
            //取消
            R.id.cancel -> {
                cancelCallback?.invoke()
            }
            else -> return
        }

        // Both buttons fall through to here, so the dialog closes after the matching callback has
        // run.
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_confirm)

        //图标
        val iconView = findViewById<ImageView>(R.id.icon)
        iconView.setImageResource(iconRes)

        //如果有输入标题
        if (title != null) {
            //标题
            findViewById<TextView>(R.id.title).also {
                it.text = title
                it.visibility = View.VISIBLE
            }
        }

        //如果有输入消息
        if (message != null) {
            //消息
            findViewById<TextView>(R.id.message).also {
                it.text = message
                it.visibility = View.VISIBLE
            }
        }

        //只有确认
        if (!showCancel) {
            // The divider is hidden together with the cancel button, so the confirm button stands
            // alone.
            findViewById<View>(R.id.divider).visibility = View.GONE
            findViewById<TextView>(R.id.cancel).visibility = View.GONE
        }

        //确认
        findViewById<TextView>(R.id.confirm).setOnClickListener(this)

        //取消
        findViewById<TextView>(R.id.cancel).setOnClickListener(this)
    }
}
