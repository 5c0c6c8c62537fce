/*
 * Shows a non-cancelable dialog with a header message and one row per key/value pair. Only the
 * right-hand button closes it. onCreate sets the layout and fills the header text. It then builds
 * the rows from the pair list in list order, and the click handler dismisses the dialog.
 */
package com.ixdenix.ags.view.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.ixdenix.ags.R

class MessageListDialog(
    ctx: Context,
    private val content: String,
    private val contents: List<Pair<String, String>>
) : Dialog(ctx, android.R.style.Theme_Material_Light_Dialog_NoActionBar),
    View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_message_list)
        // With cancelling disabled, neither the back key nor a touch outside closes the dialog, so
        // the visible right button is the only way out.
        setCancelable(false)
        findViewById<TextView>(R.id.tv_task_info_msg).text = content
        addMessageRows(findViewById<LinearLayout>(R.id.ll_task_contents))
        findViewById<TextView>(R.id.tv_dialog_left).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.tv_dialog_right).setOnClickListener(this)
    }

    private fun addMessageRows(layout: ViewGroup) {
        val layoutInflater = LayoutInflater.from(context)
        for ((key, value) in contents) {
            // attachToRoot is false, so the row takes the container's layout params without being
            // attached yet. It is added explicitly below, which keeps the rows in the pair list's
            // order.
            val itemView = layoutInflater.inflate(R.layout.content_message_rows_item, layout, false)
            val keyView = itemView.findViewById<TextView>(R.id.tv_task_info_msg)
            val valueView = itemView.findViewById<TextView>(R.id.tv_rows_value)
            keyView.text = key
            valueView.text = value
            findViewById<LinearLayout>(R.id.ll_task_contents).addView(itemView)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_dialog_left ->
                dismiss()
            R.id.tv_dialog_right ->
                dismiss()
        }
    }
}
