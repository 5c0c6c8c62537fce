/*
 * Shows engine status as a two-column grid of title/value pairs, a rotating warning line and a
 * maintenance-time slider, all fed by DroneModel. setupViews must run its steps in order: the
 * switcher factory is set before TextSwitcherAnimation starts, one placeholder per title fills
 * values before the adapter is built, and the slider is seeded from the current engine value
 * before the LiveData observer takes over. Each engine update goes through applyStatus, which
 * rewrites the shared values list, rebuilds warnings from bit flags and refreshes the grid. Views
 * are looked up through a per-fragment cache that is emptied when the view is destroyed.
 */
package com.ixdenix.ags.view.fragment.settings

import android.content.Context
import android.view.View
import android.widget.GridView
import android.widget.TextSwitcher
import android.widget.TextView
import app.format.DateUtils
import app.ids.ArrayRes
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.log.TextSwitcherAnimation
import app.protocol.SatelliteRecord
import callbacks.BaseFragment
import com.ixdenix.ags.view.dialog.ConfirmDialog
import rtsp.BaseItemAdapter
import rtsp.SeekBarSlider
import rtsp.SliderView
import app.viewmodel2.DroneModel

class EngineFragment : BaseFragment(LayoutIds.fragment_engine) {

    private lateinit var gridAdapter: EngineAdapter
    private lateinit var maintenanceSlider: SliderView
    private lateinit var titles: Array<String>
    /**
     * The adapter holds this same list instance, so applyStatus edits it in place and then only
     * needs notifyDataSetChanged.
     */
    private val values = mutableListOf<String>()

    private var warningSwitcherAdapter: TextSwitcherAnimation? = null
    private var maintenanceTime = 30000f
    /**
     * Keyed by view id; cleared in releaseResources so views from a destroyed hierarchy are not
     * returned later.
     */
    val viewCache = mutableMapOf<Int, View>()

    override fun setupViews() {
        val drone = DroneModel.activeDroneSession
        drone?.addStatusListener(dataListener)

        (findCachedView(ViewIds.engine_warning) as TextSwitcher).setFactory { createValueView() }

        maintenanceSlider = requireView().findViewById(ViewIds.engine_maintenance_time)
        maintenanceSlider.setRange(0f, 60000f, 30f, 0)
        maintenanceSlider.value = maintenanceTime

        maintenanceSlider.setValueChangeListener(object : SeekBarSlider.ValueListener {
            override fun onValueChanged(value: Float) {
                DroneModel.activeDroneSession?.let {
                    // The message shows the new slider value. The negative listener keeps it in
                    // maintenanceTime and passes it as an int to setRefCode. The positive listener
                    // puts the slider back to the last kept maintenanceTime. Nothing happens
                    // without an active session.
                    ConfirmDialog(context!!, getString(StringIds.param_confirm, getString(StringIds.maintenance_time), value.toString()))
                        .setNegativeListener {
                            maintenanceTime = value
                            it.setRefCode(value.toInt())
                        }
                        .setPositiveListener {
                            maintenanceSlider.value = maintenanceTime
                        }.show()
                }
            }
        })

        warningSwitcherAdapter = TextSwitcherAnimation(
            findCachedView(ViewIds.engine_warning) as TextSwitcher,
            emptyList()
        ).apply { begin() }

        (findCachedView(ViewIds.engine_grid) as GridView).numColumns = 2
        titles = resources.getStringArray(ArrayRes.engine_name)
        // Cleared first because setupViews can run again for a new view while this fragment
        // instance, and this list, survive.
        values.clear()
        repeat(titles.size) { values.add("--") }

        gridAdapter = EngineAdapter(requireContext(), values)
        (findCachedView(ViewIds.engine_grid) as GridView).adapter = gridAdapter

        // Seeds the slider from the last engine record, if there is one, using its index field as
        // the time.
        DroneModel.engineLiveData.value?.let {
            maintenanceTime = it.index.toFloat()
            maintenanceSlider.value = maintenanceTime
        }

        observeLiveData(DroneModel.engineLiveData) { applyStatus(it) }

        // Shown before any data arrives: mode 15 sets bits 0-3 and status 3 picks the type-3 list,
        // so its first four warnings show. An empty list hides the switcher.
        buildWarnings(15, 3).let { list ->
            (findCachedView(ViewIds.engine_warning) as TextSwitcher).visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
            warningSwitcherAdapter?.setTexts(list)
        }
    }

    fun findCachedView(id: Int): View? {
        viewCache[id]?.let { return it }
        // On a miss the view is looked up once and stored; a null result is not cached, so later
        // calls try the lookup again.
        view?.findViewById<View>(id)?.let { viewCache[id] = it; return it }
        return null
    }

    /**
     * Kept as one stored lambda so the same instance given to addStatusListener can be passed to
     * removeListener.
     */
    private val dataListener: (connected: Boolean) -> Unit = {
        showToast(if (it) "OK" else "FAIL")
    }

    private fun createValueView(): View = TextView(context).apply {
        textSize = 15f
        setTextColor(-1)
        isSingleLine = true
        gravity = 17
        setPadding(0, 15, 0, 15)
    }

