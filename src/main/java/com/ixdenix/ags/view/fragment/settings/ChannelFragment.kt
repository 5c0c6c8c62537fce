/*
 * Shows twelve channel rows, each with an assigned number, a selected/muted state and a gain, and
 * lets the user reassign rows that are not selected. Three drone LiveData streams feed it: the
 * channel map updates gains, the settings update numbers and flag bits, and parameter events
 * re-localize the name list. Each stream ends with notifyDataSetChanged. A long press opens a
 * picker, and a changed choice goes back to the drone through saveChannel as two 12-byte arrays
 * rebuilt from the current rows. Resume and pause set the session's track mode to 1 and 0, and
 * onDestroyView removes the toolbar text that bindListView added.
 */
package com.ixdenix.ags.view.fragment.settings

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.ixdenix.ags.view.dialog.ChannelPickerDialog
import com.ixdenix.ags.view.dialog.MessageDialog
import com.ixdenix.ags.view.fragment.ListBaseFragment

import app.ids.ArrayRes
import app.ids.LayoutIds
import app.ids.LayoutResourceIds
import app.ids.StringIds
import app.ids.ViewIds
import app.list.ToolbarActivity
import app.log.ChannelNameProvider
import app.log.SortieState
import app.protocol.ByteArrayPair
import app.protocol.CalibrationEvent
import app.protocol.ShortPairs
import rtsp.BaseItemAdapter
import app.viewmodel2.DroneModel

class ChannelFragment : ListBaseFragment(), AdapterView.OnItemLongClickListener {

    /**
     * Starts with channels 1 to 12 all marked selected, so long presses do nothing until
     * onSettingsUpdated supplies the real flag bits.
     */
    private val channels = ArrayList<ChannelItem>(12).apply {
        for (i in 1..12) add(ChannelItem(i, true, false, 0))
    }
    private lateinit var adapter: ChannelAdapter
    /**
     * Kept so onDestroyView can remove the same toolbar view that bindListView added.
     */
    private lateinit var toolbarView: View

    /**
     * One row's state: number is the assigned channel (a 1-based index into names), selected and
     * muted mirror flag bits 2 and 1, and gain is the raw value from the channel map.
     */
    private class ChannelItem(var number: Int, var selected: Boolean, var muted: Boolean, var gain: Int)

    class ChannelViewHolder(view: View) {
        val indexText: TextView = view.findViewById(ViewIds.title)
        val nameText: TextView = view.findViewById(ViewIds.name)
        val valueText: TextView = view.findViewById(ViewIds.value)
        val gainBar: ProgressBar = view.findViewById(ViewIds.progress)
        val descText: TextView = view.findViewById(ViewIds.description)
    }

    private class ChannelAdapter(
        private val context: Context, data: List<ChannelItem>, var names: Array<String>
    ) : BaseItemAdapter<ChannelItem, ChannelViewHolder>(context, LayoutIds.item_channel, data) {
        private val descriptions = context.resources.getStringArray(ArrayRes.channel_desc)
        private val normalColor = ContextCompat.getColor(context, LayoutResourceIds.text_normal)
        private val selectedColor = ContextCompat.getColor(context, LayoutResourceIds.text_selected)

        // Each description holds three "|"-separated parts for low, middle and high levels
        private fun descriptionFor(channelNumber: Int, level: Int): String {
            // Channel numbers are 1-based, so a number with no matching description, such as 0,
            // gives an empty string.
            val base = channelNumber - 1
            if (base < 0 || base >= descriptions.size) return ""
            val parts = descriptions[base].split("|")
            // Level is the clamped bar value from 0 to 100: gain 160 gives level 60 and the high
            // part, 150 gives 50 and the middle part, and 140 gives 40 and the low part.
            return when {
                level > 53 -> parts[2]
                level >= 47 -> parts[1]
                else -> parts[0]
            }
        }

        override fun createHolder(view: View): ChannelViewHolder = ChannelViewHolder(view)

        override fun bindViewHolder(data: ChannelItem, pos: Int, view: ChannelViewHolder) {
            // The label shows the row position plus one, while the name comes from the assigned
            // channel number, so the two can differ after remapping.
            view.indexText.text = context.getString(StringIds.channel_number, pos + 1)
            view.indexText.setTextColor(if (data.selected) selectedColor else normalColor)
            view.nameText.text = if (data.number in 1..names.size) names[data.number - 1] else ""
            view.nameText.setTextColor(if (data.selected) selectedColor else normalColor)
            // Values outside 100..200 are clamped on the bar and shown in red
            val adjusted = data.gain - 100
            // Example: gain 230 gives adjusted 130, a full bar and red text, and gain 80 gives
            // -20, an empty bar and red text.
            val clamped = if (adjusted > 100) 100 else if (adjusted < 0) 0 else adjusted
            val isOverflow = adjusted > 100 || adjusted < 0
            view.gainBar.progress = clamped
            view.valueText.text = data.gain.toString()
            view.valueText.setTextColor(if (isOverflow) Color.RED else normalColor)
            // A gain of 0 shows no description, even though its bar sits at 0 and its value is
            // red.
            view.descText.text = if (data.gain != 0) descriptionFor(data.number, clamped) else ""
        }
    }

