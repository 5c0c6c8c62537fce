/*
 * Drives a settings screen for pump, bump and flow-meter calibration and for resetting bump and
 * flow data. Drone data arrives through DroneModel live data; it fills the input and status fields
 * and sets calibType, which picks the layouts shown. Flow calibration and the two resets each
 * register a drone callback and set step. A reply is accepted only when its command equals step,
 * and it reaches the UI through a local MutableLiveData. Flow calibration also arms
 * TimeoutHandler, which resends the command every 2 s until a reply arrives or the retries run
 * out.
 */
package com.ixdenix.ags.view.fragment.settings

import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import app.format.DateUtils
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.log.SortieState
import app.protocol.ByteFloatRecord
import app.protocol.CalibrationEvent
import app.protocol.IntQuad
import app.protocol.MixedInfo
import app.protocol.PointF2
import app.protocol.QuadRecord
import callbacks.BaseFragment
import com.ixdenix.ags.view.activity.BaseActivity
import com.ixdenix.ags.view.dialog.ConfirmDialog
import com.ixdenix.ags.view.dialog.FlowCalibDialog
import com.ixdenix.ags.view.widget.NumberTuner2
import rtsp.SeekBarSlider
import app.viewmodel2.DroneModel

/**
 * Uses the shared `findView` cache for every widget lookup, and handles all seven buttons in one
 * `onClick`.
 */
class NewFlowFragment : BaseFragment(LayoutIds.fragment_new_flow), View.OnClickListener {

    /**
     * Command code of the request now in progress: 14 for flow calibration, 11 for bump reset, 15
     * for flow reset. Both drone callbacks compare it with the reply's command field.
     */
    private var step = 0
    /**
     * Integers from the flow calibration dialog, kept here because each retry in
     * startFlowAndTimeout sends them again.
     */
    private var firstValue = 0
    private var secondValue = 0

    /**
     * Kept so hideProgress can close the dialog after a result or a failure.
     */
    private var calibDialog: FlowCalibDialog? = null
    /**
     * Type code from the latest MixedInfo. It is 0 until the first status arrives, which shows the
     * pump layout.
     */
    private var calibType = 0
    /**
     * Set to 0 when a flow calibration starts; TimeoutHandler adds one on each timeout.
     */
    private var retryCount = 0

    /**
     * Holds only views that were found. releaseResources clears it so views from a destroyed
     * hierarchy are not reused.
     */
    private val viewCache: MutableMap<Int, View?> = LinkedHashMap()

    private val statusCallback: (success: Boolean) -> Unit = { success ->
        showToast(if (success) "OK" else "FAIL")
        onStatusChanged()
    }

    private fun onStatusChanged(){

    }

    /**
     * postValue lets the drone callbacks deliver from any thread, while the observers added in
     * setupViews run on the main thread.
     */
    private val flowLiveData: MutableLiveData<IntQuad> = MutableLiveData()
    private val pumpLiveData: MutableLiveData<QuadRecord> = MutableLiveData()

    // Flow calibration reply (code 23) for the step in progress
    private val onFlowEvent: (Any) -> Unit = { data ->
        if (data is IntQuad) {
            // Example: with step 14, a reply with code 23 and command 14 passes, while command 15
            // is ignored. Removing message 1 cancels the pending resend.
            if (data.code == 23 && step == data.command) {
                flowLiveData.postValue(data)
                timeoutHandler.removeMessages(1)
            }
        }
    }

    // Reset reply (code 23) for the step in progress
    private val onPumpEvent: (Any) -> Unit = { data ->
        if (data is QuadRecord) {
            // Here `first` holds the code and `second` the command. Resets arm no timeout, so none
            // is cancelled.
            if (data.first == 23 && step == data.second) {
                pumpLiveData.postValue(data)
            }
        }
    }

    /**
     * Uses only message 1. It is removed on a reply, on failure and in onDestroyView.
     */
    val timeoutHandler: TimeoutHandler = TimeoutHandler()

