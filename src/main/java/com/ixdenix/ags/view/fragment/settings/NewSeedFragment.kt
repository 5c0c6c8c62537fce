/*
 * Drives a seeding-device settings screen: it mirrors device parameters, status and realtime
 * counters from DroneModel live data into panels, sliders and button groups, and sends the user's
 * changes back through the active drone session. Session callbacks reach the screen only through
 * dataObserver and commandObserver, which post into dataLive and commandLive; setupViews observes
 * those on the main thread. Each calibration step records its code in calibState, sends a command
 * and schedules a repeat on calibHandler every 2000 ms until an acknowledgement matching
 * calibState arrives or the retry count runs out. calibState also decides what an incoming
 * RawPacket means: with a pending save file it is written to disk, with state 5 it is drawn as a
 * curve, otherwise it is ignored.
 */
package com.ixdenix.ags.view.fragment.settings

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import app.data.ByteCodec
import app.data.ByteCodec.ByteReader
import app.data.LogFile
import app.device.task.SeedFlowCalibTask
import app.format.DateUtils
import app.geometry.Point2
import com.ixdenix.ags.R
import app.log.SortieState
import app.protocol.CalibrationEvent
import app.protocol.Counters
import app.protocol.FloatIntRecord
import app.protocol.IntQuad
import app.protocol.RawPacket
import app.protocol.StringIntRecord
import app.protocol.VoiceWarnings
import app.protocol.Waypoint
import app.rtk.task.ParamTool
import callbacks.BaseFragment
import com.ixdenix.ags.view.dialog.ConfirmDialog
import com.ixdenix.ags.view.dialog.InputDialog
import com.ixdenix.ags.view.dialog.MessageDialog
import com.ixdenix.ags.view.dialog.PopupChart
import com.ixdenix.ags.view.dialog.RadioListDialog
import com.ixdenix.ags.view.dialog.SeedSetKDialog
import com.ixdenix.api.widget.ButtonGroup
import rtsp.SliderView
import app.viewmodel2.DroneModel
import java.io.File

