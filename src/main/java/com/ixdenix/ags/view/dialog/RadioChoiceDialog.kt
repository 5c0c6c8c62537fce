/*
 * Offers labelled options as radio buttons and reports the chosen index and its tag on confirm.
 * The chained setters collect the options and the preselected index. The buttons are built only
 * when setTitle runs setupContent, which needs the layout set in onCreate. So setTitle must come
 * after the dialog is created and after every addOption and setSelectedIndex call. Each button id
 * is its option index plus 100000, and confirm subtracts that offset to find the option.
 */
package com.ixdenix.ags.view.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import app.ids.LayoutIds
import app.ids.ViewIds

class RadioChoiceDialog constructor(ctx: Context, private val message: String) : Dialog(ctx, android.R.style.Theme_Material_Light_Dialog_NoActionBar), View.OnClickListener {
    private var cancelListener : (() -> Unit)? = null
    private var selectListener : ((Int, String) -> Unit)? = null
    /**
     * Each pair is a shown label and a tag; the tag is passed to the select listener.
     */
    private val options = mutableListOf<Pair<String, String>>()
    /**
     * -1 means no option is preselected.
     */
    private var selectedIndex = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.dialog_radio_choice)
        findViewById<TextView>(ViewIds.btn_cancel).setOnClickListener(this)
        findViewById<TextView>(ViewIds.btn_confirm).setOnClickListener(this)
        // Back presses do not close the dialog; only the two buttons do.
        setCancelable(false)
        // A blank message leaves tv_message with its layout text.
        if (message.isNotBlank()) {
            findViewById<TextView>(ViewIds.tv_message).text = message
        }
    }

    /**
     * Swaps layout_default for layout_choices and adds one button for each option present at this
     * moment.
     */
    private fun setupContent(title: String) {
        findViewById<LinearLayout>(ViewIds.layout_default).visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.layout_choices).visibility = View.VISIBLE
        if (title.isNotBlank()) {
            findViewById<TextView>(ViewIds.tv_content).text = title
        } else {
            findViewById<TextView>(ViewIds.tv_content).visibility = View.GONE
        }
        val inflater = LayoutInflater.from(context)
        // Radio button ids are the option index offset by 100000
        options.forEachIndexed { index, pair ->
            val optionView = inflater.inflate(LayoutIds.item_radio_button, null) as RadioButton
            optionView.id = index + 100000
            optionView.text = pair.first
            findViewById<RadioGroup>(ViewIds.rg_options).addView(optionView)
        }
        // With selectedIndex at -1, the id passed is 99999, which no option uses.
        findViewById<RadioGroup>(ViewIds.rg_options).check(selectedIndex + 100000)
    }

    fun addOption(item: String, tag: String): RadioChoiceDialog {
        options.add(Pair(item, tag))
        return this
    }

    fun setSelectedIndex(index: Int): RadioChoiceDialog {
        this.selectedIndex = index
        return this
    }

    fun setSelectListener(listener: (Int, String) -> Unit): RadioChoiceDialog {
        this.selectListener = listener
        return this
    }

    /**
     * This String overload builds the option list, so it needs the layout from onCreate and reads
     * only the options added so far.
     */
    fun setTitle(title: String): RadioChoiceDialog {
        this.setupContent(title)
        return this
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // Dismisses before calling the cancel listener.
            ViewIds.btn_cancel -> {
                dismiss()
                cancelListener?.invoke()
            }
            ViewIds.btn_confirm -> {
                val checkedPosition = findViewById<RadioGroup>(ViewIds.rg_options).checkedRadioButtonId
                // A checked id below 100000, such as -1 when nothing is checked, leaves the dialog
                // open. For example, the third option has id 100002, so position 2 and
                // options[2].second are reported.
                if (checkedPosition >= 100000) {
                    dismiss()
                    val position = checkedPosition - 100000
                    selectListener?.invoke(position, options[position].second)
                }
            }
        }
    }
}