    /**
     * Checked by onLoadResult, which shows its toast only when this is "pump".
     */
    private var pendingAction = ""

    /**
     * Sets the tuner to 0.1..1 in steps of 0.1, starting at 0.5. Tuner changes are written to
     * param 68, and paramData writes param 68 back into the tuner.
     */
    override fun setupViews() {
        (findView(ViewIds.flow_tuner) as NumberTuner2).setRange(0.1f, 1f, 0.1f, 1)
        (findView(ViewIds.flow_tuner) as NumberTuner2).setValue(0.5f)
        (findView(ViewIds.flow_tuner) as NumberTuner2).setValueChangeListener(TunerValueListener())
        observeLiveData(
            DroneModel.paramData,
        ) { event -> onPressureUpdate(event) }
        observeLiveData(
            DroneModel.pumpData,
        ) { values -> onPumpValues(values) }
        observeLiveData(
            DroneModel.flowStatusData,
        ) { info -> onFlowStatus(info) }
        observeLiveData(
            DroneModel.flowCalibData,
        ) { record -> onFlowResult(record) }

        (findView(ViewIds.pump_calib_button) as TextView).setOnClickListener(this)
        (findView(ViewIds.bump_calib_button) as TextView).setOnClickListener(this)
        (findView(ViewIds.flow_calib_button) as TextView).setOnClickListener(this)
        (findView(ViewIds.bump_tip_button) as TextView).setOnClickListener(this)
        (findView(ViewIds.reset_bump_button) as TextView).setOnClickListener(this)
        (findView(ViewIds.reset_flow_button) as TextView).setOnClickListener(this)
        (findView(ViewIds.reset_flow_button2) as TextView).setOnClickListener(this)

        // These two observers receive the replies that the drone callbacks filtered by step.
        observeLiveData(
            flowLiveData,
        ) { reply -> onFlowEventReceived(reply) }
        observeLiveData(
            pumpLiveData,
        ) { reply -> onPumpEventReceived(reply) }

        // calibType is still 0 here, so the pump layout shows until flow status arrives.
        updateButtons()

        stopAll()
    }

    /**
     * Types 6, 8 and 7 set the three split rows themselves and return. The other branches fall
     * through to hide them. Example: type 5 shows the flow layouts with the split rows hidden.
     */
    private fun updateButtons() {
        when (calibType) {
            0 -> {
                (findView(ViewIds.pump_layout) as LinearLayout).visibility = View.VISIBLE
                (findView(ViewIds.flow_layout) as LinearLayout).visibility = View.GONE
                (findView(ViewIds.flow_calib_layout) as LinearLayout).visibility = View.GONE
            }

            5 -> {
                (findView(ViewIds.pump_layout) as LinearLayout).visibility = View.GONE
                (findView(ViewIds.flow_layout) as LinearLayout).visibility = View.VISIBLE
                (findView(ViewIds.flow_calib_layout) as LinearLayout).visibility = View.VISIBLE
            }

            6, 8 -> {
                (findView(ViewIds.pump_layout) as LinearLayout).visibility = View.GONE
                (findView(ViewIds.flow_layout) as LinearLayout).visibility = View.VISIBLE
                (findView(ViewIds.flow_calib_layout) as LinearLayout).visibility = View.VISIBLE
                (findView(ViewIds.split_layout_a) as LinearLayout).visibility = View.VISIBLE
                (findView(ViewIds.split_layout_b) as LinearLayout).visibility = View.VISIBLE
                (findView(ViewIds.split_layout_c) as LinearLayout).visibility = View.VISIBLE
                return
            }

            7 -> {
                (findView(ViewIds.pump_layout) as LinearLayout).visibility = View.GONE
                (findView(ViewIds.flow_layout) as LinearLayout).visibility = View.VISIBLE
                (findView(ViewIds.flow_calib_layout) as LinearLayout).visibility = View.VISIBLE
                (findView(ViewIds.split_layout_a) as LinearLayout).visibility = View.GONE
                (findView(ViewIds.split_layout_b) as LinearLayout).visibility = View.GONE
                (findView(ViewIds.split_layout_c) as LinearLayout).visibility = View.GONE
                return
            }

            else -> {
                (findView(ViewIds.pump_layout) as LinearLayout).visibility = View.GONE
                (findView(ViewIds.flow_layout) as LinearLayout).visibility = View.GONE
                (findView(ViewIds.flow_calib_layout) as LinearLayout).visibility = View.GONE
            }
        }
        (findView(ViewIds.split_layout_a) as LinearLayout).visibility = View.GONE
        (findView(ViewIds.split_layout_b) as LinearLayout).visibility = View.GONE
        (findView(ViewIds.split_layout_c) as LinearLayout).visibility = View.GONE
    }

