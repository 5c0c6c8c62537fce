/*
 * Shows a horizontally scrolling grid of per-motor status columns: a fixed unit header column,
 * then one column per Measurement received from DroneModel.packageLiveData. setupViews builds the
 * header, installs the adapter and subscribes. Each packet then rebuilds the shared items list
 * through updateItems, which decodes the minRate status word into hex text, a throttle-source
 * label and warning texts. bindItem sizes columns from measuredWidth, which is known only after
 * the RecyclerView's first layout pass, so that first pass is followed by a posted re-bind. Taps
 * on a column's icons open confirm dialogs that send test-mode or motor-number commands to the
 * active drone session.
 */
package com.ixdenix.ags.view.fragment.settings

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.format.DateUtils
import app.ids.ColorIds
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.protocol.Measurement
import app.viewmodel2.DroneModel
import callbacks.BaseFragment
import app.list.ToolbarActivity
import com.ixdenix.ags.view.dialog.ConfirmDialog
import kotlin.math.ceil
import kotlin.math.roundToInt
import rtsp.ViewHolderAdapter

class Motor3Fragment : BaseFragment(LayoutIds.fragment_motor3) {
    /**
     * Shared by updateItems, the adapter (through setItems) and the click handlers; once data has
     * arrived, position 0 holds the header and position p holds the motor with index p - 1.
     */
    private var items: MutableList<MotorStatus> = ArrayList()
    /**
     * Width of the RecyclerView in pixels; it stays 0 until the posted measurement in setupViews
     * runs, and bindItem divides it among the data columns.
     */
    private var measuredWidth = 0
    private lateinit var mGridLayoutManager: GridLayoutManager
    private lateinit var header: MotorStatus
    private lateinit var adapter: Motor3Adapter
    private lateinit var attachedView: View
    /**
     * Maps view ids to views already found by findView; releaseResources clears it so views from a
     * destroyed layout are not handed back.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    override fun setupViews() {
        // The header column labels each field with its unit; number and state stay blank because
        // those fields have no unit.
        header = MotorStatus(
            number = "",
            state = "",
            source = "S",
            percent = "%",
            speed = "rpm",
            voltage = "V",
            current = "A",
            temperature = "℃",
            duration = "min",
            warning = false,
            flagged = false
        )
        // The toolbar text is kept so onDestroyView can remove it from the activity's toolbar
        // again; ViewNoOpAction makes tapping it do nothing.
        this.attachedView =
            (this.activity as ToolbarActivity).addToolbarText(StringIds.motor_toolbar_text, ViewNoOpAction)
        // A single span laid out horizontally, so each MotorStatus becomes one vertical column
        // placed beside the others.
        mGridLayoutManager = GridLayoutManager(this.requireContext(), 1, RecyclerView.HORIZONTAL, false)
        val recyclerView = this.findView(ViewIds.motor_list) as RecyclerView
        recyclerView.layoutManager = this.mGridLayoutManager
        adapter = Motor3Adapter()
        recyclerView.adapter = adapter
        // Runs after layout so measuredWidth is no longer 0; re-binding the current items then
        // recomputes the column widths with the real width.
        recyclerView.post {
            measuredWidth = (findView(ViewIds.motor_list) as RecyclerView).measuredWidth
            adapter.notifyItemRangeChanged(0, items.size)
        }
        // With null this returns at once, so the list starts empty and stays so until the first
        // packet arrives.
        updateItems(null)
        adapter.setItems(items)
        // Null packets are ignored and the last values stay on screen; each non-null packet
        // replaces the whole list.
        this.observeLiveData(DroneModel.packageLiveData) { packet ->
            if (packet == null)
                return@observeLiveData
            updateItems(packet.entries)
            adapter.setItems(items)
            adapter.notifyItemRangeChanged(0, items.size)
        }
    }

    /**
     * Rebuilds items from scratch: the header first, then one column per measurement in input
     * order. It also shows the shared warning label when any motor reports a warning bit; null
     * input leaves both the list and the label untouched.
     */
    private fun updateItems(motors: List<Measurement>?) {
        if (motors == null)
            return

        items.clear()
        items.add(header)
        var hasWarning = false
        // index is the motor's position in the packet, not its kind; the click handlers use it to
        // address that motor.
        motors.forEachIndexed { index, motor ->
            var warningText = getWarningTexts(motor.minRate).joinToString(" ")
            // Bits from 15 upwards select the throttle signal source
            var sourceText = when (motor.minRate shr 15) {
                // For example, minRate 0x8000 shifts to 1 and shows throttle_signal_1, while
                // 0x10000 shifts to 2 and shows the digit "2".
                0 -> getString(StringIds.throttle_signal_0)
                1 -> getString(StringIds.throttle_signal_1)
                else -> (motor.minRate shr 15).toString()
            }
            // state shows the raw status word as at least four uppercase hex digits; for example,
            // 5 shows "0005" and decodes to the over-voltage and over-current texts.
            val item = MotorStatus(
                number = "M${motor.kind.toInt()}",
                state = String.format("%04X", motor.minRate),
                source = sourceText,
                percent = motor.maxRate.toString(),
                speed = motor.score.toString(),
                voltage = DateUtils.formatFloat(motor.bias, 2),
                current = DateUtils.formatFloat(motor.ratio, 2),
                temperature = motor.startTime.toString(),
                duration = motor.endTime.toString(),
                warning = true,
                flagged = true,
                stateText = warningText,
                index = index
            )
            // Only the decoded text sets hasWarning, so a word with just bit 3 or bits above 13
            // set raises no warning.
            if (!warningText.isBlank())
                hasWarning = true
            items.add(item)
        }
        (this.findView(ViewIds.warning_text) as TextView).visibility = if (hasWarning) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Tests bits 0–2 and 4–13 of the status word, and each set bit adds one localized message in
     * bit order; bit 3 and the higher bits add nothing, so 0 or 0x8000 returns an empty list.
     */
    private fun getWarningTexts(state: Int): List<String> {
        val list = mutableListOf<String>()
        if (state and 1 == 1)
            list.add(getString(StringIds.motor_warn_over_voltage))
        if (state shr 1 and 1 == 1)
            list.add(getString(StringIds.motor_warn_under_voltage))
        if (state shr 2 and 1 == 1)
            list.add(getString(StringIds.motor_warn_over_current))
        if (state shr 4 and 1 == 1)
            list.add(getString(StringIds.motor_warn_throttle_lost))
        if (state shr 5 and 1 == 1)
            list.add(getString(StringIds.motor_warn_throttle_not_zero))
        if (state shr 6 and 1 == 1)
            list.add(getString(StringIds.motor_warn_mos_over_temperature))
        if (state shr 7 and 1 == 1)
            list.add(getString(StringIds.motor_warn_capacitance_out_temperature))
        if (state shr 8 and 1 == 1)
            list.add(getString(StringIds.motor_warn_stuck))
        if (state shr 9 and 1 == 1)
            list.add(getString(StringIds.motor_warn_mos_open_circuit))
        if (state shr 10 and 1 == 1)
            list.add(getString(StringIds.motor_warn_mos_short_circuit))
        if (state shr 11 and 1 == 1)
            list.add(getString(StringIds.motor_warn_disconnected))
        if (state shr 12 and 1 == 1)
            list.add(getString(StringIds.motor_warn_working_abnormal))
        if (state shr 13 and 1 == 1)
            list.add(getString(StringIds.motor_warn_connect_abnormal))
        return list
    }

    /**
     * Binds MotorStatus items to item_motor3 columns; it reads the fragment's items and
     * measuredWidth directly, which is why it is an inner class.
     */
    private inner class Motor3Adapter : ViewHolderAdapter<MotorStatus, Motor3ViewHolder>(LayoutIds.item_motor3) {

        override fun holderFromView(view: View): Motor3ViewHolder {
            return Motor3ViewHolder(view)
        }

        override fun bindItem(holder: Motor3ViewHolder, item: MotorStatus) {
            val itemWidth: Int
            val position = holder.layoutPosition
            // The header column gets a fixed layout width of 80 px, whatever the screen size.
            if (position == 0) {
                itemWidth = 80
            } else {
                // Remaining columns share the width left beside the fixed header column
                val width = measuredWidth - 80
                val paddingWidth = width - (this@Motor3Fragment.findView(ViewIds.motor_list) as RecyclerView).paddingStart -
                        (this@Motor3Fragment.findView(ViewIds.motor_list) as RecyclerView).paddingEnd
                // Splits the width among the data columns only (items.size minus the header),
                // rounding up. For example, measuredWidth 1080 with 20 px padding on each side
                // leaves 960, and 7 motors give ceil(137.14) = 138 px each.
                val computedWidth = ceil( paddingWidth / (items.size - 1).toDouble())
                itemWidth = computedWidth.roundToInt()
            }
            holder.itemView.layoutParams.apply {
                width = itemWidth
            }
            holder.numberText.text = item.number
            // The colour follows whether any warning bit decoded, not the hex value; the header
            // has empty stateText, so it uses the normal colour.
            val colorResId = if (item.stateText.isBlank()) ColorIds.state_normal else ColorIds.state_warning
            holder.stateText.setTextColor(this@Motor3Fragment.resources.getColor(colorResId))
            holder.stateText.text = item.state
            holder.sourceText.text = item.source
            holder.percentText.text = item.percent
            holder.speedText.text = item.speed
            holder.voltageText.text = item.voltage
            holder.currentText.text = item.current
            holder.temperatureText.text = item.temperature
            holder.durationText.text = item.duration
            // updateItems sets both flags true for every motor and false for the header, so the
            // icons show on data columns only.
            holder.warningIcon.visibility = if (item.warning) View.VISIBLE else View.GONE
            holder.flagIcon.visibility = if (item.flagged) View.VISIBLE else View.GONE
        }
    }

    /**
     * Click callback for the toolbar text; it ignores the tapped view.
     */
    private object ViewNoOpAction : (View)-> Unit {
        override fun invoke(item: View) {
        }
    }

    /**
     * Run when the confirm dialog's negative button is pressed; it sends the motor's packet
     * position as the test mode and does nothing while no session is active.
     */
    private class ItemSelectAction(private val index: Int) : () -> Unit {
        override fun invoke() {
            DroneModel.activeDroneSession?.setTestMode(index)
        }
    }


    /**
     * Same pattern as ItemSelectAction, except the index is sent as the motor number.
     */
    private class ItemOpenAction(private val index: Int) : () -> Unit {
        override fun invoke() {
            DroneModel.activeDroneSession?.setMotorNumber(index)
        }
    }

    /**
     * Holds the views of one column and routes taps on both icons and on the state text to
     * onClick.
     */
    inner class Motor3ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val numberText: TextView
        val stateText: TextView
        val sourceText: TextView
        val durationText: TextView
        val speedText: TextView
        val voltageText: TextView
        val currentText: TextView
        val temperatureText: TextView
        val percentText: TextView
        val warningIcon: ImageView
        val flagIcon: ImageView

        init {

            this.numberText = view.findViewById(ViewIds.motor_number)
            this.stateText = view.findViewById(ViewIds.motor_state)
            this.sourceText = view.findViewById(ViewIds.motor_source)
            this.durationText = view.findViewById(ViewIds.motor_duration)
            this.speedText = view.findViewById(ViewIds.motor_speed)
            this.voltageText = view.findViewById(ViewIds.motor_voltage)
            this.currentText = view.findViewById(ViewIds.motor_current)
            this.temperatureText = view.findViewById(ViewIds.motor_temperature)
            this.percentText = view.findViewById(ViewIds.progress)
            this.warningIcon = view.findViewById(ViewIds.warning_icon)
            this.flagIcon = view.findViewById(ViewIds.flag_icon)
            // Only these three views react to taps; the other fields are display-only.
            warningIcon.setOnClickListener(this)
            flagIcon.setOnClickListener(this)
            stateText.setOnClickListener(this)
        }

        /**
         * Dispatches by view id and uses the holder's adapter position to look up the current
         * MotorStatus, whose index is the motor's packet position.
         */
        override fun onClick(view: View?) {
            when(view?.id) {
                ViewIds.warning_icon -> {
                    val index = items[this@Motor3ViewHolder.adapterPosition].index
                    // The title receives the adapter position, which for a data column equals
                    // index + 1 because the header occupies position 0.
                    ConfirmDialog(this@Motor3Fragment.requireContext(), this@Motor3Fragment.getString(
                        StringIds.motor_test_title, this@Motor3ViewHolder.adapterPosition))
                        .setCancelable2(false)
                        .setNegativeListener(ItemSelectAction(index))
                        .show()
                }
                ViewIds.flag_icon -> {
                    val index = items[this@Motor3ViewHolder.adapterPosition].index
                    // The title shows the 1-based motor number, while confirming sends the 0-based
                    // index.
                    ConfirmDialog(this@Motor3Fragment.requireContext(), this@Motor3Fragment.getString(
                        StringIds.motor_set_title, index + 1))
                        .setCancelable2(false)
                        .setNegativeListener(ItemOpenAction(index))
                        .show()
                }
                // Tapping a state that has warnings writes them into the shared warning label with
                // a 1-based prefix, e.g. "(M3) …" for index 2; a blank state leaves the label
                // unchanged.
                ViewIds.motor_state -> {
                    val item = items[this@Motor3ViewHolder.adapterPosition]
                    if (!item.stateText.isBlank()) {
                        val i = item.index
                        (this@Motor3Fragment.findView(ViewIds.warning_text) as TextView).text =
                            "(M${i + 1}) ${item.stateText}"
                    }
                }
            }
        }
    }

    /**
     * One column's display strings, formatted in advance by updateItems; index keeps its default
     * of 0 for the header.
     */
    private class MotorStatus(
        val number: String,
        val state: String,
        val source: String,
        val percent: String,
        val speed: String,
        val voltage: String,
        val current: String,
        val temperature: String,
        val duration: String,
        val warning: Boolean,
        val flagged: Boolean,
        val stateText: String = "",
        val index: Int = 0
    )

    /**
     * Looks up a view under the fragment's root once and caches it; when there is no root view or
     * no such id it returns null without caching, so a later call tries again.
     */
    fun findView(id: Int): View? {
        var cached = viewCache[id]
        if (cached == null) {
            cached = view?.findViewById<View>(id) ?: return null
            viewCache[id] = cached
        }
        return cached
    }

    override fun releaseResources() {
        viewCache.clear()
    }

    /**
     * Removes the toolbar text before the view is torn down, then clears the cache so no view from
     * the old layout survives into a recreated one.
     */
    override fun onDestroyView() {
        (this.activity as ToolbarActivity).removeViewOnToolbar(this.attachedView)
        super.onDestroyView()
        this.releaseResources()
    }
}
