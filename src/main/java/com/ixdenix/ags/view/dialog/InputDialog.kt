/*
 * Builds a dialog with one text box per field added through the chained add methods and passes the
 * trimmed texts to a confirm callback. Fields must be added before onCreate, which inflates one
 * EditText for each field into layout_inputs. It keeps those boxes in inputViews at the same index
 * as the matching entry in fields. Confirm walks the boxes in that order and leaves the dialog
 * open while any required box is blank.
 */
package com.ixdenix.ags.view.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.ids.LayoutIds
import app.ids.ViewIds

class InputDialog constructor(ctx: Context, private val title: String) : Dialog(ctx, android.R.style.Theme_Material_Light_Dialog_NoActionBar), View.OnClickListener {
    /**
     * Filled by the add methods. Entries added after onCreate get no text box and are never read.
     */
    private val fields = mutableListOf<InputField>()
    private val inputViews = mutableListOf<EditText>()
    /**
     * lateinit: setConfirmListener must be called before confirm is pressed, or the invoke throws.
     */
    private lateinit var confirmListener : (List<String>) -> Unit
    private var cancelListener : (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.dialog_input)
        findViewById<TextView>(ViewIds.tv_title).text = title
        findViewById<TextView>(ViewIds.btn_cancel).setOnClickListener(this)
        findViewById<TextView>(ViewIds.btn_confirm).setOnClickListener(this)
        findViewById<View>(ViewIds.view_extra).visibility = View.INVISIBLE

        val inflater = LayoutInflater.from(context)
        fields.forEach {
            // Inflated with the container as parent but not attached, so the item layout's
            // parameters apply; addView then attaches it.
            val input = inflater.inflate(LayoutIds.item_edit_text, findViewById<LinearLayout>(ViewIds.layout_inputs), false) as EditText
            input.setText(it.getText())
            input.setHint(it.getHint())
            input.setInputType(it.getInputType())
            findViewById<LinearLayout>(ViewIds.layout_inputs).addView(input)
            inputViews.add(input)
        }
    }

    /**
     * Starts empty. Like the other add methods, this creates a required field, since none of them
     * passes optional.
     */
    fun addEmptyField(hint: String): InputDialog {
        fields.add(InputField("", hint, InputType.TYPE_CLASS_TEXT))
        return this
    }

    fun addTypedField(text: String, hint: String, inputType: Int): InputDialog {
        fields.add(InputField(text, hint, inputType))
        return this
    }

    fun addPrefilledField(text: String, hint: String): InputDialog {
        fields.add(InputField(text, hint, InputType.TYPE_CLASS_TEXT))
        return this
    }

    fun setConfirmListener(listener: (List<String>) -> Unit): InputDialog {
        this.confirmListener = listener
        return this
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            ViewIds.btn_cancel -> cancelListener?.invoke()
            ViewIds.btn_confirm -> {
                val texts = mutableListOf<String>()
                for (i in inputViews.indices) {
                    // Trimming first means whitespace-only input counts as blank.
                    var value = inputViews[i].text.toString().trim()
                    if (!fields[i].isOptional()) {
                        // A blank required box returns before dismiss, so the dialog stays open
                        // and the listener is not called.
                        if (value.isBlank()) {
                            return
                        }
                    } else {
                        if (value.isBlank()) {
                            value = ""
                        }
                    }
                    texts.add(value)
                }
                // The texts are in field order, one per box.
                confirmListener.invoke(texts)
            }
            else -> return
        }
        dismiss()
    }

    /**
     * Holds one box's initial text, hint, input type and whether it may be left blank.
     */
    private class InputField constructor(private val text: String, private val hint : String, private val inputType: Int, private val optional: Boolean = false) {
        fun getHint(): String {
            return hint
        }

        fun getText(): String {
            return text
        }

        fun isOptional(): Boolean {
            return optional
        }

        fun getInputType(): Int {
            return inputType
        }
    }
}
