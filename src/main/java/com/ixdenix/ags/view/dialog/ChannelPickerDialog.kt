/*
 * Lets the user pick a channel number for one channel slot from a fixed set and choose whether it
 * is shown, then reports both through the select listener on confirm. onCreate builds two parallel
 * lists, display names and channel numbers, with an N/A entry of 0 first. The picker returns a
 * position into them, which updates channelNumber. Cancel closes without calling the listener.
 */
package com.ixdenix.ags.view.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.ixdenix.ags.R
import app.log.ChannelNameProvider
import app.log.SortieState
import app.log.DatePickerHelper
import app.viewmodel2.DroneModel

/**
 * 遥控通道设置对话框
 */
class ChannelPickerDialog(
    private val activity: Activity,
    private val channelIndex: Int,
    private var channelNumber: Int,
    private val initialChecked: Boolean,
    private val channels: List<Int>
) : Dialog(
    activity, android.R.style.Theme_Material_Light_Dialog_NoActionBar
), View.OnClickListener {
    /**
     * Receives channelIndex, the chosen channel number (0 for N/A) and the check box state.
     */
    private var onSelectListener: ((Int, Int, Boolean) -> Unit)? =
        null

    fun setOnSelectListener(
        l: (Int, Int, Boolean) -> Unit
    ): ChannelPickerDialog {
        this.onSelectListener = l
        return this
    }

    override fun onClick(v: View?) {
        val id = v?.getId()
        if (id == R.id.tv_channel) {
            val channelName = findViewById<TextView>(R.id.tv_channel).getText().toString()
            // The picker opens at the position of the currently shown name; its callback index
            // selects from channelValues, which runs parallel to channelNames.
            DatePickerHelper.showOptionsPicker(
                activity, channelNames, channelNames.indexOf(channelName)
            ) { options1: Int, text: String ->
                findViewById<TextView>(R.id.tv_channel).setText(text)
                channelNumber = channelValues[options1]
            }
        } else if (id == R.id.btn_cancel) {
            dismiss()
        } else if (id == R.id.btn_confirm) {
            val visible = findViewById<CheckBox>(R.id.check_show).isChecked
            if (onSelectListener != null) {
                onSelectListener!!.invoke(channelIndex, channelNumber, visible)
            }
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_channel)


        val nameArray: Array<String> = getContext().getResources().getStringArray(R.array.channel_name)
        // names is indexed by channel number minus one, so channel 21 reads names[20].
        val names =
            ChannelNameProvider.fillChannelNames(
                getContext(), nameArray as Array<String?>, SortieState.getDroneType(), DroneModel.isConnected()
            ) as Array<String>

        // Position 0 is always N/A with value 0.
        channelNames.add(getContext().getString(R.string.na))
        channelValues.add(0)

        var i = 0
        // Numbers present in channels are left out; with channels = [6, 21] the list becomes N/A,
        // 7, 8, 9, 22, 23, 24, 26, 31, 32.
        while (i < channelIds.size) {
            if (!channels.contains(channelIds[i])) {
                channelNames.add(names[channelIds[i] - 1])
                channelValues.add(channelIds[i])
            }
            i++
        }

        findViewById<TextView>(R.id.btn_cancel).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_confirm).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_channel).setOnClickListener(this)

        // The initial label comes from names rather than channelNames, so a starting number that
        // was filtered out still displays its name.
        findViewById<TextView>(R.id.tv_channel).setText(
            if ((channelNumber == 0)) channelNames[0] else names[channelNumber - 1]
        )
        findViewById<CheckBox>(R.id.check_show).setChecked(initialChecked)
    }

    private val channelNames: MutableList<String> = ArrayList<String>()
    private val channelValues: MutableList<Int> = ArrayList<Int>()

    // 1-based channel numbers offered in the picker
    private val channelIds: IntArray = intArrayOf(
        6, 7, 8, 9, 21, 22, 23, 24, 26, 31, 32
    )
}
