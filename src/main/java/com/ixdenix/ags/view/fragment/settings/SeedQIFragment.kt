/*
 * Shows six seed settings with ids 5 to 10 and sends each confirmed edit to the active drone
 * session through setEcuInterface. Both change handlers turn an id into a list index by
 * subtracting 5, so list order, ids and saved keys must stay aligned. The four sensor coefficients
 * share code 24 and are told apart by packBits. Incoming seed live data updates the items, the
 * saved map and the adapter only while isItemDirty is true.
 */
package com.ixdenix.ags.view.fragment.settings

import app.ids.ArrayRes
import app.ids.StringIds
import app.ui.param.ChoiceSetting
import app.ui.param.MultiTypeAdapter
import app.ui.param.NumberSetting
import app.viewmodel2.DroneModel

class SeedQIFragment : SeedBaseFragment() {

    /**
     * Empty until getDefaultParams fills it; the handlers and the observer read it by fixed index,
     * so positions 0 to 5 come from the order set there.
     */
    private var items: List<MultiTypeAdapter.ItemType> = emptyList()

    override fun getDefaultParams(): List<MultiTypeAdapter.ItemType> {
        items = listOf(
            NumberSetting(5, getString(StringIds.seed_rate_drug), 0f, 0f, 200f, 1f, 0, enabled = true),
            ChoiceSetting(6, getString(StringIds.seed_sensor_mode),
                1, intArrayOf(1, 2),
                resources.getStringArray(ArrayRes.param_seed_mode)),
            NumberSetting(7, getString(StringIds.seed_sensor0_k), 1000f, 1000f, 2000f, 1f, 0, enabled = true),
            NumberSetting(8, getString(StringIds.seed_sensor1_k), 1000f, 1000f, 2000f, 1f, 0, enabled = true),
            NumberSetting(9, getString(StringIds.seed_sensor2_k), 1000f, 1000f, 2000f, 1f, 0, enabled = true),
            NumberSetting(10, getString(StringIds.seed_sensor3_k), 1000f, 1000f, 2000f, 1f, 0, enabled = true)
        )
        return items
    }

    /**
     * Each NumberSetting uses this handler. Id 5 gives index 0, which is sent under code 26. Ids 7
     * to 10 give indexes 2 to 5, which are sent under code 24 with sensor slots 0 to 3 packed in.
     * Index 1 is the choice item, so it falls to the empty branch.
     */
    private val numberChangeHandler: (Int, Float) -> Unit = { id, _ ->
        isItemDirty = false
        val index = id - 5
        val item = items[index] as NumberSetting
        when (index) {
            0 -> {
                showParamEditDialog(item) {
                    DroneModel.activeDroneSession?.setEcuInterface(26, item.value.toInt())
                }
            }
            2 -> {
                showParamEditDialog(item) {
                    DroneModel.activeDroneSession?.setEcuInterface(24, packBits(0, item.value.toInt()))
                }
            }
            3 -> {
                showParamEditDialog(item) {
                    DroneModel.activeDroneSession?.setEcuInterface(24, packBits(1, item.value.toInt()))
                }
            }
            4 -> {
                showParamEditDialog(item) {
                    DroneModel.activeDroneSession?.setEcuInterface(24, packBits(2, item.value.toInt()))
                }
            }
            5 -> {
                showParamEditDialog(item) {
                    DroneModel.activeDroneSession?.setEcuInterface(24, packBits(3, item.value.toInt()))
                }
            }
            else -> {}
        }
    }

    /**
     * Only index 1 is acted on: the sensor mode choice with id 6, whose value is sent under code
     * 25.
     */
    private val radioChangeHandler: (Int, Int) -> Unit = { id, _ ->
        isItemDirty = false
        val index = id - 5
        val item = items[index] as ChoiceSetting
        when (index) {
            1 -> {
                showParamEditDialog(item) {
                    DroneModel.activeDroneSession?.setEcuInterface(25, item.value.toInt())
                }
            }
            else -> {}
        }
    }

    /**
     * Picks the handler by item type rather than by position, so it must run after items has been
     * filled; on an empty list it binds nothing.
     */
    private fun bindParamListeners() {
        items.forEach { item ->
            when (item) {
                is ChoiceSetting -> item.setOnChangeListener(radioChangeHandler)
                is NumberSetting -> item.setOnChangeListener(numberChangeHandler)
            }
        }
    }

    // Low two bits select the sensor slot, the remaining bits carry the value.
    private fun packBits(slot: Int, value: Int): Int {
        // Example: slot 2 and value 1500 give 2 or (1500 shl 2), which is 2 or 6000 = 6002.
        return (slot and 0x03) or (value shl 2)
    }

    override fun setupViews() {
        super.setupViews()
        bindParamListeners()
        // The change handlers clear isItemDirty, so drone values arriving after an edit do not
        // overwrite the items.
        observeLiveData(DroneModel.getSeedLiveData()) { params ->
            if (!isItemDirty) return@observeLiveData
            (items[1] as ChoiceSetting).value = params.sensorMode
            (items[0] as NumberSetting).setValueIfEditable(params.scale)
            (items[2] as NumberSetting).setValueIfEditable(params.sensor0K)
            (items[3] as NumberSetting).setValueIfEditable(params.sensor1K)
            (items[4] as NumberSetting).setValueIfEditable(params.sensor2K)
            (items[5] as NumberSetting).setValueIfEditable(params.sensor3K)
            // Stores values under key 5 + index, the item's id; a choice value is stored as the
            // float of its integer.
            items.forEachIndexed { i, item ->
                when (item) {
                    is NumberSetting -> saved[5 + i] = item.value
                    is ChoiceSetting -> saved[5 + i] = item.value.toInt().toFloat()
                }
            }
            // Covers adapter positions 5 through 10 for the six items.
            adapter.notifyItemRangeChanged(5, items.size)
        }
    }

    companion object

}