class NewSeedFragment : BaseFragment(R.layout.fragment_new_seed), ButtonGroup.OnSelectListener,
    View.OnClickListener, View.OnLongClickListener {
    /**
     * Retry loop for calibration steps; created with the no-argument Handler constructor, so it
     * runs on the looper of the thread that builds the fragment. Each message's what value (1 to
     * 4) re-runs the matching start method, which sends the command again and schedules the next
     * message. The first send comes from a click and does not count; resetCalibration zeroes
     * calibTicks, so ticks 1 to 7 arrive at 2 s to 14 s. Tick 7 still re-sends before the check
     * removes the queued message, giving eight sends in all.
     */
    @SuppressLint("HandlerLeak")
    inner class CalibHandler : Handler() {
        override fun handleMessage(msg: Message) {
            calibTicks++
            when (msg.what) {
                1 -> startCalibZero()
                2 -> startCalibWeight()
                3 -> startCalibReset()
                4 -> startCalibK()
            }
            // give up after too many retries without an acknowledgement
            if (calibTicks > 6) {
                DroneModel.getActiveDroneSession()?.unsubscribe(commandObserver)
                calibHandler.removeMessages(1)
                calibHandler.removeMessages(2)
                calibHandler.removeMessages(3)
                calibHandler.removeMessages(4)
                // A timeout during zero (20) or weight (21) calibration closes the progress dialog
                // without the FAIL toast; reset (23) and K (24) show it.
                if (calibState != 20 && calibState != 21) {
                    showToast("FAIL")
                }
                hideProgressDialog()
            }
        }
    }

    private lateinit var maxDrugView: SliderView
    private lateinit var maxWeightView: SliderView
    private lateinit var minWeightView: SliderView

    /**
     * Both start at -1, so the first mode a packet reports always passes the unchanged-mode check
     * in setDisplayMode and setSubMode and lays out the rows.
     */
    private var displayMode = -1
    private var subMode = -1
    /**
     * postValue hands each packet to the main thread, so the session may invoke dataObserver from
     * any thread; non-RawPacket objects are dropped.
     */
    private val dataLive = MutableLiveData<RawPacket>()
    private val dataObserver: (Any) -> Unit = {
        if (it is RawPacket) {
            dataLive.postValue(it)
        }
    }

    private val commandLive = MutableLiveData<IntQuad>()
    /**
     * Receives command replies while a calibration is running; resetCalibration subscribes it, and
     * a success, a timeout or onDestroyView unsubscribes it.
     */
    private val commandObserver: (Any) -> Unit = {
        if (it is IntQuad) {
            Log.v(
                "devtag",
                "(${this.javaClass.simpleName}) code:${it.code} cmd:${it.command} p1:${it.right} p2:${it.bottom}"
            )
            commandLive.postValue(it)
        }
    }

    val calibHandler: CalibHandler = CalibHandler()
    /**
     * Retry ticks since the current step started; reset only by resetCalibration.
     */
    private var calibTicks = 0
    /**
     * Code of the step in progress: 20, 21, 23 and 24 for the calibration commands, which
     * acknowledgements are matched against, and 5, 6, 7 and 8 set by the read, flow-calibration,
     * save and load buttons.
     */
    private var calibState = 0
    private var seedWeight = 0
    private var calibK = 0

    /**
     * When non-null, the next RawPacket is saved to this file instead of being charted;
     * processParamPacket clears it after writing.
     */
    private var pendingParamFile: File? = null
    private val seedFileSuffix = ".seed"

    /**
     * Each panel is made visible once on the first matching data and never hidden again here; the
     * flags skip repeat view lookups.
     */
    private var resultPanelShown = false
    private var calibPanelShown = false
    private var statusPanelShown = false

    /**
     * Called for every value of DroneModel.getLiveDataC(); a null value leaves the screen
     * untouched. valueD both chooses the row layout and feeds the warning text together with
     * valueA.
     */
    private fun applyParamInfo(info: FloatIntRecord?) {
        if (info == null) {
            return
        }
        showCalibPanel()
        setDisplayMode(info.valueD)
        requireView().findViewById<TextView>(R.id.text_ratio).text = DateUtils.formatFloat(info.ratio, 2)
        requireView().findViewById<TextView>(R.id.text_scale).text = DateUtils.formatFloat(info.scale, 2)
        requireView().findViewById<TextView>(R.id.text_name).text = info.name
        requireView().findViewById<TextView>(R.id.text_value_b).text = info.valueB.toString()
        requireView().findViewById<TextView>(R.id.text_value_e).text = info.valueE.toString()
        requireView().findViewById<TextView>(R.id.text_value_g).text = info.valueG.toString()
        requireView().findViewById<TextView>(R.id.text_value_h).text = info.valueH.toString()
        maxDrugView.setValue(info.valueC.toFloat())
        requireView().findViewById<TextView>(R.id.text_param_warn).text = VoiceWarnings.formatWarnValue(requireContext(), info.valueD, info.valueA)
    }

    private fun applyRealtimeInfo(counters: Counters?) {
        if (counters == null) {
            return
        }
        showStatusPanel()
        requireView().findViewById<TextView>(R.id.text_realtime_d).text = getStatusText(counters.countD)
        requireView().findViewById<TextView>(R.id.text_realtime_c).text = getStatusText(counters.countC)
        requireView().findViewById<TextView>(R.id.text_realtime_e).text = counters.countE.toString()
        requireView().findViewById<TextView>(R.id.text_realtime_f).text = getStatusText(counters.countF)
        // A zero count shows an empty warning field rather than "0".
        val warnmsg = if (counters.countA==0) "" else counters.countA.toString()
        requireView().findViewById<TextView>(R.id.text_realtime_warn).text = warnmsg
    }

    private fun onCalibResetAck(ack: IntQuad?) {
        // Any step's acknowledgement is accepted, not only reset's: the reply must carry code 23
        // and repeat the command code now in calibState. A late reply for an earlier step fails
        // the calibState comparison and is ignored.
        if (ack != null && ack.code == 23 && calibState == ack.command) {
            calibHandler.removeMessages(1)
            calibHandler.removeMessages(2)
            calibHandler.removeMessages(3)
            calibHandler.removeMessages(4)
            DroneModel.getActiveDroneSession()?.unsubscribe(commandObserver)
            showToast("OK")
            hideProgressDialog()
        }
    }

    private fun onParamPacket(packet: RawPacket) {
        processParamPacket(packet)
    }

    /**
     * Repeating the current mode is a no-op. The hint button is hidden first and only mode 1 shows
     * it again. Mode 1 shows K rows 1 to 3 and returns, modes 0, 2 and 3 fall through to the
     * shared block that shows all four K rows, and any other value hides every mode and K row.
     */
    private fun setDisplayMode(mode: Int) {
        if (mode == displayMode) {
            return
        }
        displayMode = mode
        requireView().findViewById<TextView>(R.id.mode_hint_button).visibility = View.GONE
        when (mode) {
            0 -> {
                requireView().findViewById<LinearLayout>(R.id.mode_row_1).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.mode_row_2).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.mode_row_3).visibility = View.GONE
            }

            1 -> {
                requireView().findViewById<LinearLayout>(R.id.mode_row_1).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.mode_row_2).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.mode_row_3).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.k_row_1).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.k_row_2).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.k_row_3).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.k_row_4).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.mode_hint_button).visibility = View.VISIBLE
                return
            }

            2 -> {
                requireView().findViewById<LinearLayout>(R.id.mode_row_1).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.mode_row_2).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.mode_row_3).visibility = View.GONE
            }

            3 -> {
                requireView().findViewById<LinearLayout>(R.id.mode_row_2).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.mode_row_1).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.mode_row_3).visibility = View.VISIBLE
            }

            else -> {
                requireView().findViewById<LinearLayout>(R.id.mode_row_1).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.mode_row_2).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.mode_row_3).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.k_row_1).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.k_row_2).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.k_row_3).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.k_row_4).visibility = View.GONE
                return
            }
        }
        requireView().findViewById<LinearLayout>(R.id.k_row_1).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.k_row_2).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.k_row_3).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.k_row_4).visibility = View.VISIBLE
    }


    /**
     * Handles one packet per request. In save mode the packet id plus six little shorts from the
     * payload go to the pending file, and the file is cleared so only one save happens. Otherwise
     * the packet is charted only in read state 5; other states return before unsubscribing, so the
     * data subscription stays open.
     */
    private fun processParamPacket(packet: RawPacket) {
        val pending = pendingParamFile
        if (pending != null) {
            val data = packet.data ?: return
            val reader = ByteReader(data, 0, data.size)
            val list = ArrayList<Waypoint>()
            // Saved layout: the packet id first, then six shorts from the payload, for seven entries
            // in all.
            list.add(Waypoint(1, packet.id))
            for (i in 0..5) {
                list.add(Waypoint(1, reader.readShort().toInt()))
            }
            for (point in list) {
                LogFile.write("save param index:${point.index} ivalue:${point.intValue} fvalue:${point.floatValue}")
            }
            ParamTool.writePoints(list, pending)
            pendingParamFile = null
        }
        else {
            if (calibState != 5) {
                return
            }
            showCalibCurve(packet)
        }
        // Stops further packets once one has been saved or charted, so a later packet cannot
        // overwrite the result.
        unsubscribeData()
    }

    /**
     * An empty or unreadable list returns before anything is sent, telemetry restart included.
     */
    private fun loadParamFile(file: File) {
        val list = ParamTool.readPoints(file)
        if (list.isEmpty()) {
            return
        }
        LogFile.write("read param size:${list.size}")
        // Three entries are written one by one as index/value pairs. Any other count is sent as a
        // block: the first entry's intValue selects the target, and the rest are packed two bytes
        // each. Example: the seven entries from a save give a 12-byte block.
        if (list.size == 3) {
            // Each of the three entries becomes one setPair call using its own index and intValue.
            DroneModel.getActiveDroneSession()?.let {
                for (point in list) {
                    it.setPair(point.index, point.intValue)
                }
            }
        }
        else {
            // The first entry's intValue is only the block id; its index is not used and it is not
            // packed into the bytes.
            DroneModel.getActiveDroneSession()?.let {device->
                val data = ByteArray((list.size - 1) * 2)
                var offset = 0
                val blockId = list[0].intValue
                for (i in 1 until list.size) {
                    val point = list[i]
                    LogFile.write("read param index:${point.index} ivalue:${point.intValue} fvalue:${point.floatValue}")
                    ByteCodec.LittleEndian.writeShort(data, offset, point.intValue.toShort())
                    offset += 2
                }
                LogFile.write("read seed param file:${ByteCodec.toHex(data)}")
                device.writeEcuBlock(blockId, data)
            }
        }
        // Runs after either path and also when no session is active, since it is null-safe.
        DroneModel.getActiveDroneSession()?.startTelemetry()
    }


    /**
     * Lists the .seed files by bare name; each item's tag is that name, and the chosen one is
     * turned back into a path with buildParamFile.
     */
    private fun showParamFileChooser() {
        val names = listParamFiles()
        if (names.isEmpty()) {
            showToastResId(R.string.noParamFile)
            return
        }
        RadioListDialog(requireContext(), "").apply {
            for (name in names) {
                addItemWithTag(name, name)
            }
            // Loading starts as soon as an item is selected; there is no separate confirm step.
            setOnSelectListener { _, file ->
                loadParamFile(buildParamFile(file))
            }.show()
        }

    }

    /**
     * The file is recorded before subscribing, so the first packet delivered through dataObserver
     * already finds pendingParamFile set and is saved rather than charted. It then issues the same
     * setHeightLimit(1) call as the read button.
     */
    private fun beginParamSave(file: File) {
        pendingParamFile = file
        DroneModel.getActiveDroneSession()?.subscribe(dataObserver)
        DroneModel.getActiveDroneSession()?.setHeightLimit(1)
    }

    /**
     * Without an active session nothing happens: no telemetry start and no dialog. The first input
     * field becomes the file name and the .seed suffix is added by buildParamFile.
     */
    private fun promptSaveParamFile() {
        val drone = DroneModel.getActiveDroneSession()
        if (drone != null) {
            drone.startTelemetry()
            InputDialog(requireContext(), getString(R.string.ver_param_file_name)).run {
                addEmptyField(getString(R.string.ver_param_fn_example))
                    .setConfirmListener { list ->
                        beginParamSave(buildParamFile(list[0]))
                    }.show()
            }
        }

    }

    /**
     * Sends code 21 with seedWeight as its value; a retry re-sends the weight stored when the
     * dialog was confirmed.
     */
    private fun startCalibWeight() {
         calibState = 21
         DroneModel.getActiveDroneSession()?.setEcuInterface(calibState, seedWeight)
         calibHandler.sendEmptyMessageDelayed(2, 2000L)
         showProgressDialog(getString(R.string.seed_prompt_calib_weight))
    }

    /**
     * Sends code 20 as a single byte; retries use message 1.
     */
    private fun startCalibZero() {
         calibState = 20
         DroneModel.getActiveDroneSession()?.setEcuCommand(calibState.toByte())
         calibHandler.sendEmptyMessageDelayed(1, 2000L)
         showProgressDialog(getString(R.string.seed_prompt_calib_zero))
    }

    /**
     * Rows 1 to 4 are passed as the row number. Example: row 2 with input 150 gives 2 or (150 shl
     * 4) = 2 + 2400 = 2402. Non-numeric input makes toInt throw, which shows the invalid-data
     * toast and starts nothing.
     */
    private fun showKDialog(row: Int) {
        SeedSetKDialog.show(requireContext(), row.toString()
        ) { input ->
            try {
                // K value in the upper bits, row number in the low 4 bits
                calibK = row or (input.toInt() shl 4)
                Log.v("devtag", "K:$calibK")
                resetCalibration()
                startCalibK()
            } catch (e: Exception) {
                showToast(getString(R.string.invalid_data))
            }
        }
    }

    /**
     * Sends code 23 as a single byte; retries use message 3.
     */
    private fun startCalibReset() {
        calibState = 23
        DroneModel.getActiveDroneSession()?.setEcuCommand(calibState.toByte())
        calibHandler.sendEmptyMessageDelayed(3, 2000L)
        showProgressDialog(getString(R.string.seed_prompt_calib_reset))
    }

    /**
     * Sends code 24 with the packed calibK value; retries use message 4.
     */
    private fun startCalibK() {
        calibState = 24
        DroneModel.getActiveDroneSession()?.setEcuValue(calibState.toByte(), calibK)
        calibHandler.sendEmptyMessageDelayed(4, 2000L)
        showProgressDialog(getString(R.string.seed_prompt_calib_k))
    }

    /**
     * Builds a chart from the packet and marks where the current target value falls on it. Without
     * parameter data in DroneModel.getParamLiveData() the chart shows with selected at -1.
     */
    private fun showCalibCurve(packet: RawPacket) {
        val data = packet.data ?: return
        var i = 0
        var selected = -1
        val reader = ByteReader(data, 0, data.size)
        val list = ArrayList<Point2>()
        // The first three shorts are x values and the next three are the y values of those same
        // points, so six shorts give three points.
        for (d in 0..5) {
            val raw = reader.readShort()
            if (d < 3) {
                list.add(Point2(raw.toDouble(), 0.0))
            }
            else {
                list[d - 3].y = raw.toDouble()
            }
        }
        // Puts a fixed point (1000, 0) at the front, so the list has four points before the marker
        // is added.
        list.add(0, Point2(1000.0, 0.0))
        val event = DroneModel.getParamLiveData().value
        if (event != null) {
            // Product of three float parameters from the latest parameter event; each point's y is
            // compared with this value.
            val threshold = event.getFloat(34)*1000/667.0 * event.getFloat(24) * event.getFloat(23)
            // first point above the current value, -1 if there is none
            var index = 0
            for (point in list) {
                if (point.y > threshold) {
                    selected = index
                    break
                }
                index++
            }
            if (selected > list.size - 1) {
                selected = list.size - 1
            }
            if (selected >= 0) {
                i = selected
            }
            // Reached when no point is above the threshold (selected -1) or when the first point
            // is (i = 0). If the last point is below the threshold, the marker is appended at the
            // last x. Otherwise it is put at the front at the first x.
            if (i < 1) {
                if (list.last().y < threshold) {
                    list.add(Point2(list.last().x, threshold))
                    selected = list.size - 1
                }
                else {
                    list.add(i, Point2(list.first().x, threshold))
                    selected = i
                }
            }
            else {
                // interpolate the marker between the two neighbouring points
                val x1 = list[i].x
                val y1 = list[i].y
                val x0 = list[i - 1].x
                val y0 = list[i - 1].y
                // Linear interpolation. Because i is the first point above the threshold,
                // list[i-1].y is at most the threshold and y1 - y0 is positive. Example: (100, 20)
                // and (200, 60) with threshold 30 give x = 100 + 100 * 10 / 40 = 125, so (125, 30)
                // is inserted at i.
                val nextPoint = Point2(
                    x0 + (x1 - x0) * (threshold - y0) / (y1 - y0),
                    threshold
                )
                list.add(i, nextPoint)
                selected = i
            }
        }
        PopupChart.show(requireContext(), list, selected)
    }


    private fun showStatusPanel() {
        if (statusPanelShown) {
            return
        }
        statusPanelShown = true
        requireView().findViewById<LinearLayout>(R.id.status_panel).visibility = View.VISIBLE
    }

    private fun showResultPanel() {
        if (resultPanelShown) {
            return
        }
        resultPanelShown = true
        requireView().findViewById<LinearLayout>(R.id.result_panel).visibility = View.VISIBLE
    }

    private fun showCalibPanel() {
        if (calibPanelShown) {
            return
        }
        calibPanelShown = true
        requireView().findViewById<LinearLayout>(R.id.calib_panel).visibility = View.VISIBLE
    }



    /**
     * Both helpers use whichever session is active when they are called; a session change in
     * between leaves the old subscription untouched.
     */
    private fun subscribeData() {
        DroneModel.getActiveDroneSession()?.subscribe(dataObserver)
    }

    private fun unsubscribeData() {
        DroneModel.getActiveDroneSession()?.unsubscribe(dataObserver)
    }


    /**
     * Field type 2 is passed to InputDialog as given. Text that toIntOrNull cannot parse shows a
     * toast and sends nothing. The btnSeedWeight handler has already run resetCalibration before
     * this dialog opens.
     */
    private fun showSeedWeightDialog() {
        InputDialog(requireContext(), "").run {
            addTypedField("", getString(R.string.seed_weight), 2)
                .setConfirmListener { values ->
                    val weight = values[0].toIntOrNull()
                    if (weight == null) {
                        showToast(getString(R.string.invalid_data))
                    } else {
                        seedWeight = weight
                        startCalibWeight()
                    }
                }
                .show()
        }
    }

    /**
     * 0 maps to the normal text, 1 to the low-level warning, and any other value to R.string.nana.
     */
    private fun getStatusText(status: Int): String {
        return when (status) {
            0 -> {getString(R.string.normal)}
            1 -> {getString(R.string.eft_warn_seed_low_drug)}
            else -> getString(R.string.nana)
        }
    }

    /**
     * The action is attached with setNegativeListener of MessageDialog and runs from that
     * listener.
     */
    private fun showConfirmDialog2(message: String, action: () -> Unit) {
        MessageDialog(requireContext(), message)
            .setNegativeListener { action() }
            .show()
    }

    /**
     * A missing external files directory (null from getExternalFilesDir) or a failed listing gives
     * an empty list. Names are stripped of the suffix and sorted, so "b.seed" and "a.seed" come
     * back as ["a", "b"].
     */
    private fun listParamFiles(): List<String> {
        val dir = requireContext().getExternalFilesDir("param")
        val list = dir?.list(this::isSeedFile)
        val names = ArrayList<String>()
        if (list != null) {
            for (item in list) {
                names.add(item.substring(0, item.length - seedFileSuffix.length))
            }
        }
        names.sort()
        return names
    }

    /**
     * Used as the filename filter for the listing; the File argument is the directory and is
     * ignored, and only the suffix decides.
     */
    private fun isSeedFile(file: File, name: String): Boolean {
        return name.endsWith(seedFileSuffix)
    }

    /**
     * Inverse of listParamFiles: the bare name "field1" becomes param/field1.seed under the app's
     * external files directory.
     */
    private fun buildParamFile(name: String): File {
        val dir = requireContext().getExternalFilesDir("param")
        return File(dir, name + seedFileSuffix)
    }

    /**
     * Must run before each calibration start: it zeroes the retry count so the handler's limit
     * applies to the new step, stops raw-packet handling, and subscribes commandObserver so the
     * acknowledgement can reach onCalibResetAck.
     */
    private fun resetCalibration() {
         calibTicks = 0
         unsubscribeData()
        DroneModel.getActiveDroneSession()?.subscribe(commandObserver)
    }


    /**
     * Both button groups hold the values 0 and 1 and report to onSelect. The K rows react only to
     * long clicks, which open the K dialog.
     */
    private fun setupControls() {
        requireView().findViewById<ButtonGroup>(R.id.signal_type_group).apply {
            setItems(0, intArrayOf(0, 1), arrayOf("PWM", "CAN"))
        }.also { it.setOnSelectListener(this) }
        requireView().findViewById<ButtonGroup>(R.id.param_switch_group).apply {
            setItems(
                0,
                intArrayOf(
                    0,
                    1
                ),
                resources.getStringArray(R.array.param_switch)
            )
        }.also { it.setOnSelectListener(this) }
        requireView().findViewById<TextView>(R.id.switch_off_button).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.switch_on_button).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btnZeroCalib).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btnSeedWeight).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btnRead).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btnFlowCalib).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btnReset).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btnSaveParam).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.btnLoadParam).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.mode_hint_button).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.k_row_1).setOnLongClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.k_row_2).setOnLongClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.k_row_3).setOnLongClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.k_row_4).setOnLongClickListener(this)
    }

    /**
     * All four sub-mode rows are visible only for mode 1; any other value hides them.
     */
    private fun setSubMode(mode: Int) {
        if (mode == subMode) {
            return
        }
        subMode = mode
        requireView().findViewById<LinearLayout>(R.id.sub_mode_row_1).visibility = if (mode == 1) {View.VISIBLE} else {View.GONE}
        requireView().findViewById<LinearLayout>(R.id.sub_mode_row_2).visibility = if (mode == 1) {View.VISIBLE} else {View.GONE}
        requireView().findViewById<LinearLayout>(R.id.sub_mode_row_3).visibility = if (mode == 1) {View.VISIBLE} else {View.GONE}
        requireView().findViewById<LinearLayout>(R.id.sub_mode_row_4).visibility = if (mode == 1) {View.VISIBLE} else {View.GONE}
    }

    /**
     * Keys 70 and 86 are the same ones onSelect writes, so the groups show what the device
     * reports. Keys 69 and 72 are stored as tenths: 255 is shown as 25.5. The result panel also
     * opens here when SortieState reports the combat stage.
     */
    private fun applyDeviceParams(event: CalibrationEvent) {
        SortieState.updateFromData(event)
        val signalType = event.getInt(70)
        val paramSwitch = event.getInt(86)
        requireView().findViewById<ButtonGroup>(R.id.signal_type_group).setChoice(signalType)
        requireView().findViewById<ButtonGroup>(R.id.param_switch_group).setChoice(paramSwitch)
        maxWeightView.setValue(event.getInt(69)/10.0f)
        minWeightView.setValue(event.getInt(72)/10.0f)
        if (SortieState.isCombatStage()) {
            showResultPanel()
        }
    }

    /**
     * Opens the result panel, sets the sub-mode rows from countB, and fills the labels. countB and
     * countA pick the warning text; when it is non-blank the panel gets the filled background,
     * otherwise the empty one.
     */
    private fun applyStatusInfo(status: StringIntRecord?) {
        if (status==null) {
            return
        }
        showResultPanel()
        setSubMode(status.countB)
        requireView().findViewById<TextView>(R.id.text_status_label).text = status.label
        requireView().findViewById<TextView>(R.id.text_status_c).text = status.countC.toString()
        requireView().findViewById<TextView>(R.id.text_status_d).text = status.countD.toString()
        requireView().findViewById<TextView>(R.id.text_status_state).text = getString(if (status.countE==0) R.string.normal else R.string.eft_warn_seed_low_drug)
        val warnmsg = VoiceWarnings.warnMessageByType(requireContext(), status.countB, status.countA)
        requireView().findViewById<TextView>(R.id.text_status_warn).text = warnmsg
        val icon = if (warnmsg.isNotBlank()) R.drawable.bg_filled else R.drawable.bg_empty
        requireView().findViewById<LinearLayout>(R.id.result_panel).setBackgroundResource(icon)
    }

    /**
     * The sliders are looked up before the live-data observers are registered, because
     * applyParamInfo and applyDeviceParams write to them. Each slider writes back immediately on
     * change. The two weight sliders multiply by 10 to match the tenths that applyDeviceParams
     * divides out: the range 10 to 50 in steps of 0.1 becomes 100 to 500.
     */
    override fun setupViews() {
        maxDrugView = requireView().findViewById(R.id.value_max_drug)
        maxDrugView.setRange(0f,200f,1f,0)
        maxDrugView.setValueChangeListener { f ->
            DroneModel.getActiveDroneSession()?.setEcuInterface(26,f.toInt())
        }
        maxWeightView = requireView().findViewById(R.id.value_max_weight)
        maxWeightView.setRange(10f,50f,0.1f,1)
        maxWeightView.setValueChangeListener { f ->
            DroneModel.getActiveDroneSession()?.setFloatParam(69, f.times(10))
        }
        minWeightView = requireView().findViewById(R.id.value_min_weight)
        minWeightView.setRange(0f,5f,0.1f,1)
        minWeightView.setValueChangeListener { f ->
            DroneModel.getActiveDroneSession()?.setFloatParam(72, f.times(10))
        }
        observeLiveData(DroneModel.getParamLiveData()) { v->
            applyDeviceParams(v)
        }
        observeLiveData(DroneModel.getLiveDataB()) { v->
            applyStatusInfo(v)
        }
        observeLiveData(DroneModel.getLiveDataC()) { v-> applyParamInfo(v) }
        observeLiveData(DroneModel.liveDataM,::applyRealtimeInfo)
        observeLiveData(commandLive) { v-> onCalibResetAck(v) }
        observeLiveData(dataLive) { v->
            onParamPacket(v)
        }
        // Subscribes for raw packets as soon as the view is set up, before any read or save
        // request.
        DroneModel.getActiveDroneSession()?.subscribe(dataObserver)
        DroneModel.getActiveDroneSession()?.startTelemetry()
        setupControls()
    }

    /**
     * Cancels every pending retry so no start method re-sends a command or opens a dialog after
     * the view is gone. It also detaches both session observers.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        calibHandler.removeMessages(1)
        calibHandler.removeMessages(2)
        calibHandler.removeMessages(3)
        calibHandler.removeMessages(4)
        DroneModel.getActiveDroneSession()?.unsubscribe(dataObserver)
        DroneModel.getActiveDroneSession()?.unsubscribe(commandObserver)
    }

    /**
     * Groups other than the two configured here return without sending anything.
     */
    override fun onSelect(group: ButtonGroup, value: Int) {
        val name = when (group.id) {
            R.id.param_switch_group -> 86
            R.id.signal_type_group -> 70
            else -> return
        }
        DroneModel.getActiveDroneSession()?.setPair(name, value)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btnZeroCalib -> {
                showConfirmDialog2(
                    getString(R.string.confirmFormat,getString(R.string.confirmTitle),getString(R.string.seed_zero_calib))
                ) {
                    resetCalibration()
                    startCalibZero()
                }
            }

            R.id.btnSeedWeight -> {
                resetCalibration()
                showSeedWeightDialog()
            }

            // State 5 lets processParamPacket chart the next packet; it subscribes, starts
            // telemetry and issues setHeightLimit(1).
            R.id.btnRead -> {
                calibState = 5
                subscribeData()
                DroneModel.getActiveDroneSession()?.startTelemetry()
                DroneModel.getActiveDroneSession()?.setHeightLimit(1)
            }

            R.id.btnFlowCalib -> {
                val drone = DroneModel.getActiveDroneSession()
                if (drone != null) {
                    showConfirmDialog2(
                        getString(R.string.confirmFormat,getString(R.string.confirmTitle),getString(R.string.seed_flow_calib))
                    ) {
                        // State 6 is not 5, so raw packets are ignored while the queued
                        // SeedFlowCalibTask runs.
                        calibState = 6
                        enqueueTask(SeedFlowCalibTask(drone))
                    }
                }
            }

            R.id.btnReset -> {
                showConfirmDialog2(
                    getString(R.string.confirmFormat,getString(R.string.confirmTitle),getString(R.string.seed_reset))
                ) {
                    resetCalibration()
                    startCalibReset()
                }
            }

            // States 7 and 8 keep the chart path disabled; saving relies on pendingParamFile, not
            // on calibState.
            R.id.btnSaveParam -> {
                calibState = 7
                promptSaveParamFile()
            }

            R.id.btnLoadParam -> {
                calibState = 8
                showParamFileChooser()
            }

            R.id.switch_off_button -> {
                DroneModel.getActiveDroneSession()?.setEcuInterface(25,0)
            }

            R.id.switch_on_button -> {
                DroneModel.getActiveDroneSession()?.setEcuInterface(25,1)
            }

            R.id.mode_hint_button -> {
                ConfirmDialog(requireContext(), R.drawable.ic_audio, null, null, false).show()
            }
        }
    }

    /**
     * Always returns true, so the long click is consumed even by views that match no K row.
     */
    override fun onLongClick(view: View?): Boolean {
        when (view?.id) {
            R.id.k_row_1 -> showKDialog(1)
            R.id.k_row_2 -> showKDialog(2)
            R.id.k_row_3 -> showKDialog(3)
            R.id.k_row_4 -> showKDialog(4)
        }
        return true
    }

    companion object
}
