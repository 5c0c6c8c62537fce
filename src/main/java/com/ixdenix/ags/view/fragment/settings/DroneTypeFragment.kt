/*
 * Shows a grid of drone types and a list of numeric limits, and keeps both in step with the
 * parameter table from the active drone session. Parameter snapshots arrive through the observer
 * set up in setupViews; they overwrite the list values and refresh savedValues, the baseline that
 * rejected edits fall back to. Editing a list entry goes through onParamChanged, which checks it
 * against its min/max partner and maps it to a drone parameter number; it is written only after
 * the user confirms a dialog. Picking a grid cell writes the type to drone parameter 42, and
 * updateVisibility then decides which limits are listed.
 */
package com.ixdenix.ags.view.fragment.settings

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.format.ContextUtils
import app.ids.ArrayRes
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.log.SortieState
import app.ui.param.ParamAdapter
import app.ui.param.ParamAdapter.NumberParameter
import app.ui.param.ParamAdapter.Parameter
import app.viewmodel2.DroneModel
import callbacks.BaseFragment
import com.ixdenix.ags.view.dialog.ConfirmDialog
import rtsp.BaseItemAdapter

/**
 * 机型设置
 */
class DroneTypeFragment : BaseFragment(LayoutIds.fragment_drone_type),
        AdapterView.OnItemClickListener,
        ParamAdapter.OnParamChangeListener {

    /**
     * Built in setupViews with every entry's id equal to its array index, so params[i].id == i;
     * the checks, savedValues[param.id] and the when over param.id all rely on this.
     */
    private lateinit var params: Array<Parameter>
    /**
     * Last values read from or written to the drone, by the same index as params; showMinMaxPrompt
     * puts these back when an edit is refused.
     */
    private lateinit var savedValues: FloatArray
    private lateinit var paramAdapter: ParamAdapter

    private lateinit var typeNames: Array<String>
    /**
     * Indices into typeNames that the grid offers. Cell 0 is type 0, cell 1 is type 4, and so on.
     */
    private val texts = arrayOf(0, 4, 5, 6, 9, 13, 15)
    private val types = ArrayList<TypeItem>()
    /**
     * Runs parallel to types, so titles[position] is the name of the clicked cell.
     */
    private val titles = ArrayList<String>()
    private lateinit var typeAdapter: TypeAdapter2

    /**
     * Stays -1 until the first snapshot or a grid pick. While it is -1 no cell is marked, and
     * updateVisibility hides the list.
     */
    private var droneType = -1

    /**
     * Compared by both title and type.
     */
    private class TypeItem(val title: String, val type: Int) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TypeItem) return false

            if (title != other.title) return false
            if (type != other.type) return false

            return true
        }

        override fun hashCode(): Int {
            var result = title.hashCode()
            result = 31 * result + type
            return result
        }

        override fun toString(): String {
            return "Type(title=$title, type=$type)"
        }
    }

    private inner class TypeAdapter2(context: Context, d: MutableList<TypeItem>) : BaseItemAdapter<TypeItem, ViewHolder>(context, LayoutIds.item_drone_type, d) {

        override fun createHolder(view: View) = ViewHolder(view)

        /**
         * Cells are lettered by position, so position 0 shows 'A' and position 2 shows 'C'.
         */
        override fun bindViewHolder(d: TypeItem, i: Int, vh: ViewHolder) = with(vh) {
            titleText.text = d.title
            letterText.text = ('A' + i).toString()

            selectedIcon.visibility = if (d.type == droneType) View.VISIBLE else View.INVISIBLE
            unselectedIcon.visibility = if (d.type != droneType) View.INVISIBLE else View.VISIBLE
        }
    }

    private class ViewHolder(view: View) {
        val titleText: TextView = view.findViewById(ViewIds.type_name)
        val letterText: TextView = view.findViewById(ViewIds.type_letter)
        val selectedIcon: ImageView = view.findViewById(ViewIds.type_selected_icon)
        val unselectedIcon: ImageView = view.findViewById(ViewIds.type_selected_frame)
    }

    /**
     * Passes only when the edited maximum is strictly above its partner minimum in params. With
     * both at 1200 the edit is refused, the prompt opens and the caller writes nothing.
     */
    private fun checkGreaterThan(param: Parameter, i: Int): Boolean {
        val data = params[i]
        if (param.value > data.value) return true

        // 最大值小于最小值时，提示不能保存，并且取消修改
        showMinMaxPrompt(param)
        return false
    }

    /**
     * Mirror of checkGreaterThan for minimums. A minimum equal to its maximum also fails.
     */
    private fun checkLessThan(param: Parameter, i: Int): Boolean {
        val data = params[i]
        if (param.value < data.value) return true

        // 最小值超过最大值时，提示不能保存，并且取消修改
        showMinMaxPrompt(param)
        return false
    }

    /**
     * Both buttons do the same thing: put back the value from savedValues and redraw the list, so
     * the edit is undone whichever button is pressed.
     */
    private fun showMinMaxPrompt(param: Parameter) {
        ConfirmDialog(requireContext(), getString(StringIds.param_set_min_max_prompt)).setNegativeListener {
            param.value = savedValues[param.id]
            paramAdapter.notifyDataSetChanged()
        }.setPositiveListener {
            param.value = savedValues[param.id]
            paramAdapter.notifyDataSetChanged()
        }.show()
    }

    /**
     * para is the drone parameter number picked in onParamChanged. The negative listener commits
     * the edit: it becomes the new baseline and is written to the drone. The positive listener
     * goes through showMinMaxPrompt and rolls it back. The dialog cannot be cancelled, so one of
     * these two paths always runs.
     */
    private fun showParamDialog(param: Parameter, para: Int) {
        ConfirmDialog(requireContext(), getString(StringIds.param_set_confirm, param.title, param.getText())).setCancelable2(false).setNegativeListener {
            savedValues[param.id] = param.value
            when (param.id) {
                // The list shows these four on a 0~100 scale, but the drone holds 1000~2000. For
                // example, 35 is sent as 35 * 10 + 1000 = 1350.
                15, 16, 17, 18 -> {
                    // 0~100 换算回 1000~2000
                    DroneModel.activeDroneSession?.setFloatParam(para, param.value * 10 + 1000)
                    DroneModel.activeDroneSession?.stopProtocol()
                }

                else -> DroneModel.activeDroneSession?.setFloatParam(para, param.value)
            }
        }.setPositiveListener {
            showMinMaxPrompt(param)
        }.show()
    }

    /**
     * Each call rebuilds visibility from nothing, so limits left over from an earlier type never
     * stay shown.
     */
    private fun updateVisibility() {

        // 先隐藏全部
        params.forEach {
            it.isVisible = false
        }

        // 根据机型显示对应的参数
        when (droneType) {
            0 -> {
                params[5].isVisible = true
                params[6].isVisible = true
            }

            // Types 4 and 11 show the same two pairs of limits, ids 7–10.
            4 -> {
                params[7].isVisible = true
                params[8].isVisible = true
                params[9].isVisible = true
                params[10].isVisible = true
            }

            5 -> {
                params[5].isVisible = true
                params[6].isVisible = true
                // Pump limits 19 and 20 appear only while the link is connected.
                params[19].isVisible = DroneModel.isLinkConnected
                params[20].isVisible = DroneModel.isLinkConnected
            }

            9 -> {
                params[11].isVisible = true
                params[12].isVisible = true
                params[13].isVisible = true
                params[14].isVisible = true
            }

            11 -> {
                params[7].isVisible = true
                params[8].isVisible = true
                params[9].isVisible = true
                params[10].isVisible = true
            }

            14 -> {
                params[15].isVisible = true
                params[16].isVisible = true
                params[17].isVisible = true
                params[18].isVisible = true
            }

            // For these types, the connection state picks between two sets of limits: ids 7–10
            // plus the link-gated pump limits, or the four limits with ids 1–4. The choice is only
            // remade when this method runs again.
            15, 18 -> {

                if (!DroneModel.isConnected) {
                    params[7].isVisible = true
                    params[8].isVisible = true
                    params[9].isVisible = true
                    params[10].isVisible = true
                    params[19].isVisible = DroneModel.isLinkConnected
                    params[20].isVisible = DroneModel.isLinkConnected

                } else {
                    params[1].isVisible = true
                    params[2].isVisible = true
                    params[3].isVisible = true
                    params[4].isVisible = true
                }
            }

            6, 7, 8, 19 -> {
                params[1].isVisible = true
                params[2].isVisible = true
                params[3].isVisible = true
                params[4].isVisible = true
            }

            else -> {
                // Any type not listed here hides the whole list, and the early return skips the
                // refresh. Type 13 is in the grid but has no case, so picking it lands here.
                requireView().findViewById<ListView>(ViewIds.param_list).visibility = View.GONE
                return
            }
        }

        requireView().findViewById<ListView>(ViewIds.param_list).visibility = View.VISIBLE
        // Runs only when at least one case above matched.
        paramAdapter.refresh()
    }

    private fun setTypeTitle(title: String) {
        requireView().findViewById<TextView>(ViewIds.type_title).text = SortieState.appendStageSuffix(title)
    }

    override fun setupViews() {

        // The grid has 8 columns in landscape and 4 otherwise.
        requireView().findViewById<GridView>(ViewIds.type_grid).numColumns = if (ContextUtils.isLandscape(requireContext())) 8 else 4

        // All 21 slots are filled, so filterNotNull keeps every slot in place and the index still
        // equals the id.
        val data = arrayOfNulls<Parameter>(21)
        data[0] = NumberParameter(0, getString(StringIds.param_centrifugal_size), 1000f, 1000f, 2000f, 50f, 0, false)
        data[1] = NumberParameter(1, getString(StringIds.param_seed_thd_min), 800f, 800f, 2200f, 50f, 0, false)
        data[2] = NumberParameter(2, getString(StringIds.param_seed_thd_max), 1500f, 800f, 2200f, 50f, 0, false)
        data[3] = NumberParameter(3, getString(StringIds.param_seed_spd_min), 800f, 800f, 2200f, 50f, 0, false)
        data[4] = NumberParameter(4, getString(StringIds.param_seed_spd_max), 1500f, 800f, 2200f, 50f, 0, false)
        data[5] = NumberParameter(5, getString(StringIds.param_bump_min), 1200f, 1000f, 2000f, 10f, 0, false)
        data[6] = NumberParameter(6, getString(StringIds.param_bump_max), 2000f, 1000f, 2000f, 10f, 0, false)
        data[7] = NumberParameter(7, getString(StringIds.param_bump1_min), 1200f, 1000f, 2000f, 10f, 0, false)
        data[8] = NumberParameter(8, getString(StringIds.param_bump1_max), 2000f, 1000f, 2000f, 10f, 0, false)
        data[9] = NumberParameter(9, getString(StringIds.param_bump2_min), 1200f, 1000f, 2000f, 10f, 0, false)
        data[10] = NumberParameter(10, getString(StringIds.param_bump2_max), 2000f, 1000f, 2000f, 10f, 0, false)
        data[11] = NumberParameter(11, getString(StringIds.param_strip_thd_min), 800f, 800f, 2200f, 50f, 0, false)
        data[12] = NumberParameter(12, getString(StringIds.param_strip_thd_max), 1500f, 800f, 2200f, 50f, 0, false)
        data[13] = NumberParameter(13, getString(StringIds.param_strip_spd_min), 800f, 800f, 2200f, 50f, 0, false)
        data[14] = NumberParameter(14, getString(StringIds.param_strip_spd_max), 1500f, 800f, 2200f, 50f, 0, false)
        data[15] = NumberParameter(15, getString(StringIds.param_tank_pump2), 0f, 0f, 100f, 1f, 0, false)
        data[16] = NumberParameter(16, getString(StringIds.param_tank_wind2), 0f, 0f, 100f, 1f, 0, false)
        data[17] = NumberParameter(17, getString(StringIds.param_tank_swinger12), 0f, 0f, 100f, 1f, 0, false)
        data[18] = NumberParameter(18, getString(StringIds.param_tank_swinger22), 0f, 0f, 100f, 1f, 0, false)
        data[19] = NumberParameter(19, getString(StringIds.param_pump_min), 1200f, 1000f, 2000f, 10f, 0, false)
        data[20] = NumberParameter(20, getString(StringIds.param_pump_max), 1500f, 1000f, 2000f, 10f, 0, false)
        params = data.filterNotNull().toTypedArray()

        savedValues = FloatArray(params.size)
        // Starts the baseline at the built-in defaults. The first snapshot from the drone replaces
        // it.
        params.forEachIndexed { index, param -> savedValues[index] = param.value }

        // 机型列表
        typeNames = resources.getStringArray(ArrayRes.type_name)
        // Cleared first so that a repeat call to setupViews does not add a second set of grid
        // cells.
        types.clear()
        titles.clear()
        texts.forEach {
            types.add(TypeItem(typeNames[it], it))
            titles.add(typeNames[it])
        }

        typeAdapter = TypeAdapter2(requireContext(), types)
        requireView().findViewById<GridView>(ViewIds.type_grid).adapter = typeAdapter
        requireView().findViewById<GridView>(ViewIds.type_grid).onItemClickListener = this

        paramAdapter = ParamAdapter(requireContext(), params)
        paramAdapter.setListener(this)
        requireView().findViewById<ListView>(ViewIds.param_list).adapter = paramAdapter

        // Each snapshot feeds several list entries from one drone parameter. For example, 31 fills
        // both ids 5 and 7, and 47 fills ids 1 and 11 and, rescaled, id 17. Whichever entry is
        // edited, the others that share its source show the new value once the next snapshot
        // arrives.
        observeLiveData(DroneModel.paramLiveData) { t ->
            t?.run {

                // 机型
                val reportedType = getInt(42)
                // The title, grid marks and visible limits change only when parameter 42 differs
                // from the current type, not on every snapshot.
                if (droneType != reportedType) {
                    // droneType has to be set before updateVisibility runs, because that method
                    // chooses its case from this field.
                    droneType = reportedType
                    setTypeTitle(typeNames[droneType])
                    typeAdapter.notifyDataSetChanged()
                    updateVisibility()
                }

                params[1].value = getFloat(47)
                params[2].value = getFloat(48)
                params[3].value = getFloat(45)
                params[4].value = getFloat(46)

                params[5].value = getFloat(31)
                params[6].value = getFloat(55)

                params[7].value = getFloat(31)
                params[8].value = getFloat(55)
                params[9].value = getFloat(32)
                params[10].value = getFloat(56)

                params[11].value = getFloat(47)
                params[12].value = getFloat(48)
                params[13].value = getFloat(45)
                params[14].value = getFloat(46)

                // 1000~2000 换算为 0~100
                params[15].value = (getFloat(45) - 1000f) / 10
                params[16].value = (getFloat(46) - 1000f) / 10
                params[17].value = (getFloat(47) - 1000f) / 10
                params[18].value = (getFloat(48) - 1000f) / 10

                params[19].value = getFloat(81)
                params[20].value = getFloat(82)

                // 保存修改前的数据
                params.forEachIndexed { i, param -> savedValues[i] = param.value }

                Log.v("shero", "min param:${params[7].value} min:${getFloat(31)}")
                paramAdapter.notifyDataSetChanged()
            }
        }

        DroneModel.activeDroneSession?.startTelemetry()
        DroneModel.activeDroneSession?.stopProtocol()
    }

    override fun releaseResources() {

    }

    /**
     * Each case gives the drone parameter number to write. A minimum is checked against its
     * maximum partner with checkLessThan, and a maximum against its minimum with checkGreaterThan.
     * A failed check returns at once, having already shown the rollback prompt.
     */
    override fun onParamChanged(param: Parameter) {
        val para = when (param.id) {

            5 -> {
                if (!checkLessThan(param, 6)) return
                31
            }

            6 -> {
                if (!checkGreaterThan(param, 5)) return
                55
            }

            7 -> {
                if (!checkLessThan(param, 8)) return
                31
            }

            8 -> {
                if (!checkGreaterThan(param, 7)) return
                55
            }

            9 -> {
                if (!checkLessThan(param, 10)) return
                32
            }

            10 -> {
                if (!checkGreaterThan(param, 9)) return
                56
            }

            19 -> {
                if (!checkLessThan(param, 20)) return
                81
            }

            20 -> {
                if (!checkGreaterThan(param, 19)) return
                82
            }

            // Id 0 has no partner, so it goes straight to the confirm dialog without a range
            // check.
            0 -> {
                43
            }

            1 -> {
                if (!checkLessThan(param, 2)) return
                47
            }

            2 -> {
                if (!checkGreaterThan(param, 1)) return
                48
            }

            3 -> {
                if (!checkLessThan(param, 4)) return
                45
            }

            4 -> {
                if (!checkGreaterThan(param, 3)) return
                46
            }

            // Ids 11–14 write the same drone parameters, 47/48/45/46, as ids 1–4, and ids 15–18
            // write 45–48 after rescaling.
            11 -> {
                if (!checkLessThan(param, 12)) return
                47
            }

            12 -> {
                if (!checkGreaterThan(param, 11)) return
                48
            }

            13 -> {
                if (!checkLessThan(param, 14)) return
                45
            }

            14 -> {
                if (!checkGreaterThan(param, 13)) return
                46
            }

            15 -> {
                if (!checkLessThan(param, 16)) return
                45
            }

            16 -> {
                if (!checkGreaterThan(param, 15)) return
                46
            }

            17 -> {
                if (!checkLessThan(param, 18)) return
                47
            }

            18 -> {
                if (!checkGreaterThan(param, 17)) return
                48
            }

            else -> return
        }

        showParamDialog(param, para)
    }

    /**
     * Clicking the cell that is already selected does nothing. Otherwise nothing changes until the
     * negative button of the confirm dialog is pressed.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        val type = types[position].type
        if (droneType == type) return

        ConfirmDialog(requireContext(), getString(StringIds.param_type_change, typeNames[type])).setNegativeListener {
            // The type, the grid marks and the visible limits are updated locally when the type is
            // written, without waiting for parameter 42 to come back in a snapshot.
            droneType = type
            typeAdapter.notifyDataSetChanged()

            DroneModel.activeDroneSession?.setFloatParam(42, droneType.toFloat())
            updateVisibility()

            DroneModel.activeDroneSession?.startTelemetry()
            DroneModel.activeDroneSession?.stopProtocol()

            // titles[position] gives the same name as typeNames[type], because the two lists are
            // filled side by side from texts.
            setTypeTitle(titles[position])
            ConfirmDialog(requireContext(), getString(StringIds.param_drone_reboot)).show()
        }.show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // releaseResources has an empty body, so this call does nothing more.
        releaseResources()
    }

    companion object
}
