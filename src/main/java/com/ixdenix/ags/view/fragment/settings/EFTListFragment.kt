/*
 * Shows and edits fuel pump settings and displays pump, secondary and error status taken from
 * DroneModel live data. setupViews fills two ButtonGroups, registers this fragment as their select
 * listener and then subscribes to the data. Selections are written back with setPair to keys 85
 * and 87, which are the same keys the param observer reads into the groups. Pump and secondary
 * status codes are turned into warning text by the same bit rules, and error flags become four
 * error/normal lines. Views are looked up through findViewCached, and onDestroyView clears that
 * cache so a new view hierarchy is looked up afresh.
 */
package com.ixdenix.ags.view.fragment.settings

import android.view.View
import android.widget.TextView
import callbacks.BaseFragment
import com.ixdenix.api.widget.ButtonGroup
import app.ids.ArrayRes
import app.ids.LayoutIds
import app.ids.LayoutResourceIds
import app.ids.StringIds
import app.ids.ViewIds
import app.viewmodel2.DroneModel

class EFTListFragment : BaseFragment(LayoutIds.fragment_eft_list), ButtonGroup.OnSelectListener {

    override fun setupViews() {
        // Pump mode choices 0, 1 and 2; key 87 is both read into this group and written from it.
        val modeIds = intArrayOf(0x00, 0x01, 0x02)
        val modeLabels = resources.getStringArray(ArrayRes.eft_pump_mode)
        (findViewCached(ViewIds.eft_pump_mode) as ButtonGroup).setItems(0, modeIds, modeLabels)

        // Switch choices 0 and 1, tied to key 85 in the same way.
        val switchIds = intArrayOf(0x00, 0x01)
        val switchLabels = resources.getStringArray(ArrayRes.param_switch)
        (findViewCached(ViewIds.eft_switch) as ButtonGroup).setItems(0, switchIds, switchLabels)

        (findViewCached(ViewIds.eft_pump_mode) as ButtonGroup).setOnSelectListener(this)
        (findViewCached(ViewIds.eft_switch) as ButtonGroup).setOnSelectListener(this)

        subscribeData()
    }

    private val viewCache: MutableMap<Int, View?> = mutableMapOf()
    /**
     * Caches only non-null lookups. A miss, including one while the fragment has no view, returns
     * null and is retried on the next call. Callers cast the result directly, so every id they use
     * must exist in the layout.
     */
    fun findViewCached(viewId: Int): View? {
        if (viewCache[viewId] == null) {
            val v = view?.findViewById<View?>(viewId)
            if (v != null) viewCache[viewId] = v
        }
        return viewCache[viewId]
    }

