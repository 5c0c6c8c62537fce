/*
 * Shows six seeding parameters, keeps them in sync with the drone's flash data, and loads or saves
 * parameter sets as files. setupViews builds the list from ParamStore, and each flash bundle then
 * overwrites it. Edits pass through a confirmation dialog that either commits the value to
 * ParamStore, SortieState and the active session, or restores the last confirmed value. Saving is
 * asynchronous: the chosen file waits in currentFile while paramListener is attached, until a
 * RawPacket with id 1 arrives and is written as records. Loading reads those records back and
 * sends them to the session, either pair by pair or as one byte block.
 */
package com.ixdenix.ags.view.fragment.settings

import android.content.Context
import android.widget.ListView
import android.widget.TextView
import callbacks.BaseFragment
import com.ixdenix.ags.view.dialog.InputDialog
import com.ixdenix.ags.view.dialog.MessageDialog
import com.ixdenix.ags.view.dialog.RadioListDialog
import app.log.SortieState
import app.log.getRateFormatter
import app.log.seedAreaText
import app.viewmodel2.DroneModel
import app.protocol.RawPacket
import app.protocol.Waypoint
import app.ids.ArrayRes
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.config2.AppConfig
import app.config2.ParamStore
import app.rtk.task.ParamTool
import app.data.LogFile
import app.data.ByteCodec
import app.data.ByteCodec.ByteReader
import app.ui.param.ParamAdapter
import java.io.File
import kotlin.math.roundToInt

internal class SeedFragment : BaseFragment(LayoutIds.fragment_seed), ParamAdapter.OnParamChangeListener {
    private lateinit var params: Array<ParamAdapter.Parameter>
    private lateinit var adapter: ParamAdapter
    private lateinit var config: ParamStore
    /**
     * Last confirmed value of each row, indexed by parameter id. showParamEditor falls back to it
     * when an edit is not kept. It is filled in setupViews and reset on every flash bundle.
     */
    private lateinit var savedValues: FloatArray
    /**
     * Built once, so the same instance is passed to addListener in openParamFile and to
     * removeListener in detachParamListener.
     */
    private val paramListener: (Any) -> Unit
    /**
     * Target of a pending save. It is non-null only between openParamFile and the first accepted
     * packet.
     */
    private var currentFile: File? = null
    private var isReady = false
    private val PARAM_EXTENSION = ".seed"

    init {
        paramListener = OuterListener@ { packet ->
            if (packet is RawPacket) {
                val file = currentFile
                // Packets are ignored unless their id is 1 and a save is pending. Because
                // currentFile is cleared after writing, a second packet cannot overwrite the file.
                if (packet.id != 1 || file == null) {
                    return@OuterListener
                }
                //获取数据
                val data = ByteReader(packet.data, 0, packet.data.size)
                val writePoints: MutableList<Waypoint> = ArrayList()
                // The first record carries the packet id, which is always 1 here. readParamFile
                // later uses it as the block index.
                writePoints.add(Waypoint(1, packet.id))
                // Six shorts follow in the payload, so a saved file holds 7 records in total.
                for (i in 0..5) {
                    writePoints.add(Waypoint(1, data.readShort().toInt()))
                }
                for (pair in writePoints) {
                    LogFile.write("save param index:" + pair.index + " ivalue:" + pair.intValue + " fvalue:" + pair.floatValue)
                }
                ParamTool.writePoints(writePoints, file)
                // Clearing the target and detaching straight after the write means each save
                // dialog yields at most one file.
                currentFile = null
                detachParamListener()
            }
        }
    }

