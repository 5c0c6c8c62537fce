/*
 * Drives a settings screen for a seeding unit. buildParamItems fills one ordered list: five live
 * status rows, then the subclass's defaults, then four action rows. setupViews shows that list and
 * binds LiveData observers that rewrite rows 0–4 by position. Raw packets from the drone pass
 * through dataCallback and liveData into handleSeedPacket. If pendingFile is set, the packet is
 * saved to that file; otherwise it is drawn as a flow curve. The saved array runs parallel to the
 * list and holds the last confirmed value of each row, so a cancelled edit can be rolled back.
 */
package com.ixdenix.ags.view.fragment.settings

import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.GridLayoutManager
import app.data.ByteCodec
import app.data.LogFile
import app.device.task.SeedFlowCalibTask
import app.format.formatFloat
import app.geometry.Point2
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.protocol.CalibrationEvent
import app.protocol.FloatIntRecord
import app.protocol.LogRecord
import app.protocol.RawPacket
import app.protocol.StringIntRecord
import app.protocol.Waypoint
import app.rtk.task.ParamTool
import app.viewmodel2.DroneModel
import callbacks.BaseFragment
import com.ixdenix.ags.view.dialog.ConfirmDialog
import com.ixdenix.ags.view.dialog.InputDialog
import com.ixdenix.ags.view.dialog.PopupChart
import com.ixdenix.ags.view.dialog.RadioListDialog
import app.ui.param.ActionItem
import app.ui.param.MultiTypeAdapter
import app.ui.param.MultiTypeAdapter.ItemType
import app.ui.param.NumberSetting
import app.ui.param.ChoiceSetting as RadioParameter
import app.ui.param.SettingItem
import app.ui.param.TextSetting as TextParameter
import com.ixdenix.api.widget.ClickableRecyclerView
import java.io.File

/**
 * Subclasses supply only getDefaultParams; everything else, including the fixed first five rows,
 * comes from here.
 */
abstract class SeedBaseFragment : BaseFragment(LayoutIds.fragment_seed_settings) {

    /**
     * Ids of the action rows, kept apart from ids 0–4 of the status rows so that calibListener can
     * tell the actions apart by id.
     */
    companion object {
        private var weightCalibId = 200
        private var flowCalibId = 201
        private var resetId = 202
        private var loadId = 203
    }

    /**
     * Backs the adapter directly, so positions here are list positions; observers and
     * radioListener rely on rows 0–4 keeping their order.
     */
    private val params = mutableListOf<ItemType>()
    /**
     * The first five rows exactly as buildParamItems created them.
     */
    private var radioParams = emptyList<ItemType>()
    private var calibParams = emptyList<ItemType>()

    /**
     * group is used as a position in params. Only the interface choice at position 4 acts; other
     * radio rows in the list are ignored.
     */
    private val radioListener: (Int, Int) -> Unit = { group: Int, check: Int ->
        val item = params[group] as RadioParameter
        if (group == 4) {
            // The choice goes to the drone under key 70 only after the dialog is confirmed, and
            // the same key is read back by the paramLiveData observer.
            showParamEditDialog(item) {
                DroneModel.activeDrone?.setPair(70, check)
            }
        }
    }

    /**
     * field is the action row's id; place picks which of the row's two buttons was pressed, 0
     * being the first label given to ActionItem.
     */
    private val calibListener: (Int, Int) -> Unit = { field: Int, place: Int ->
        if (field == weightCalibId) {
            // 重量标定
            if (place == 0) {
                showWeightDialog()
            } else if (place == 1) {
                val hint = getString(StringIds.confirm_action_format, getString(StringIds.action_start), getString(StringIds.seed_zero_calib))
                // showConfirmDialog3 runs the command from the dialog's negative button.
                showConfirmDialog3(hint) { DroneModel.activeDrone?.setEcuCommand(20) }
            }
        } else if (field == flowCalibId) {
            // 流量标定
            if (place == 0) {
                DroneModel.activeDrone?.let {
                    val hint = getString(StringIds.confirm_action_format, getString(StringIds.action_start), getString(StringIds.seed_flow_calib))
                    showConfirmDialog3(hint) {
                        // The task is built with the drone that was active when the button was
                        // pressed.
                        enqueueTask(SeedFlowCalibTask(it))
                    }
                }
            } else if (place == 1) {
                // Registers for the next raw packet. With pendingFile null, that packet is charted
                // by showCurveChart.
                requestParamRead()
                DroneModel.activeDrone?.startTelemetry()
                DroneModel.activeDrone?.setHeightLimit(1)
            }
        } else if (field == resetId) {
            // 恢复默认设置
            val hint = getString(StringIds.confirm_action_format, getString(StringIds.action_start), getString(StringIds.seed_reset))
            showConfirmDialog3(hint) { DroneModel.activeDrone?.setEcuCommand(23) }
        } else if (field == loadId) {
            // 载入/保存播撒参数文件
            if (place == 0) {
                showParamFileChooser()
            } else if (place == 1) {
                showSaveNameDialog()
            }
        }
    }