    private fun subscribeData() {
        observeLiveData(DroneModel.paramLiveData) { info ->
            val switchState = info.getChoice(85)
            val mode = info.getChoice(87)
            (findViewCached(ViewIds.eft_switch) as ButtonGroup).setChoice(switchState)
            (findViewCached(ViewIds.eft_pump_mode) as ButtonGroup).setChoice(mode)
        }
        observeLiveData(DroneModel.pumpStatusLiveData) { pumpStatus ->
            if (pumpStatus != null) {
                (findViewCached(ViewIds.pump_first) as TextView).text = pumpStatus.first.toString()
                (findViewCached(ViewIds.pump_second) as TextView).text = pumpStatus.second.toString()

                // Bits 0 to 3 each add a warning number from 1 to 4; for example, status 0x03
                // gives [1, 2], shown as "1,2".
                val warns = mutableListOf<Int>()
                if (pumpStatus.status and 1 == 1) {
                    warns.add(1)
                }
                if (pumpStatus.status and 2 == 2) {
                    warns.add(2)
                }
                if (pumpStatus.status and 4 == 4) {
                    warns.add(3)
                }
                if (pumpStatus.status and 8 == 8) {
                    warns.add(4)
                }

                // Only one of bits 4 to 7 is reported, checked from 0x10 upward, so 0x30 shows
                // idling and not over-temperature. A nonzero status with none of these bits set,
                // such as 0x03, falls through to "warn:3".
                val warnStr: String = when {
                    pumpStatus.status == 0 -> ""
                    pumpStatus.status and 0x10 == 0x10 -> {
                        getString(StringIds.eft_warn_pump_idling)
                    }
                    pumpStatus.status and 0x20 == 0x20 -> {
                        getString(StringIds.eft_warn_pump_over_temperature)
                    }
                    pumpStatus.status and 0x40 == 0x40 -> {
                        getString(StringIds.eft_warn_pump_stuck)
                    }
                    pumpStatus.status and 0x80 == 0x80 -> {
                        getString(StringIds.eft_warn_pump_over_volt)
                    }
                    else -> "warn:${pumpStatus.status}"
                }

                (findViewCached(ViewIds.pump_warning) as TextView).text = when {
                    // The text is empty only when there are no low-bit warnings and warnStr is
                    // blank, which happens for status 0. Example: 0x21 gives eft_pump_warn
                    // formatted with "1", then a space, then the over-temperature string.
                    warnStr.isBlank() && warns.isEmpty() -> {
                        ""
                    }
                    else -> getString(StringIds.eft_pump_warn, warns.joinToString(",")) + " " + warnStr
                }
            }
        }
        observeLiveData(DroneModel.secondaryLiveData) { secondary ->
            if (secondary != null) {
                (findViewCached(ViewIds.secondary_first) as TextView).text = secondary.first.toString()
                (findViewCached(ViewIds.secondary_second) as TextView).text = secondary.second.toString()

                // Same bit decoding as the pump status above, applied to the secondary status and
                // shown with eft_secondary_warn.
                val warns = mutableListOf<Int>()
                if (secondary.status and 1 == 1) {
                    warns.add(1)
                }
                if (secondary.status and 2 == 2) {
                    warns.add(2)
                }
                if (secondary.status and 4 == 4) {
                    warns.add(3)
                }
                if (secondary.status and 8 == 8) {
                    warns.add(4)
                }

                val warnStr: String = when {
                    secondary.status == 0 -> ""
                    secondary.status and 0x10 == 0x10 -> {
                        getString(StringIds.eft_warn_pump_idling)
                    }
                    secondary.status and 0x20 == 0x20 -> {
                        getString(StringIds.eft_warn_pump_over_temperature)
                    }
                    secondary.status and 0x40 == 0x40 -> {
                        getString(StringIds.eft_warn_pump_stuck)
                    }
                    secondary.status and 0x80 == 0x80 -> {
                        getString(StringIds.eft_warn_pump_over_volt)
                    }
                    else -> "warn:${secondary.status}"
                }
                (findViewCached(ViewIds.secondary_warning) as TextView).text = when {
                    warnStr.isBlank() && warns.isEmpty() -> {
                        ""
                    }
                    else -> getString(StringIds.eft_secondary_warn, warns.joinToString(",")) + " " + warnStr
                }
            }
        }

        observeLiveData(DroneModel.errorLiveData) { error ->
            if (error != null) {
                val flags = error.flags

                val isError1 = flags and 1 == 1
                val isError2 = flags and 2 == 2
                val isError3 = flags and 4 == 4
                val isError4 = flags and 8 == 8
                val stateText1 = getString(if (isError1) StringIds.error else StringIds.normal)
                val stateText2 = getString(if (isError2) StringIds.error else StringIds.normal)
                val stateText3 = getString(if (isError3) StringIds.error else StringIds.normal)
                val stateText4 = getString(if (isError4) StringIds.error else StringIds.normal)

                val stateColor1 = resources.getColor(if (isError1) LayoutResourceIds.color_error else LayoutResourceIds.color_normal)
                val stateColor2 = resources.getColor(if (isError2) LayoutResourceIds.color_error else LayoutResourceIds.color_normal)
                val stateColor3 = resources.getColor(if (isError3) LayoutResourceIds.color_error else LayoutResourceIds.color_normal)
                val stateColor4 = resources.getColor(if (isError4) LayoutResourceIds.color_error else LayoutResourceIds.color_normal)

                (findViewCached(ViewIds.error_state1) as TextView).text = getString(StringIds.error_state_title, 1) + "  " + stateText1
                (findViewCached(ViewIds.error_state2) as TextView).text = getString(StringIds.error_state_title, 2) + "  " + stateText2
                (findViewCached(ViewIds.error_state3) as TextView).text = getString(StringIds.error_state_title, 3) + "  " + stateText3
                (findViewCached(ViewIds.error_state4) as TextView).text = getString(StringIds.error_state_title, 4) + "  " + stateText4

                (findViewCached(ViewIds.error_state1) as TextView).setTextColor(stateColor1)
                (findViewCached(ViewIds.error_state2) as TextView).setTextColor(stateColor2)
                (findViewCached(ViewIds.error_state3) as TextView).setTextColor(stateColor3)
                (findViewCached(ViewIds.error_state4) as TextView).setTextColor(stateColor4)
            }
        }
        // Requests telemetry from the active session, if there is one, after all observers are
        // registered.
        DroneModel.activeDroneSession()?.startTelemetry()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releaseResources()
    }

    /**
     * Dispatches by the group's view id: the switch writes its value to key 85 and the pump mode
     * writes to key 87; nothing is sent without an active session.
     */
    override fun onSelect(v: ButtonGroup, value: Int) {
        when (v.id) {
            ViewIds.eft_switch -> {
                DroneModel.activeDroneSession()?.setPair(85, value)
            }
            ViewIds.eft_pump_mode -> {
                DroneModel.activeDroneSession()?.setPair(87, value)
            }
        }
    }

    /**
     * The cache holds references into the destroyed view hierarchy; without clearing it, a
     * recreated view would be served stale, detached views.
     */
    override fun releaseResources() {
        viewCache.clear()
    }
}
