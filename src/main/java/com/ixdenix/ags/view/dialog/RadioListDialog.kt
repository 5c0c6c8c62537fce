/*
 * Shows a titled group of radio buttons built from items added before show(). On confirm it
 * reports the checked position and that item's tag. Each button's view id encodes its position, so
 * the checked id maps straight back to items. Confirm with nothing checked does nothing; cancel
 * dismisses without selecting.
 */
package com.ixdenix.ags.view.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.ixdenix.ags.R

class RadioListDialog(ctx: Context, private val text: String) : Dialog(
    ctx, android.R.style.Theme_Material_Light_Dialog_NoActionBar
), View.OnClickListener {
    private var onSelectListener: ((Int, String) -> Unit)? = null
    private var onCancelListener: (() -> Unit)? = null

    /**
     * Pairs of label and tag; addItem stores an empty tag. The list is read only in onCreate, so
     * items added after show() never appear.
     */
    private val items = ArrayList<Pair<String, String>>()

    fun addItem(item: String): RadioListDialog {
        items.add(item to "")
        return this
    }

    fun addItemWithTag(item: String, tag: String): RadioListDialog {
        items.add(item to tag)
        return this
    }

    fun setSelectedIndex(selectedIndex: Int): RadioListDialog {
        this.selectedIndex = selectedIndex
        return this
    }

    fun setOnSelectListener(l: (Int, String) -> Unit): RadioListDialog {
        this.onSelectListener = l
        return this
    }

    /**
     * -1 means no preselection: check then targets id 99999, which no button carries.
     */
    private var selectedIndex: Int = -1

    override fun onClick(v: View?) {
        val id = v?.getId()
        if (id == R.id.btn_cancel) {
            dismiss()
            if (onCancelListener != null) {
                onCancelListener!!.invoke()
            }
        } else if (id == R.id.btn_confirm) {
            val checkId = findViewById<RadioGroup>(R.id.radioGroup).getCheckedRadioButtonId()
            // Rejects ids below the offset, including -1 for no checked button, and leaves the
            // dialog open. For example, id 100002 gives index 2 and tag items[2].second.
            if (checkId < 100000) return

            dismiss()
            val index: Int = checkId - 100000
            if (onSelectListener != null) {
                onSelectListener!!.invoke(index, items[index].second)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_radio)
        findViewById<TextView>(R.id.btn_cancel).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_confirm).setOnClickListener(this)

        // The back key and outside touches cannot close it; only the two buttons do.
        setCancelable(false)

        if (!text.isBlank()) {
            findViewById<TextView>(R.id.tv_radio_title).setText(text)
        } else {
            findViewById<TextView>(R.id.tv_radio_title).setVisibility(View.GONE)
        }

        val inflater = LayoutInflater.from(getContext())

        // radio button ids are the item index offset by 100000
        var i = 0
        for (item in items) {
            val button = inflater.inflate(R.layout.item_radio, null) as RadioButton
            button.setId(100000 + i)
            button.setText(item.first)
            findViewById<RadioGroup>(R.id.radioGroup).addView(button)
            i++
        }

        // Runs after all buttons are added, so the preselected id exists in the group.
        findViewById<RadioGroup>(R.id.radioGroup).check(100000 + selectedIndex)
    }

    companion object
}