    /**
     * Reports each status result from the drone as a short toast.
     */
    private val dirtyCallback = { success: Boolean ->
        showToast(if (success) "OK" else "FAIL")
    }

    /**
     * Carries packets from the drone's listener onto the main thread, since postValue may be
     * called from any thread. If several are posted before dispatch, only the latest reaches the
     * observer.
     */
    private val liveData = MutableLiveData<RawPacket>()
    /**
     * Anything that is not a RawPacket is dropped.
     */
    private val dataCallback = { data: Any ->
        if (data is RawPacket) {
            liveData.postValue(data)
        }
    }

    /**
     * Appended when a file is saved and stripped when files are listed, so the user only sees bare
     * names.
     */
    private val fileSuffix = ".seed"
    /**
     * When non-null, the next packet is written to this file instead of being charted;
     * handleSeedPacket then clears it.
     */
    private var pendingFile: File? = null // 保存参数文件
    /**
     * Filled by position in setupViews but read and written by viewType in showParamEditDialog, so
     * a row's viewType must equal its position.
     */
    lateinit var saved: FloatArray // 原有参数
    /**
     * Set to true after either outcome of the edit dialog.
     */
    var isItemDirty = true
    lateinit var adapter: MultiTypeAdapter

    /**
     * Rows returned here begin at position 5, after the status rows and before the action rows.
     */
    abstract fun getDefaultParams(): List<ItemType> // 提供播撒机型应有的播撒参数

    /**
     * Handles two layouts. A file of exactly 3 points is sent as key/value pairs. Any other
     * non-empty file is a block id followed by 16-bit values; for example, the 7 points written by
     * handleSeedPacket become block id = packet id plus 12 bytes.
     */
    private fun loadParamFile(path: File) {
        val points = ParamTool.readPoints(path)
        // An empty or unreadable file leaves the drone untouched and skips the telemetry restart.
        if (points.isEmpty()) {
            return
        }
        LogFile.write("read param size:" + points.size)
        if (points.size == 3) {
            DroneModel.activeDrone?.let {
                for (pt in points) {
                    it.setPair(pt.index, pt.intValue)
                }
            }
            adapter.notifyDataSetChanged()
        } else {
            DroneModel.activeDrone?.let {
                // Two bytes per point after the first. A file with a single point sends an empty
                // block.
                val values = ByteArray(2 * (points.size - 1))
                var i = 0
                val blockId = points[0].intValue
                for (k in 1 until points.size) {
                    val pt = points[k]
                    LogFile.write("read param index:" + pt.index + " ivalue:" + pt.intValue + " fvalue:" + pt.floatValue)
                    // toShort keeps only the low 16 bits, so 70000 is sent as 4464.
                    ByteCodec.LittleEndian.writeShort(values, i, pt.intValue.toShort())
                    i += 2
                }
                LogFile.write("read seed param file:" + ByteCodec.toHex(values))
                it.writeEcuBlock(blockId, values)
            }
        }
        DroneModel.activeDrone?.startTelemetry()
    }

    /**
     * Lists names without the suffix; getParamFile adds it back on selection.
     */
    private fun showParamFileChooser() {
        val list = listParamFileNames() // 载入列表
        if (list.isEmpty()) {
            showToastResId(StringIds.no_param_file) // 无效文件
            return
        }
        val choice = RadioListDialog(requireContext(), "")
        for (file in list) {
            choice.addItemWithTag(file, file)
        }
        choice.setOnSelectListener { _: Int, file: String ->
            loadParamFile(getParamFile(file))
        }.show()
    }

