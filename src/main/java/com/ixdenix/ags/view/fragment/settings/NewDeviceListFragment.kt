/*
 * Shows a settings screen for two pumps, four branches and two device parameters, kept in step
 * with DroneModel data. setupViews first fills the two ButtonGroups and makes this fragment their
 * listener. It then registers observers that redraw text, colours and choices whenever paramData,
 * pumpAData, pumpBData or branchData emits, and finally asks the active session, if there is one,
 * to start telemetry. A choice in either group goes back through onSelect as a parameter write on
 * the active session. Views are looked up through a per-fragment cache that is emptied when the
 * view is destroyed.
 */
package com.ixdenix.ags.view.fragment.settings

import android.view.View
import android.widget.TextView
import com.ixdenix.ags.R
import app.viewmodel2.DroneModel
import callbacks.BaseFragment
import com.ixdenix.api.widget.ButtonGroup

class NewDeviceListFragment : BaseFragment(R.layout.new_device_list), ButtonGroup.OnSelectListener {

    /**
     * Maps view ids to views already found, so the observers' repeated lookups skip the hierarchy
     * search; entries belong to the current view and are dropped in releaseResources.
     */
    private val viewCache = LinkedHashMap<Int, View>()
    /**
     * Both groups start on value 0, with item values 0 to 2 for pump mode and 0 to 1 for the
     * switch, labelled in order from the two string arrays.
     */
    private fun setupButtonGroups() {
        (findViewById(R.id.pump_mode_group) as ButtonGroup).setItems(
            0,
            intArrayOf(0, 1, 2),
            resources.getStringArray(R.array.eft_pump_mode)
        )
        (findViewById(R.id.param_switch_group) as ButtonGroup).setItems(
            0,
            intArrayOf(0, 1),
            resources.getStringArray(R.array.param_switch)
        )
        (findViewById(R.id.pump_mode_group) as ButtonGroup).setOnSelectListener(this)
        (findViewById(R.id.param_switch_group) as ButtonGroup).setOnSelectListener(this)
    }