    private fun applyStatus(data: SatelliteRecord?) {
        data?.let {
            // Indices 0-15 are written by position, so titles must have at least 16 entries or
            // these writes throw. A null record leaves the grid unchanged.
            values[0] = it.name.toString()
            values[1] = it.id.toString()
            values[2] = it.code.toString()
            values[3] = DateUtils.formatFloat(it.snr, 1)
            values[4] = DateUtils.formatFloat(it.elevation, 1)
            values[5] = "${it.count}min"
            values[6] = "${it.index}min"
            // 0xFFFF shows the lock_disabled text instead of a minute count.
            values[7] = if (it.time == 0xFFFF) getString(StringIds.lock_disabled) else "${it.time}min"
            values[8] = getStateText(it.type.toInt())
            values[9] = "${it.flags.toInt()}%"
            values[10] = it.quality.toString()
            values[11] = it.channel.toString()
            values[12] = it.extra.toString()
            values[13] = it.label
            values[14] = getString(when (it.mode.toInt()) {
                0 -> StringIds.engine_lock
                1 -> StringIds.engine_unlock
                else -> StringIds.nana
            })
            values[15] = it.prn.toString()

            buildWarnings(it.prn.toInt(), it.status.toInt()).let { list ->
                (findCachedView(ViewIds.engine_warning) as TextSwitcher).visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
                warningSwitcherAdapter?.setTexts(list)
            }

            gridAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Returns 1 or 0 for one bit; for value 6 (binary 110) bits 1 and 2 give 1 and bit 0 gives 0.
     */
    private fun isFlagSet(value: Int, bit: Int): Int = (value shr bit) and 1

    private fun getStateText(state: Int): String = when (state) {
        0 -> getString(StringIds.engine_stop)
        1 -> getString(StringIds.engine_wait)
        2 -> getString(StringIds.engine_run)
        3 -> getString(StringIds.engine_lock)
        4 -> getString(StringIds.engine_init)
        else -> state.toString()
    }

    // Each bit set in mode selects the warning text at the same index
    private fun buildWarnings(mode: Int, status: Int): List<String> {
        val warnings = mutableListOf<String>()
        // Any status other than 4 or 3 yields no descriptions, so no warnings appear and the
        // switcher is hidden.
        val descriptions = when (status) {
            4 -> listOf(
                getString(StringIds.engine_warning_0), getString(StringIds.engine_warning_1), getString(StringIds.engine_warning_2),
                getString(StringIds.engine_warning_3), getString(StringIds.engine_warning_4), getString(StringIds.engine_warning_5),
                getString(StringIds.engine_warning_6), getString(StringIds.engine_warning_7), getString(StringIds.engine_warning_8),
                getString(StringIds.engine_warning_9), getString(StringIds.engine_warning_10), getString(StringIds.engine_warning_11),
                getString(StringIds.engine_warning_12), getString(StringIds.engine_warning_13), getString(StringIds.engine_warning_14),
                getString(StringIds.engine_warning_15)
            )
            3 -> listOf(
                getString(StringIds.engine_type3_warning_0), getString(StringIds.engine_type3_warning_1), getString(StringIds.engine_type3_warning_2),
                getString(StringIds.engine_type3_warning_3), getString(StringIds.engine_type3_warning_4), getString(StringIds.engine_type3_warning_5),
                getString(StringIds.engine_type3_warning_6), getString(StringIds.engine_type3_warning_7), getString(StringIds.engine_type3_warning_8)
            )
            else -> emptyList()
        }
        // Only bits with a matching description are checked, so bits above 15 for status 4 or
        // above 8 for status 3 are ignored. For mode 5 (binary 101) with status 4, warnings 0 and
        // 2 are returned.
        for (i in descriptions.indices) {
            if (isFlagSet(mode, i) != 0) warnings.add(descriptions[i])
        }
        return warnings
    }

    /**
     * Inner so bindViewHolder can read the fragment's titles array by the same position as the
     * value.
     */
    private inner class EngineAdapter(
        context: Context,
        data: MutableList<String>
    ) : BaseItemAdapter<String, ViewHolder>(context, LayoutIds.item_engine, data) {

        override fun createHolder(view: View) = ViewHolder(view)

        override fun bindViewHolder(item: String, position: Int, holder: ViewHolder) {
            holder.titleView.text = titles[position]
            holder.valueView.text = item
        }
    }

    private class ViewHolder(view: View) {
        val titleView: TextView = view.findViewById(ViewIds.item_title)
        val valueView: TextView = view.findViewById(ViewIds.item_value)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the listener added in setupViews, then empties the view cache.
        DroneModel.activeDroneSession?.removeListener(dataListener)
        releaseResources()
    }

    override fun onPause() {
        super.onPause()
        // onPause always runs before onStop, so a fragment that goes all the way to stopped ends
        // with track mode 3.
        DroneModel.activeDroneSession?.setTrackMode(0)
    }

    override fun onStop() {
        super.onStop()
        DroneModel.activeDroneSession?.setTrackMode(3)
    }

    override fun releaseResources() {
        // Drops cached views so findCachedView looks them up again in the next view hierarchy.
        viewCache.clear()
    }
}