    /**
     * pendingFile must be set before dataCallback is added, or the next packet would be charted
     * instead of saved.
     */
    private fun armSaveParamFile(path: File) {
        pendingFile = path
        DroneModel.activeDrone?.addListener(dataCallback)
        DroneModel.activeDrone?.setHeightLimit(1)
    }

    /**
     * Nothing happens without an active drone. The text entered becomes the file name with the
     * suffix added.
     */
    private fun showSaveNameDialog() {
        DroneModel.activeDrone?.let {
            it.startTelemetry()
            val title = getString(StringIds.ver_param_file_name)
            InputDialog(requireContext(), title)
                .addEmptyField(getString(StringIds.ver_param_fn_example))
                .setConfirmListener { fields -> armSaveParamFile(getParamFile(fields[0])) }
                .show()
        }
    }

    /**
     * Action rows get calibListener and radio rows get radioListener, including any of those types
     * from the subclass; other rows get no listener.
     */
    private fun bindParamListeners() {
        for (item in params) {
            if (item is ActionItem) {
                item.setOnChangeListener(calibListener)
            } else if (item is RadioParameter) {
                item.setOnChangeListener(radioListener)
            } else {
                continue
            }
        }
    }

    /**
     * The packet holds six shorts: three x values, then the three y values paired with them in the
     * same order. A point at (1000, 0) is put in front as the start of the curve.
     */
    private fun showCurveChart(pkt: RawPacket) {
        var index = -1
        val reader = ByteCodec.ByteReader(pkt.data, 0, pkt.data.size)

        val curve = ArrayList<Point2>()
        for (i in 0..5) {
            val value = reader.readShort()
            if (i < 3) {
                curve.add(Point2(value.toDouble(), 0.0))
            } else {
                curve[i - 3].y = value.toDouble()
            }
        }
        curve.add(0, Point2(1000.0, 0.0))
        val event = DroneModel.paramLiveData.value
        if (event != null) {
            // Target flow level, built from parameter keys 34, 24 and 23 of the latest parameter
            // event.
            val threshold = event.getFloat(34) * 1000 / 667.0 * event.getFloat(24) * event.getFloat(23)
            for ((i, p) in curve.withIndex()) {
                if (p.y > threshold) {
                    index = i
                    break
                }
            }
            // If no point rises above the threshold, index stays at -1 and is raised to 0 here.
            if (index > curve.size - 1) index = curve.size - 1
            if (index < 0) index = 0
            // For example, with points (1000,0), (1200,100), (1400,300) and threshold 200, index
            // is 2, r = 0.5, and (1300,200) is inserted at 2 and marked.
            if (index >= 1) {
                // 在相邻两点间线性插值
                val r = (threshold - curve[index - 1].y) / (curve[index].y - curve[index - 1].y)
                curve.add(index, Point2(curve[index - 1].x + r * (curve[index].x - curve[index - 1].x), threshold))
            } else {
                // Nothing reached the threshold, so a marker point is appended level with the last
                // x. Otherwise one is put at the front at the first x.
                if (curve.last().y < threshold) {
                    curve.add(Point2(curve.last().x, threshold))
                    index = curve.size - 1
                } else {
                    curve.add(index, Point2(curve.first().x, threshold))
                }
            }
        }
        // Without a parameter event, the chart gets the raw curve with index -1.
        PopupChart.show(requireContext(), curve, index)
    }

    /**
     * Only listens; the reply arrives later as a RawPacket through liveData.
     */
    private fun requestParamRead() {
        DroneModel.activeDrone?.addListener(dataCallback)
    }

    /**
     * Undoes the registration after handleSeedPacket has dealt with a packet.
     */
    private fun stopParamTransfer() {
        DroneModel.activeDrone?.removeListener(dataCallback)
    }

    /**
     * Input that is not an integer is ignored and nothing is sent.
     */
    private fun showWeightDialog() {
        InputDialog(requireContext(), "")
            .addTypedField("", getString(StringIds.seed_weight), 2).setConfirmListener { fields ->
                val weight = fields[0].toIntOrNull() ?: return@setConfirmListener
                DroneModel.activeDrone?.setEcuInterface(21, weight)
            }
            .show()
    }

    /**
     * The action is bound to the negative button; no listener is set on the positive one.
     */
    private fun showConfirmDialog3(title: String, action: () -> Unit) {
        val dialog = ConfirmDialog(requireContext(), title)
        dialog.setNegativeListener { action() }.show()
    }