    /**
     * Both fields must parse as floats. An empty or non-numeric field throws
     * NumberFormatException, which shows a toast and sends nothing.
     */
    private fun startPumpCalibration() {
        try {
            val first = (findView(ViewIds.pump_first_edit) as EditText).text.toString().toFloat()
            val second = (findView(ViewIds.pump_second_edit) as EditText).text.toString().toFloat()
            // Set before the task runs so onLoadResult reports this result.
            pendingAction = "pump"
            runTask {
                DroneModel.getDrone()?.calibratePump(first, second)
            }
        } catch (e: java.lang.NumberFormatException) {
            e.printStackTrace()
            showToastResId(StringIds.invalid_number)
        }
    }

    /**
     * The start command is sent at once with the first field's value. The non-cancelable dialog's
     * negative listener sends the confirm command with the same value.
     */
    private fun startBumpCalibration() {
        try {
            val value = (findView(ViewIds.pump_first_edit) as EditText).text.toString().toFloat()
            DroneModel.getDrone()?.startBumpCalib(value)
            ConfirmDialog(
                requireContext(),
                getString(StringIds.bump_calib_tip),
                true
            ).setCancelable2(false).setNegativeListener {
                    DroneModel.getDrone()?.confirmBumpCalib(value)
                }.show()
        } catch (e: java.lang.NumberFormatException) {
            e.printStackTrace()
            showToastResId(StringIds.invalid_number)
        }
    }

    private fun showCalibDialog() {
        val type = calibType

        // Reduces to type 6 or 8, matching the types whose split rows updateButtons shows.
        // Example: 7 gives false and 8 gives true.
        val splitPool = type != 5 && (type == 6 || (type != 7 && type == 8))
        calibDialog = FlowCalibDialog.show(requireContext(), splitPool) { first, second ->
            Log.v("devuser", "f1:$first f2:$second")
            try {
                firstValue = first.toInt()
                // A null second value is sent as 0.
                secondValue = second?.toInt() ?: 0
                retryCount = 0
                // step and the callback must be set before the command goes out; otherwise
                // onFlowEvent would drop the reply.
                step = 14
                DroneModel.getDrone()
                    ?.registerCallback(onFlowEvent)
                startFlowAndTimeout()
                showCalibratingDialog()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                showToastResId(StringIds.calib_input_error)
                hideProgress()
            }
        }
    }

    private fun showCalibratingDialog() {
        (activity as BaseActivity).showProgressDialog(getString(StringIds.calibrating))
    }

    /**
     * Closes both the activity's progress dialog and the calibration dialog.
     */
    private fun hideProgress() {
        (activity as BaseActivity).dismissLoading()
        calibDialog?.closeDialog()
    }

    /**
     * Each call sends the command again and arms a new 2000 ms timeout. It runs at the start and
     * on each retry.
     */
    private fun startFlowAndTimeout(){
        DroneModel.getDrone()?.calibrateFlowMeter(firstValue, secondValue)
        timeoutHandler.sendEmptyMessageDelayed(1, 2000)
    }

    /**
     * Sends package 0 first. Confirming sends package 1, and declining runs stopAll.
     */
    private fun showBumpCalibTip() {
        DroneModel.getDrone()?.setPackage(0)
        ConfirmDialog(
            requireContext(),
            getString(StringIds.bump_calib_tip),
            false
        ).setCancelable2(false).setNegativeListener {
                stopAll()
            }.setPositiveListener {
                DroneModel.getDrone()?.setPackage(1)
            }.show()
    }