    private fun observeData() {
        // Puts the current values of the same two parameters that onSelect writes into the groups,
        // so the groups follow what the device reports.
        observeLiveData(DroneModel.paramData) {
            val sw = it.getInt(85)
            val mode = it.getInt(87)
            (findViewById(R.id.param_switch_group) as ButtonGroup).setChoice(sw)
            (findViewById(R.id.pump_mode_group) as ButtonGroup).setChoice(mode)
        }
        // Null emissions are ignored and the last shown values stay in place. The warning label is
        // cleared only when both the warning text and the pump list are empty; otherwise it shows
        // the formatted pump list, a space and the warning.
        observeLiveData(DroneModel.pumpAData) {
            if (it != null) {
                val decadeD = it.mainReading
                val decadeC = it.subReading
                (findViewById(R.id.pump_a_field_d) as TextView).setText(decadeD.toString())
                (findViewById(R.id.pump_a_field_c) as TextView).setText(decadeC.toString())
                // The low four bits mark the affected pumps, the higher bits the kind of warning
                val list = ArrayList<Int>()
                // Each set low bit adds its pump number; for statusBits 0x25 the bits 0x01 and
                // 0x04 give the list [1, 3].
                if (it.statusBits and 0x01 == 0x01) {
                    list.add(1)
                }
                if (it.statusBits and 0x02 == 0x02) {
                    list.add(2)
                }
                if (it.statusBits and 0x04 == 0x04) {
                    list.add(3)
                }
                if (it.statusBits and 0x08 == 0x08) {
                    list.add(4)
                }
                // Only one warning is shown. The high bits are checked in the order 0x10, 0x20,
                // 0x40, 0x80 and the first set one wins, so 0x25 yields the over-temperature text.
                // With only low bits set, such as 0x03, the raw value is shown as warn:3, and 0
                // gives an empty warning.
                val warn: String = when (it.statusBits) {
                    0 -> ""
                    else -> {
                        when {
                            it.statusBits and 0x10 == 0x10 -> {
                                getString(R.string.eft_warn_pump_idling)
                            }
                            it.statusBits and 0x20 == 0x20 -> {
                                getString(R.string.eft_warn_pump_over_temperature)
                            }
                            it.statusBits and 0x40 == 0x40 -> {
                                getString(R.string.eft_warn_pump_stuck)
                            }
                            it.statusBits and 0x80 == 0x80 -> {
                                getString(R.string.eft_warn_pump_over_volt)
                            }
                            else -> {
                                "warn:" + it.statusBits
                            }
                        }
                    }
                }
                (findViewById(R.id.pump_a_warn) as TextView).text =
                    if (warn.isBlank() && list.isEmpty()) ""
                    else getString(R.string.pump_a_warn_format, list.joinToString(",")) + " " + warn
            }
        }
        // Pump B is decoded the same way as pump A, but it reads its two fields from month and day
        // and its status bits from minute.
        observeLiveData(DroneModel.pumpBData) {
            if (it != null) {
                val decadeD = it.month
                val decadeC = it.day
                (findViewById(R.id.pump_b_field_d) as TextView).setText(decadeD.toString())
                (findViewById(R.id.pump_b_field_c) as TextView).setText(decadeC.toString())
                val list = ArrayList<Int>()
                if (it.minute and 0x01 == 0x01) {
                    list.add(1)
                }
                if (it.minute and 0x02 == 0x02) {
                    list.add(2)
                }
                if (it.minute and 0x04 == 0x04) {
                    list.add(3)
                }
                if (it.minute and 0x08 == 0x08) {
                    list.add(4)
                }
                // With minute 0x48, the list is [4] and the stuck warning is chosen, because 0x10
                // and 0x20 are clear.
                val warn: String = when (it.minute) {
                    0 -> ""
                    else -> {
                        when {
                            it.minute and 0x10 == 0x10 -> {
                                getString(R.string.eft_warn_pump_idling)
                            }
                            it.minute and 0x20 == 0x20 -> {
                                getString(R.string.eft_warn_pump_over_temperature)
                            }
                            it.minute and 0x40 == 0x40 -> {
                                getString(R.string.eft_warn_pump_stuck)
                            }
                            it.minute and 0x80 == 0x80 -> {
                                getString(R.string.eft_warn_pump_over_volt)
                            }
                            else -> {
                                "warn:" + it.minute
                            }
                        }
                    }
                }
                (findViewById(R.id.pump_b_warn) as TextView).text =
                    if (warn.isBlank() && list.isEmpty()) ""
                    else getString(R.string.pump_b_warn_format, list.joinToString(",")) + " " + warn
            }
        }

        // Bits 1, 2, 4 and 8 of second mark branches 1 to 4 as in error. Each branch takes its
        // text and colour from its own bit, so second = 5 shows branches 1 and 3 in error and
        // branches 2 and 4 as normal.
        observeLiveData(DroneModel.branchData) {
            if (it != null) {
                val error1 = it.second and 1 == 1
                val error2 = it.second and 2 == 2
                val error3 = it.second and 4 == 4
                val error4 = it.second and 8 == 8
                val stateText1 = getString(if (error1) R.string.error else R.string.normal)
                val stateText2 = getString(if (error2) R.string.error else R.string.normal)
                val stateText3 = getString(if (error3) R.string.error else R.string.normal)
                val stateText4 = getString(if (error4) R.string.error else R.string.normal)
                val stateColor1: Int = resources.getColor(if (error1) R.color.colorError else R.color.colorNormal)
                val stateColor2: Int = resources.getColor(if (error2) R.color.colorError else R.color.colorNormal)
                val stateColor3: Int = resources.getColor(if (error3) R.color.colorError else R.color.colorNormal)
                val stateColor4: Int = resources.getColor(if (error4) R.color.colorError else R.color.colorNormal)
                (findViewById(R.id.branch_text_1) as TextView).text =
                    getString(R.string.branch_label_format, 1) + "  " + stateText1
                (findViewById(R.id.branch_text_2) as TextView).text =
                    getString(R.string.branch_label_format, 2) + "  " + stateText2
                (findViewById(R.id.branch_text_3) as TextView).text =
                    getString(R.string.branch_label_format, 3) + "  " + stateText3
                (findViewById(R.id.branch_text_4) as TextView).text =
                    getString(R.string.branch_label_format, 4) + "  " + stateText4
                (findViewById(R.id.branch_text_1) as TextView).setTextColor(stateColor1)
                (findViewById(R.id.branch_text_2) as TextView).setTextColor(stateColor2)
                (findViewById(R.id.branch_text_3) as TextView).setTextColor(stateColor3)
                (findViewById(R.id.branch_text_4) as TextView).setTextColor(stateColor4)
            }
        }
        // Runs after every observer is registered; with no active session the call is skipped and
        // nothing starts.
        DroneModel.getActiveDroneSession()?.startTelemetry()

    }

    /**
     * The groups are set up before the observers, so the paramData observer's setChoice calls land
     * on groups that already have their items.
     */
    override fun setupViews() {
        setupButtonGroups()
        observeData()
    }

    /**
     * The non-local return skips getOrPut's insert. A lookup made before the view exists, or for
     * an id not in the layout, returns null and is not cached, so a later call searches again.
     */
    fun findViewById(id: Int): View? = viewCache.getOrPut(id) {
        view?.findViewById(id) ?: return null
    }

    /**
     * Clearing the cache here stops views of a destroyed hierarchy from being reused after the
     * view is recreated.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        releaseResources()
    }

    /**
     * The group is identified by its view id; with no active session the choice is dropped without
     * being written.
     */
    override fun onSelect(v: ButtonGroup, c: Int) {
        // Parameter 87 holds the pump mode, 85 the switch setting
        when (v.getId()) {
            R.id.pump_mode_group -> {
                (DroneModel.getActiveDroneSession() ?: return).setPair(87, c)
            }
            R.id.param_switch_group -> {
                (DroneModel.getActiveDroneSession() ?: return).setPair(85, c)
            }
            else -> {
            }
        }
    }

    /**
     * After this, the next findViewById call searches the current view again.
     */
    override fun releaseResources() {
        viewCache.clear()
    }

}