    /**
     * When the app's external "param" directory is unavailable, the result is empty. Names sort by
     * String order, so "A" comes before "b".
     */
    private fun listParamFileNames(): MutableList<String> {
        val dir = requireContext().getExternalFilesDir("param")
        val files = dir?.list { _, name -> name.endsWith(fileSuffix) }
        val names = mutableListOf<String>()
        files?.forEach { file ->
            val name = file.substring(0, file.length - fileSuffix.length)
            names.add(name)
        }
        names.sort()
        return names
    }

    /**
     * Pairs with listParamFileNames: the bare name plus the suffix, in the same directory.
     */
    private fun getParamFile(name: String): File {
        val dir = requireContext().getExternalFilesDir("param")
        return File(dir, name + fileSuffix)
    }

    private fun buildParamItems() {
        //最前部添加具有实时参数的条目
        params.clear()
        // With base 0, the ids of the first five rows equal their positions.
        val idBase = 0
        val item_0 = TextParameter(idBase, getString(StringIds.ver_seed_title), getString(StringIds.nana))
        val item_1 = TextParameter(idBase + 1, getString(StringIds.seed_weight_title), getString(StringIds.nana))
        val item_2 = TextParameter(idBase + 2, getString(StringIds.seed_flow_speed), getString(StringIds.nana))
        val item_3 = TextParameter(idBase + 3, getString(StringIds.seed_rate), getString(StringIds.nana)) // 配比
        // Values 0 and 1 stand for PWM and CAN.
        val item_4 = RadioParameter(idBase + 4, getString(StringIds.seed_interface), 0, intArrayOf(0, 1), arrayOf("PWM", "CAN"))
        radioParams = listOf(item_0, item_1, item_2, item_3, item_4)
        params.addAll(radioParams)
        //操作类参数
        val weightCalibItem = ActionItem(weightCalibId, "", 0, 0, getString(StringIds.seed_weight_calib), 1, getString(StringIds.seed_zero_calib))
        val flowCalibItem = ActionItem(flowCalibId, "", 0, 0, getString(StringIds.seed_flow_calib), 1, getString(StringIds.seed_flow_curve))
        // No second label or value is given, so this row offers a single action.
        val resetItem = ActionItem(resetId, "", 0, 0, getString(StringIds.seed_reset), null, null)
        val loadItem = ActionItem(loadId, "", 0, 0, getString(StringIds.seed_load), 1, getString(StringIds.seed_save))
        calibParams = listOf(weightCalibItem, flowCalibItem, resetItem, loadItem)
        params.addAll(getDefaultParams())
        params.addAll(calibParams)
    }

    /**
     * Runs on the main thread through the liveData observer.
     */
    private fun handleSeedPacket(pkt: RawPacket) {
        val path = pendingFile
        if (path != null) {
            val points = mutableListOf<Waypoint>()
            val reader = ByteCodec.ByteReader(pkt.data, 0, pkt.data.size)
            // The file layout is the packet id first, then six shorts read from the packet, which
            // makes 7 entries.
            points.add(Waypoint(1, pkt.id))
            for (i in 0..5) {
                // Every entry gets index 1. The block branch of loadParamFile uses only the
                // values, taking the first as the block id.
                points.add(Waypoint(1, reader.readShort().toInt()))
            }
            for (pt in points) {
                LogFile.write("save param index:" + pt.index + " ivalue:" + pt.intValue + " fvalue:" + pt.floatValue)
            }
            ParamTool.writePoints(points, path)
            // Cleared so that later packets are charted again.
            pendingFile = null
        } else {
            showCurveChart(pkt)
        }
        stopParamTransfer()
    }