    /**
     * Sends three commands in a fixed order. It runs at the end of setupViews and when the bump
     * tip is declined.
     */
    private fun stopAll(){
        DroneModel.getDrone()?.requestPumpOffset()
        DroneModel.getDrone()?.stopProtocol()
        DroneModel.getDrone()?.startTelemetry()
    }

    /**
     * Reads param 68, the same index that TunerValueListener writes.
     */
    private fun onPressureUpdate(event: CalibrationEvent?) {
        event?.let {
            (findView(ViewIds.flow_tuner) as NumberTuner2).setValue(it.getFloat(68))
        }
    }

    /**
     * Fills the pump fields with one decimal each; startPumpCalibration later parses them.
     */
    private fun onPumpValues(values: PointF2?) {
        values?.let {
            (findView(ViewIds.pump_first_edit) as EditText).setText(DateUtils.formatFloat(it.x, 1))
            (findView(ViewIds.pump_second_edit) as EditText).setText(DateUtils.formatFloat(it.y, 1))
        }
    }

    /**
     * Each status sets calibType and refreshes the layouts. ratioW and rateA are shown multiplied
     * by 1000; for example, 0.5 displays as 500.0.
     */
    private fun onFlowStatus(info: MixedInfo?) {
        info?.let {
            calibType = it.typeCode
            updateButtons()
            (findView(ViewIds.ratio_w_text) as TextView).text = (it.ratioW * 1000f).toString()
            (findView(ViewIds.rate_a_text) as TextView).text = (it.rateA * 1000f).toString()
            (findView(ViewIds.ratio_x_text) as TextView).text = DateUtils.formatFloat(it.ratioX, 2)
            (findView(ViewIds.ratio_z_text) as TextView).text = DateUtils.formatFloat(it.ratioZ, 2)
            (findView(ViewIds.count_a_text) as TextView).text = it.countA.toString()
            (findView(ViewIds.flag_bits_text) as TextView).text = it.flagBits.toString()
        }
    }

    private fun onFlowResult(record: ByteFloatRecord?) {
        record?.let {
            /**
             * Hands the record to SortieState before the fields are shown.
             */
            SortieState.setSortieData(it)
            (findView(ViewIds.value_b_text) as TextView).text = it.valueB.toString()
            (findView(ViewIds.value_a_text) as TextView).text = it.valueA.toString()
            (findView(ViewIds.valid_layout) as LinearLayout).visibility =
                if (it.valid) View.VISIBLE else View.GONE
            (findView(ViewIds.valid_extra_layout) as LinearLayout).visibility =
                if (!it.valid) View.GONE else View.VISIBLE
        }
    }

    /**
     * Returns null when the fragment has no view. A missing id is not cached, so it is looked up
     * again each time.
     */
    fun findView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            val contentView = getView() ?: return null
            view = contentView.findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    override fun onLoadResult(success: Boolean, option: String?) {
        if (pendingAction == "pump") {
            showToast(if (success) "OK" else "FAIL")
        }
    }

    /**
     * Unregisters both callbacks and cancels the timeout so no resend runs after the view is gone.
     * The cache is then cleared through releaseResources.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        DroneModel.getDrone()
            ?.unregisterCallback(onFlowEvent)
        DroneModel.getDrone()
            ?.unregisterCallback(onPumpEvent)
        timeoutHandler.removeMessages(1)
        cancelTask()
        releaseResources()
    }

    override fun releaseResources() {
        viewCache.clear()
    }

    /**
     * Unregisters after the first matching reply. Types 6 and 8 show two results (right and
     * bottom), and types 5 and 7 show only right. Any other type shows no message.
     */
    private fun onFlowEventReceived(reply: IntQuad) {
        DroneModel.getDrone()?.unregisterCallback(onFlowEvent)
        val type = calibType
        if (step == 14) {
            if (type != 6 && type != 8) {
                if (type == 5 || type == 7) {
                    if (reply.command == 14) {
                        hideProgress()
                        showErrorToast("${getString(StringIds.flow_calib_result)} ${reply.right}")
                    }
                }
            } else if (reply.command == 14) {
                hideProgress()
                showErrorToast("${getString(StringIds.flow_calib_result)} ${reply.right}\n${getString(StringIds.flow_calib_result_second)} ${reply.bottom}")
            }
        }
    }