    override fun setupViews() {
        // config must be assigned before buildParams, which reads its stored values.
        config = ParamStore(requireContext())
        val values = buildParams(requireContext(), config.mode).also{ params = it }
        // Snapshot of the starting values, so a rejected edit has something to return to before
        // any flash bundle arrives.
        savedValues = FloatArray(values.size)
        for (i in params.indices) {
            savedValues[i] = params[i].value
        }
        adapter = ParamAdapter(requireContext(), params)
        val listView: ListView = requireView().findViewById(ViewIds.param_list)
        listView.adapter = adapter
        adapter.setListener(this)

        //读取
        requireView().findViewById<TextView>(ViewIds.read_param).setOnClickListener { this.showFilePicker() }
        //保存
        requireView().findViewById<TextView>(ViewIds.save_param).setOnClickListener{ this.showSaveDialog() }
        observeLiveData(DroneModel.liveData) { mavLink ->
            if(mavLink != null) isReady = mavLink.isNewVersion
        }
        // Each non-null bundle is taken as the current state: keys 23 and 30 fill the ridge and
        // mode rows, and SortieState supplies rows 3 to 5. ParamStore is also updated, and
        // savedValues is reset so these values become the new fallback.
        observeLiveData(DroneModel.flashLiveData) { flashBundle ->
            if(null != flashBundle) {
                SortieState.updateFromData(flashBundle)
                val mode = flashBundle.getInt(30)
                params[0].value = flashBundle.getFloat(23)
                params[4].value = SortieState.getRatePerArea()
                params[2].value = mode.toFloat()
                params[3].value = SortieState.getSecondaryPercent()
                params[5].value = SortieState.getFinalPercent()
                config.setRidge(flashBundle.getFloat(23))
                config.setSpeed(flashBundle.getFloat(24))
                config.setMode(mode)
                for (i in params.indices) savedValues[i] = params[i].value
                // Row visibility follows the bundle's mode before the list redraws.
                applyMode(mode)
                adapter.notifyDataSetChanged()
            }
        }
        // Both requests are skipped when there is no active session.
        DroneModel.activeSession()?.startTelemetry()
        DroneModel.activeSession()?.requestVersionInfo()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removing the listener stops a pending save from reacting to packets after the view is
        // gone.
        releaseResources()
    }

    override fun releaseResources() {
        detachParamListener()
    }

    override fun onParamChanged(param: ParamAdapter.Parameter) {
        // Rows 0 to 2 also push the new value to the session, while rows 3 and 5 only change local
        // state. Row 4 is applied immediately, without the confirmation dialog.
        when (param.id) {
            0 -> showParamEditor(param) { value ->
                config.setRidge(value.value)
                DroneModel.activeSession()?.setFloatParam(23, value.value)
            }
            1 -> showParamEditor(param) { value ->
                config.setSpeed(value.value)
                DroneModel.activeSession()?.setFloatParam(24, value.value)
            }
            2 -> showParamEditor(param) { value ->
                config.setMode(value.value.toInt())
                DroneModel.activeSession()?.setDeviceMode(value.value.toInt())
                applyMode(param.value.toInt())
            }
            3 -> showParamEditor(param) {
                config.setHoleSize(param.value.roundToInt())
                SortieState.setSecondaryPercent(param.value)
            }
            4 -> {
                config.setFinalSpeed(param.value)
                SortieState.setRatePerArea(param.value)
            }
            5 -> showParamEditor(param) {
                SortieState.setFinalPercent(param.value)
            }
        }
    }

    private fun applyMode(mode: Int) {
        // Mode 1 shows row 3 and mode 2 shows row 4; any other value hides both.
        params[3].isVisible = mode == 1
        params[4].isVisible = mode == 2
        adapter.refresh()
    }

    private fun listParamFiles(): List<String> {
        val directory = requireContext().getExternalFilesDir("param")
        // If external storage is unavailable the directory is null, which gives an empty list.
        val files = directory?.list(this::matchesParamFile)

        val entries: MutableList<String> = ArrayList()
        if (files != null) {
            for (file in files) {
                // Strips the extension, so "field.seed" becomes "field". The filter guarantees
                // every name is long enough for this.
                entries.add(file.substring(0, file.length - PARAM_EXTENSION.length))
            }
        }

        entries.sort()
        return entries
    }

    private fun matchesParamFile(dir: File?, name: String): Boolean {
        return name.endsWith(PARAM_EXTENSION)
    }

    private fun paramFileFor(name: String): File {
        val directory = requireContext().getExternalFilesDir("param")
        // Appends the extension to the name exactly as typed, so "a" maps to a.seed in the param
        // directory.
        return File(directory, name + PARAM_EXTENSION)
    }

