/*
 * Shows a grid of labelled debug readings that starts as placeholders and is refreshed from the
 * drone's IMU info LiveData. setupViews must run first: it loads the title and radar-status
 * arrays, fills values with one "--" per title and attaches the adapter. Each ExtendedStatus
 * update overwrites values by fixed position, formats the numbers, turns two flag fields into
 * radar labels and may rename title 10. It then calls notifyDataSetChanged, so the rows rebind
 * with titles[pos] beside each value.
 */
package com.ixdenix.ags.view.fragment.settings

import android.content.Context
import android.view.View
import android.widget.GridView
import android.widget.TextView

import callbacks.BaseFragment
import app.format.formatDouble
import app.format.formatFloat
import app.format.isLandscape
import app.ids.ArrayRes
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.protocol.ExtendedStatus
import rtsp.BaseItemAdapter
import app.viewmodel2.DroneModel

class DebugFragment : BaseFragment(LayoutIds.fragment_debug) {

    /**
     * Changes after loading, because onDebugInfoUpdated replaces entry 10 and the adapter reads
     * titles by row position on each bind.
     */
    private lateinit var titles: Array<String>
    private lateinit var radarStatus: Array<String>
    private lateinit var adapter: DebugAdapter
    /**
     * Holds one string per grid cell, indexed to match titles.
     */
    private val values = ArrayList<String>()

    // Label for the lowest cleared flag bit, or the last label when bits 0-3 are all set
    private fun radarLabelFor(flags: Int): String {
        // Worked values: flags 2 gives entry 0, 7 gives entry 3, and 15 gives entry 4, so
        // radarStatus needs at least five entries.
        val bit0Clear = (flags and 1) == 0
        if (bit0Clear) return radarStatus[0]

        val bit1Clear = (flags and 2) == 0
        if (bit1Clear) return radarStatus[1]

        val bit2Clear = (flags and 4) == 0
        if (bit2Clear) return radarStatus[2]

        val bit3Clear = (flags and 8) == 0
        if (bit3Clear) return radarStatus[3]

        return radarStatus[4]
    }

    override fun setupViews() {
        // Four columns in landscape and three otherwise, set once per view setup.
        requireView().findViewById<GridView>(ViewIds.grid).numColumns =
            if (isLandscape(requireContext())) 4 else 3
        titles = resources.getStringArray(ArrayRes.debug_name)
        radarStatus = resources.getStringArray(ArrayRes.radar_status)

        val size = titles.size
        // Cleared first, so a recreated view does not append a second set of placeholders to the
        // list the fragment keeps.
        values.clear()
        var i = 0
        while (i < size) {
            values.add("--")
            i++
        }

        adapter = DebugAdapter(requireContext(), values)
        requireView().findViewById<GridView>(ViewIds.grid).adapter = adapter
        observeLiveData(DroneModel.imuInfo) { onDebugInfoUpdated(it) }
    }

    private class DebugViewHolder(view: View) {
        val labelView: TextView = view.findViewById(ViewIds.title)
        val valueView: TextView = view.findViewById(ViewIds.debug_value)
    }

    /**
     * Inner, so that bindViewHolder can read the fragment's titles array, which is updated in
     * place.
     */
    private inner class DebugAdapter(
        context: Context, data: List<String>
    ) : BaseItemAdapter<String, DebugViewHolder>(context, LayoutIds.item_debug, data) {
        override fun createHolder(view: View): DebugViewHolder = DebugViewHolder(view)

        override fun bindViewHolder(data: String, pos: Int, view: DebugViewHolder) {
            view.labelView.text = titles[pos]
            view.valueView.text = data
        }
    }

    private fun onDebugInfoUpdated(data: ExtendedStatus?) {
        // Null updates are skipped. Positions 0 to 38 are written directly, so the title array
        // must have at least 39 entries or these writes throw.
        data?.let {
            values[0] = data.doVal.formatFloat(1)
            values[1] = data.ifVal.formatFloat(1)
            values[2] = data.forVal.formatFloat(1)
            values[3] = data.newVal.formatFloat(1)
            values[4] = data.caseVal.formatFloat(1)
            values[5] = data.elseVal.formatFloat(1)
            values[6] = data.altitude.formatFloat(1)
            // Position 7 is formatted with zero decimals, and the other float readings here use
            // one.
            values[7] = data.gotoVal.formatFloat(0)
            values[8] = data.thisVal.toString()
            // brkCount decides cells 9 and 10: 1 blanks cell 9 and shows classVal under the
            // battery label, 2 shows catchVal and shows classVal under the fuel label, and any
            // other value blanks cell 10 but leaves its last label in place.
            when (data.brkCount) {
                1 -> {
                    values[9] = "--"
                    titles[10] = getString(StringIds.battery_capacity)
                    values[10] = data.classVal.toString()
                }
                2 -> {
                    values[9] = data.catchVal.formatFloat(1)
                    titles[10] = getString(StringIds.fuel_capacity)
                    values[10] = data.classVal.toString()
                }
                else -> {
                    values[9] = data.catchVal.formatFloat(1)
                    values[10] = "--"
                }
            }
            values[11] = data.constVal.toString()
            values[12] = data.superVal.toString()
            values[13] = data.throwVal.toString()
            values[14] = data.whileVal.toString()
            values[15] = data.importVal.toString()
            values[16] = data.nativeVal.toString()
            values[17] = data.publicVal.toString()
            values[18] = data.returnVal.toString()
            values[19] = data.staticVal.toString()
            values[20] = data.switchVal.toString()
            values[21] = data.extendsVal.toString()
            values[22] = data.finallyVal.toString()
            values[23] = data.packageVal.toString()
            values[24] = data.privateVal.toString()
            values[25] = data.kindAbs.toString()
            // strictVal is the only reading here formatted with formatDouble.
            values[26] = data.strictVal.formatDouble(1)
            values[27] = data.contVal.formatFloat(1)
            // Positions 28 and 30 turn flag fields into status labels through radarLabelFor.
            values[28] = radarLabelFor(data.protectedMode)
            values[29] = data.implementsVal.formatFloat(1)
            values[30] = radarLabelFor(data.transientMode)
            values[31] = data.instanceofVal.formatFloat(1)
            values[32] = data.syncVal.toString()
            values[33] = data.axisA.toString()
            values[34] = data.finalVal.toString()
            values[35] = data.interfaceVal.toString()
            values[36] = data.axisB.toString()
            values[37] = data.volatileVal.toString()
            values[38] = data.axisE.toString()
            // One refresh after every cell is written, so the grid rebinds once per update.
            adapter.notifyDataSetChanged()
        }
    }
}