    /**
     * Unregisters after the first matching reply. The result is OK only when third is 255 and
     * fourth is 0; for example, 255 with 1 gives FAIL.
     */
    private fun onPumpEventReceived(reply: QuadRecord) {
        DroneModel.getDrone()
            ?.unregisterCallback(onPumpEvent)
        when (step) {
            11 -> {
                showToast(if (reply.third == 255 && reply.fourth == 0) "OK" else "FAIL")
            }

            15 -> {
                showToast(if (reply.third == 255 && reply.fourth == 0) "OK" else "FAIL")
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            ViewIds.pump_calib_button -> {
                startPumpCalibration()
            }

            ViewIds.bump_calib_button -> {
                startBumpCalibration()
            }

            ViewIds.flow_calib_button -> {
                showCalibDialog()
            }

            ViewIds.bump_tip_button -> {
                showBumpCalibTip()
            }

            ViewIds.reset_bump_button -> {
                // The reset runs from the confirm dialog's negative listener. It registers the
                // callback and sets step 11 before sending 0xFF, so the reply passes the filter.
                ConfirmDialog(requireContext(), getString(StringIds.bump_reset_bump_confirm)).setNegativeListener {
                    DroneModel.getDrone()
                        ?.registerCallback(onPumpEvent)
                    step = 11
                    DroneModel.getDrone()?.setPackage(0xFF)
                }.show()
            }

            ViewIds.reset_flow_button -> {
                // Same sequence as the bump reset, but with step 15 and resetFlight;
                // reset_flow_button2 repeats it exactly.
                ConfirmDialog(requireContext(), getString(StringIds.bump_reset_flow_confirm)).setNegativeListener {
                    DroneModel.getDrone()
                        ?.registerCallback(onPumpEvent)
                    step = 15
                    DroneModel.getDrone()?.resetFlight()
                }.show()
            }

            ViewIds.reset_flow_button2 -> {
                ConfirmDialog(requireContext(), getString(StringIds.bump_reset_flow_confirm)).setNegativeListener {
                    DroneModel.getDrone()
                        ?.registerCallback(onPumpEvent)
                    step = 15
                    DroneModel.getDrone()?.resetFlight()
                }.show()
            }
        }
    }

    companion object {
    }

    // Re-sends the flow command every 2 s until a reply arrives; fails after six attempts
    inner class TimeoutHandler : Handler() {
        /**
         * Runs only when no reply removed message 1 within 2 s. retryCount is shared with
         * showCalibDialog, which resets it for each new calibration.
         */
        override fun handleMessage(msg: Message) {
            // Counts every timeout. The resend below is skipped once the limit is passed, so the
            // seventh timeout (about 14 s after the first send) only reports failure.
            retryCount++
            if (msg.what == 1 && retryCount <= 6) {
                startFlowAndTimeout()
            }
            // The failure path unregisters the flow callback, clears any queued timeout and closes
            // the dialogs.
            if (retryCount > 6) {
                DroneModel.getDrone()
                    ?.unregisterCallback(onFlowEvent)
                timeoutHandler.removeMessages(1)
                hideProgress()
                showToast("FAIL")
            }
        }
    }

    /**
     * Nested rather than inner, so it holds no fragment reference. Every tuner change is sent as
     * param 68.
     */
    class TunerValueListener: SeekBarSlider.ValueListener {
        override fun onValueChanged(f: Float) {
            DroneModel.getDrone()?.setParam(68, f)
        }

    }

}
