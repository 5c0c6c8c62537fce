/*
 * Shows a live list of battery records from DroneModel.batteryLiveData, one card per record with
 * its name, numeric readings, a status line and a grid of per-cell values. setupViews picks the
 * grid width and the list orientation from the screen orientation, then passes each received list
 * to BatteryAdapter. The adapter fills each card, colours the name by the WhiteList check, and
 * picks a background from buildStatusText. It then resizes the cell rows with setCellCount before
 * bindCells writes into them. While the fragment is resumed, the active session's track mode is 2;
 * pausing sets it to 0.
 */
package com.ixdenix.ags.view.fragment.settings

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import callbacks.BaseFragment
import app.format.ContextUtils
import app.format.DateUtils
import app.protocol.BeaconRecord
import com.ixdenix.ags.R
import rtsp.ColorDividerDecoration
import rtsp.ViewHolderAdapter
import app.viewmodel2.DroneModel
import app.viewmodel2.WhiteList

class BatteryFragment : BaseFragment(R.layout.battery_fragment) {

    private lateinit var batteryAdapter: BatteryAdapter
    /**
     * Cells per grid row, 5 in portrait and 4 in landscape; it must be set before any binding
     * because bindCells and setCellCount both divide by it.
     */
    private var columns = 5

    override fun setupViews() {
        if (ContextUtils.isLandscape(requireContext())) {
            columns = 4
        }

        // Portrait scrolls the list vertically and landscape horizontally; the divider decoration
        // uses the same orientation with a 10dp gap.
        val vertical = !ContextUtils.isLandscape(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(requireContext(), if (vertical) RecyclerView.VERTICAL else RecyclerView.HORIZONTAL, false)
        }

        batteryAdapter = BatteryAdapter()
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = batteryAdapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
            ColorDividerDecoration(
                if (vertical) RecyclerView.VERTICAL else RecyclerView.HORIZONTAL,
                ContextUtils.dpToPx(requireContext(), 10f).toInt()
            )
        )