    override fun setupViews() {
        buildParamItems()
        // Sized after buildParamItems so that it matches every row. Text and action rows hold 0.
        saved = FloatArray(params.size)
        for ((i, item) in params.withIndex()) {
            when (item) {
                is NumberSetting -> saved[i] = item.value
                is RadioParameter -> saved[i] = item.value.toFloat()
                else -> saved[i] = 0f
            }
        }
        bindParamListeners()
        adapter = MultiTypeAdapter(params)
        // Single-column vertical list; orientation 1 is the vertical constant of RecyclerView.
        requireView().findViewById<ClickableRecyclerView>(ViewIds.seed_param_list).layoutManager = GridLayoutManager(requireContext(), 1, 1, false)
        // Turned off so that frequent per-row refreshes redraw without change animations.
        requireView().findViewById<ClickableRecyclerView>(ViewIds.seed_param_list).itemAnimator = null
        requireView().findViewById<ClickableRecyclerView>(ViewIds.seed_param_list).adapter = adapter

        // Weight arrives in units divided by 1000 here; 12345 becomes 12.345 before it is
        // formatted to two decimals.
        observeLiveData(DroneModel.seedStatusLiveData) { data: LogRecord ->
            (params[0] as TextParameter).text = data.seed_name
            (params[1] as TextParameter).text = formatFloat(data.weight / 1000f, 2)
            (params[2] as TextParameter).text = formatFloat(data.ratio, 1)
            (params[3] as TextParameter).text = ((data.rate - 1000) / 1000 * 100).toString()
            adapter.notifyItemRangeChanged(0, 4)
        }
        // Writes rows 0 and 3, which the status stream also writes, so these rows show whichever
        // stream arrived last.
        observeLiveData(DroneModel.seedInfoLiveData) { data: StringIntRecord ->
            (params[0] as TextParameter).text = data.manufacture_name
            (params[3] as TextParameter).text = data.rate.toString()
            adapter.notifyItemChanged(0)
            adapter.notifyItemChanged(3)
        }
        // Overwrites rows 1 and 2 with this stream's values.
        observeLiveData(DroneModel.seedFlowLiveData) { data: FloatIntRecord ->
            (params[1] as TextParameter).text = formatFloat(data.ratio, 2)
            (params[2] as TextParameter).text = formatFloat(data.scale, 1)
            adapter.notifyItemChanged(1)
            adapter.notifyItemChanged(2)
        }
        observeLiveData(DroneModel.paramLiveData) { data: CalibrationEvent ->
            val seedInterface = data.getInt(70)
            (params[4] as RadioParameter).value = seedInterface
            // Updates the confirmed value too, so a later cancel reverts to what the device
            // reported.
            saved[4] = seedInterface.toFloat()
            adapter.notifyItemChanged(4)
        }
        observeLiveData(liveData) { pkt: RawPacket ->
            handleSeedPacket(pkt)
        }
        // From here, any RawPacket that arrives is sent to handleSeedPacket until
        // stopParamTransfer runs.
        DroneModel.activeDrone?.addStatusListener(dirtyCallback)
        DroneModel.activeDrone?.addListener(dataCallback)
        DroneModel.activeDrone?.startTelemetry()
    }

    /**
     * Only number and choice rows are handled. Negative commits the new value into saved and calls
     * confirm; positive restores the value from saved. The dialog cannot be dismissed any other
     * way.
     */
    fun showParamEditDialog(param: ItemType, confirm: (ItemType) -> Unit) {
        var number: NumberSetting? = null
        var choice: RadioParameter? = null
        if (param is NumberSetting) {
            number = param
        } else if (param is RadioParameter) {
            choice = param
        }
        if (number == null && choice == null) {
            return
        }
        // At least one of the two is non-null at this point, so the fallback always has a value.
        val title = number?.title ?: choice!!.title
        val value = number?.getDisplayValue() ?: choice!!.getDisplayValue()
        val message = getString(StringIds.param_change_confirm, title, value)
        val dialog = ConfirmDialog(requireContext(), message)
            .setCancelable2(false)
            .setNegativeListener {
                if (param is NumberSetting) {
                    saved[param.viewType] = param.value
                } else if (param is RadioParameter) {
                    saved[param.viewType] = param.value.toFloat()
                }
                confirm(param)
                isItemDirty = true
            }.setPositiveListener {
                if (param is NumberSetting) {
                    param.setValueIfEditable(saved[param.viewType])
                } else if (param is RadioParameter) {
                    param.value = saved[param.viewType].toInt()
                }
                // Redraws the row so the rolled-back value is shown.
                adapter.notifyItemChanged(param.viewType)
                isItemDirty = true
            }
        dialog.show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The same lambda instances that were registered are removed, which is why they are kept
        // in fields.
        DroneModel.activeDrone?.removeStatusListener(dirtyCallback)
        DroneModel.activeDrone?.removeListener(dataCallback)
    }
}