    /**
     * Ids 0 to 5 equal array positions, and onParamChanged, applyMode and the savedValues indexing
     * all rely on that. Row 2 offers modes 1 and 2, and rows 3 and 4 start visible only under
     * their own mode. Row 5 starts at 0 until a flash bundle fills it.
     */
    private fun buildParams(context: Context, mode: Int): Array<ParamAdapter.Parameter> {
        val area = AppConfig(context).area
        val areaText = context.seedAreaText(area)
        val areaFormatter = getRateFormatter(area)
        return arrayOf<ParamAdapter.Parameter>(
            ParamAdapter.NumberParameter(
                0,  getString(StringIds.param_agriculture_ridge), config.getRidge(), 1.0f, 30.0f, 0.1f, 1
            ),
            ParamAdapter.NumberParameter(
                1, getString(StringIds.param_agriculture_speed), config.getSpeed(), 0.3f, 10.0f, 0.1f, 1
            ),
            ParamAdapter.RadioParameter(
                2, getString(StringIds.seed_mode), mode, intArrayOf(1, 2), resources.getStringArray(
                    ArrayRes.param_seed_mode)
            ),
            ParamAdapter.NumberParameter(
                3, getString(StringIds.param_agriculture_opening_hole_size), config.getHoleSize(), 0.0f, 100.0f, 1.0f, 0,
                mode == 1
            ),
            ParamAdapter.NumberParameter(
                4, areaText, config.getFinalSpeed(), 200.0f, 80000.0f, 100.0f, 0,
                mode == 2, areaFormatter
            ),
            ParamAdapter.NumberParameter(
                5, getString(StringIds.seed_speed), 0f, 0.0f, 100f, 1.0f, 0
            )
        )
    }

    /**
     * An empty file does nothing. A file with three records is sent pair by pair. Any other size
     * becomes one block: the first record gives the index and the rest become little-endian
     * shorts. A file saved by paramListener has seven records, so it produces writeEcuBlock(1, 12
     * bytes).
     */
    private fun readParamFile(path: File) {
        val pairs = ParamTool.readPoints(path)
        if (pairs.isEmpty()) return
        LogFile.write("read param size:" + pairs.size)
        if(3 == pairs.size) {
            DroneModel.activeSession()?.let { session ->
                for (pair in pairs) session.setPair(pair.index, pair.intValue)
            }
            adapter.notifyDataSetChanged()
        }else {
            DroneModel.activeSession()?.let {
                val data = ByteArray((pairs.size - 1) * 2)
                var dataIndex = 0
                val index: Int = pairs[0].intValue
                for (dataIndex2 in 1 until pairs.size) {
                    val pair: Waypoint = pairs[dataIndex2]
                    LogFile.write("read param index:" + pair.index + " ivalue:" + pair.intValue + " fvalue:" + pair.floatValue)
                    // toShort keeps only the low 16 bits, so values outside the short range wrap.
                    val flag = pair.intValue.toShort()
                    ByteCodec.LittleEndian.writeShort(data, dataIndex, flag)
                    dataIndex += 2
                }
                it.writeEcuBlock(index, data)
            }
        }
        // Runs for any non-empty file, whichever branch was taken.
        DroneModel.activeSession()?.startTelemetry()
    }

    //读取地址
    private fun showFilePicker() {
        val files = listParamFiles()
        if (files.isEmpty()) {
            showToastResId(StringIds.no_param_file)
            return
        }
        // Each item's tag is the bare name, which is turned back into a path when selected.
        RadioListDialog(requireContext(), "")
            .also { dialog ->
                for (file in files) dialog.addItemWithTag(file, file)
                dialog.setOnSelectListener { _: Int, file: String ->
                    readParamFile(
                        paramFileFor(file)
                    )
                }
            }
            .show()
    }

    private fun openParamFile(path: File?) {
        // currentFile is set before the listener is attached, so the first matching packet already
        // has a target.
        currentFile = path
        DroneModel.activeSession()?.addListener(paramListener)
        DroneModel.activeSession()?.setHeightLimit(1)
    }

    //保存地址
    private fun showSaveDialog() {
        // Without an active session nothing happens, because the dialog is built only inside let.
        DroneModel.activeSession()?.let { session ->
            session.startTelemetry()
            InputDialog(requireContext(), getString(StringIds.ver_param_file_name))
                .addEmptyField(getString(StringIds.ver_param_fn_example))
                .setConfirmListener { list: List<String> ->
                    openParamFile(
                        paramFileFor(list[0])
                    )
                }
                .show()
        }
    }

    private fun showParamEditor(
        param: ParamAdapter.Parameter,
        onChanged: (ParamAdapter.Parameter) -> Unit
    ) {
        // Cancelling is turned off. The negative listener keeps the edited value, records it in
        // savedValues and runs onChanged. The positive listener restores the saved value and
        // redraws the list.
        MessageDialog(
            requireContext(),
            getString(StringIds.param_modify_confirm, param.title, param.getText())
        )
            .setCancelable2(false)
            .setNegativeListener {
                savedValues[param.id] = param.value
                onChanged(param)
            }
            .setPositiveListener {
                param.value = savedValues[param.id]
                adapter.notifyDataSetChanged()
            }
            .show()
    }

    private fun detachParamListener() {
        DroneModel.activeSession()?.removeListener(paramListener)
    }

    companion object
}