        // A null value is ignored, so the adapter keeps showing the last list.
        observeLiveData(DroneModel.batteryLiveData) { beaconList ->
            if (beaconList != null) {
                batteryAdapter.setItems(beaconList.beacons)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        DroneModel.getActiveDroneSession()?.setTrackMode(2)
    }

    override fun onPause() {
        super.onPause()
        DroneModel.getActiveDroneSession()?.setTrackMode(0)
    }

    private inner class BatteryAdapter : ViewHolderAdapter<BeaconRecord, BatteryViewHolder>(R.layout.battery_item) {
        /**
         * Cell view ids by column inside one row layout; only the first `columns` entries are
         * used.
         */
        private val cellIds = intArrayOf(R.id.cell1, R.id.cell2, R.id.cell3, R.id.cell4, R.id.cell5)

        override fun bindItem(holder: BatteryViewHolder, item: BeaconRecord) {
            holder.idView.text = item.name
            // A negative check result turns the name red. Otherwise the colours saved from the
            // layout are put back, because recycled holders would otherwise stay red.
            if (WhiteList.checkBat(item.name) < 0) {
                holder.idView.setTextColor(Color.RED)
            } else {
                holder.idView.setTextColor(holder.idDefaultColors)
            }
            holder.countView.text = item.minor.toString()
            holder.currentView.text = DateUtils.formatFloat(item.distance, 1)
            holder.socView.text = DateUtils.formatFloat(item.accuracy, 1)
            holder.temperatureView.text = DateUtils.formatFloat(item.confidence, 1)
            holder.cycleView.text = item.id.toString()

            // A blank status selects the normal background; any text selects the alert one.
            val statusText = buildStatusText(item.flags.toInt(), item.version.toInt())
            holder.statusView.text = statusText
            holder.itemView.setBackgroundResource(if (statusText.isBlank()) {
                R.drawable.status_bg_normal
            } else {
                R.drawable.status_bg_alert
            })

            val coefficients = item.coefficients
            // The cell rows are rebuilt when coefficients are present, and removed otherwise.
            if (coefficients != null) {
                bindCells(holder, coefficients)
            } else {
                setCellCount(holder, 0)
            }
        }

        override fun holderFromView(view: View): BatteryViewHolder = BatteryViewHolder(view)

        /**
         * Walks the values row by row. index advances once per column even past the end, so the
         * trailing cells of the last row are hidden. Example: 7 values with 5 columns give 2 rows,
         * and the second row shows values 5 and 6 and hides 3 cells. INVISIBLE keeps their space,
         * so the columns stay aligned.
         */
        private fun bindCells(holder: BatteryViewHolder, values: FloatArray) {
            setCellCount(holder, values.size)

            var index = 0
            while (index < values.size) {
                val row = holder.cellContainer.getChildAt(index / columns) as LinearLayout
                for (column in 0 until columns) {
                    val cell = row.findViewById<TextView>(cellIds[column])
                    if (index < values.size) {
                        cell.visibility = View.VISIBLE
                        cell.text = DateUtils.formatFloat(values[index], 2)
                    } else {
                        cell.visibility = View.INVISIBLE
                    }
                    index++
                }
            }
        }

        // Each row holds `columns` cells; adds or removes rows to fit the count.
        private fun setCellCount(holder: BatteryViewHolder, count: Int) {
            val currentRows = holder.cellContainer.childCount
            // Ceiling division: a count of 7 with 5 columns gives (7 + 4) / 5 = 2 rows, and a
            // count of 0 gives 0, which removes every row.
            val desiredRows = (count + columns - 1) / columns

            if (desiredRows == currentRows) {
                return
            }

            if (desiredRows < currentRows) {
                // Removes from the last index downward, so the indexes still to be removed do not
                // shift.
                for (index in currentRows - 1 downTo desiredRows) {
                    holder.cellContainer.removeViewAt(index)
                }
                return
            }

            val inflater = layoutInflater
            for (index in currentRows until desiredRows) {
                // attachToRoot is true, so each inflated row is appended to the container
                // directly.
                inflater.inflate(R.layout.battery_cell_row, holder.cellContainer, true)
            }
        }
    }

    /**
     * Version values 1 to 5 take precedence over flags. Otherwise, flags of 0 give an empty
     * string, and the first set bit in the order 0x2, 0x4, 0x8, 0x10 wins. For example, 0x6 yields
     * the battery_discharge text. Flags with none of those bits, such as 0x1, yield the unknown
     * text followed by "(1)".
     */
    private fun buildStatusText(flags: Int, version: Int): String {
        return when {
            version == 1 -> getString(R.string.battery_hot)
            version == 2 -> getString(R.string.battery_unbalance)
            version == 3 -> getString(R.string.battery_abnormal_cell)
            version == 4 -> getString(R.string.battery_overload)
            version == 5 -> getString(R.string.battery_low_soh)
            else -> when {
                flags == 0 -> ""
                (flags and 0x2) != 0 -> getString(R.string.battery_discharge)
                (flags and 0x4) != 0 -> getString(R.string.battery_overhot)
                (flags and 0x8) != 0 -> getString(R.string.battery_overload)
                (flags and 0x10) != 0 -> getString(R.string.battery_overvolt)
                else -> getString(R.string.battery_unknown) + "($flags)"
            }
        }
    }

    private class BatteryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val idView: TextView = view.findViewById(R.id.idView)
        /**
         * Captured when the holder is built, before any red is applied, so bindItem can restore
         * the layout's own colours.
         */
        val idDefaultColors = idView.textColors
        val countView: TextView = view.findViewById(R.id.countView)
        val currentView: TextView = view.findViewById(R.id.currentView)
        val socView: TextView = view.findViewById(R.id.socView)
        val statusView: TextView = view.findViewById(R.id.statusView)
        val temperatureView: TextView = view.findViewById(R.id.temperatureView)
        val cycleView: TextView = view.findViewById(R.id.cycleView)
        val cellContainer: LinearLayout = view.findViewById(R.id.cellContainer)
    }
}