    override fun bindListView(context: Context, list: ListView) {
        toolbarView = (activity as ToolbarActivity).addToolbarText(StringIds.adj_controller_action) { showControllerDialog() }
        // The raw name array is captured once, so every parameter event re-localizes from the same
        // source strings.
        val names = resources.getStringArray(ArrayRes.channel_name)
        adapter = ChannelAdapter(context, channels, localizeNames(names))
        list.adapter = adapter
        list.onItemLongClickListener = this

        observeLiveData(DroneModel.channelMapData) { onStatusUpdated(it) }
        observeLiveData(DroneModel.channelSettingsData) { onSettingsUpdated(it) }
        observeLiveData(DroneModel.paramLiveData) { onNamesUpdated(names, it) }
        // Telemetry starts only when a session exists, and the rows keep their defaults until
        // LiveData delivers.
        DroneModel.activeDroneSession?.startTelemetry()
    }

    private fun showControllerDialog() {
        // Two steps: the first dialog's negative action resets the track and opens a second dialog
        // that cannot be cancelled, and that dialog's negative action resets pressure.
        MessageDialog(requireContext(), getString(StringIds.adj_controller_start))
            .setNegativeListener {
                DroneModel.activeDroneSession?.resetTrack()
                MessageDialog(requireContext(), getString(StringIds.adj_controller), true)
                    .setCancelable2(false)
                    .setNegativeListener { DroneModel.activeDroneSession?.resetPressure() }
                    .show()
            }.show()
    }

    private fun showChannelPicker(pos: Int, number: Int, muted: Boolean) {
        // Passes the numbers assigned to all twelve rows, including this one, so the picker can
        // see which numbers are in use.
        val usedNumbers = ArrayList<Int>().apply { for (c in channels) add(c.number) }
        ChannelPickerDialog(requireActivity(), pos, number, muted, usedNumbers)
            .setOnSelectListener { index, newNumber, newMuted ->
                if (number != newNumber || muted != newMuted) {
                    saveChannel(index, newNumber, newMuted)
                    DroneModel.activeDroneSession?.stopRun()
                }
            }.show()
    }

    private fun localizeNames(names: Array<String>): Array<String> {
        return ChannelNameProvider.fillChannelNames(
            requireContext(), names as Array<String?>, SortieState.getDroneType(), DroneModel.isConnected
        ) as Array<String>
    }

    private fun onStatusUpdated(data: ShortPairs?) {
        data?.let {
            // Only the first twelve entries of shortsA are read, and a null update is ignored.
            for (i in 0 until 12) channels[i].gain = it.shortsA[i].toInt()
            adapter.notifyDataSetChanged()
        }
    }

    private fun onSettingsUpdated(data: ByteArrayPair) {
        for (i in 0 until 12) {
            // The second array holds each row's assigned number, and the first holds flags where 2
            // means selected and 1 means muted, so a flag of 3 is both.
            channels[i].number = data.second[i].toInt()
            channels[i].selected = (data.first[i].toInt() and 2) == 2
            channels[i].muted = (data.first[i].toInt() and 1) == 1
        }
        adapter.notifyDataSetChanged()
    }

    private fun onNamesUpdated(original: Array<String>, data: CalibrationEvent) {
        adapter.names = localizeNames(original)
        adapter.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        (activity as ToolbarActivity).removeViewOnToolbar(toolbarView)
        super.onDestroyView()
    }

    override fun onItemLongClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long): Boolean {
        val data = channels[position]
        // Selected rows cannot be remapped, but the event is still consumed by returning true.
        if (data.selected) return true
        showChannelPicker(position, data.number, data.muted)
        return true
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume, the mode is 1 while the fragment is visible and 0 once it is
        // paused.
        DroneModel.activeDroneSession?.setTrackMode(0)
    }

    override fun onResume() {
        super.onResume()
        DroneModel.activeDroneSession?.let {
            it.setTrackMode(1)
            // stopRun runs on every resume, after the track mode is set.
            it.stopRun()
        }
    }

    fun saveChannel(index: Int, number: Int, muted: Boolean) {
        // Builds the full 12-row mapping from the current rows, so only the edited row changes.
        val flags = ByteArray(12)
        val numbers = ByteArray(12)
        for (i in 0 until 12) {
            // Flag bits: 2 = selected, 1 = muted
            flags[i] = ((if (channels[i].selected) 2 else 0) + (if (channels[i].muted) 1 else 0)).toByte()
            numbers[i] = channels[i].number.toByte()
        }
        // The edited row's flag keeps only the mute bit and drops its selected bit. Muting row
        // index 3 with number 7 writes flags[3] = 1 and numbers[3] = 7.
        flags[index] = if (muted) 1 else 0
        numbers[index] = number.toByte()
        DroneModel.activeDroneSession?.setEcuMapping(flags, numbers)
    }

    companion object
}
