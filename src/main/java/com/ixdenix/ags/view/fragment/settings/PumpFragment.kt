/*
 * Runs a pump settings screen with two offset fields, a flow tuner and buttons that send the
 * offsets, start a calibration or reset it. setupViews wires the buttons, makes each tuner change
 * send float parameter 68, and observes pump offset and calibration data so that replies refill
 * the fields and the tuner. It then requests the pump offset and starts telemetry. Every command
 * goes through the active drone session and is skipped when there is none. Field text is parsed as
 * a float, and a parse failure shows an invalid-input toast and sends nothing.
 */
package com.ixdenix.ags.view.fragment.settings

import android.view.View
import android.widget.EditText
import android.widget.TextView
import callbacks.BaseFragment
import com.ixdenix.ags.view.dialog.MessageDialog
import com.ixdenix.ags.view.widget.NumberTuner2
import app.format.DateUtils
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.protocol.CalibrationEvent
import app.protocol.PointF2
import rtsp.SeekBarSlider
import app.viewmodel2.DroneModel

class PumpFragment : BaseFragment(LayoutIds.fragment_pump), View.OnClickListener {
    override fun setupViews() {
        requireView().findViewById<TextView>(ViewIds.btn_set_offset).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.btn_calibrate).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.btn_reset_calibration).setOnClickListener(this)

        requireView().findViewById<NumberTuner2>(ViewIds.tuner_flow).setRange(0.1f, 1.0f, 0.1f, 1)
        requireView().findViewById<NumberTuner2>(ViewIds.tuner_flow).setValue(0.5f)
        requireView().findViewById<NumberTuner2>(ViewIds.tuner_flow).setValueChangeListener(object :
            SeekBarSlider.ValueListener {
            override fun onValueChanged(value: Float) {
                val drone = DroneModel.getActiveDroneSession()
                // Key 68 is also the one applyTunerValue reads back, so the tuner writes and
                // displays the same value.
                drone?.setFloatParam(68, value)
            }
        })

        observeLiveData(
            DroneModel.getPumpOffsetLiveData(),
            this::applyPumpState
        )
        observeLiveData(
            DroneModel.getCalibrationLiveData(),
            this::applyTunerValue
        )
        // The observers are registered before these requests so that the replies reach
        // applyPumpState and applyTunerValue.
        val startDrone = DroneModel.getActiveDroneSession()
        if (startDrone != null) startDrone.requestPumpOffset()
        val startTelemetry = DroneModel.getActiveDroneSession()
        if (startTelemetry != null) startTelemetry.startTelemetry()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onClick(v: View?) {
        // A null view or an unmatched id falls through every branch and does nothing; otherwise
        // the three button ids go to their own handlers.
        val id = if (v != null) v.getId() else null
        if (id == null || id != ViewIds.btn_set_offset) {
            if (id == null || id != ViewIds.btn_calibrate) {
                if (id != null && id == ViewIds.btn_reset_calibration) resetCalibration()
            } else {
                startCalibration()
            }
        } else {
            applyPressureValues()
        }
    }

    private fun applyPumpState(point: PointF2?) {
        if (point == null) return
        val edExceedPressure =
            requireView().findViewById<EditText>(ViewIds.ed_exceed_pressure)
        val edFlowSensor =
            requireView().findViewById<EditText>(ViewIds.ed_flow_sensor)

        // x fills the exceed-pressure field and y the flow-sensor field, the same order
        // applyPressureValues passes them to setOffset.
        edExceedPressure.setText(DateUtils.formatFloat(point.x, 3))
        edFlowSensor.setText(DateUtils.formatFloat(point.y, 3))
    }

    private fun applyPressureValues() {
        try {
            val edExceedPressure =
                requireView().findViewById<EditText>(ViewIds.ed_exceed_pressure)
            val edFlowSensor =
                requireView().findViewById<EditText>(ViewIds.ed_flow_sensor)

            // toFloat throws NumberFormatException on text such as "" or "1,5"; if either field
            // fails, setOffset is never called.
            val exceed = edExceedPressure.getText().toString().toFloat()
            val flowSensor = edFlowSensor.getText().toString().toFloat()
            val drone = DroneModel.getActiveDroneSession()
            drone?.setOffset(exceed, flowSensor)
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            showToastResId(StringIds.invalid_input)
        }
    }

    private fun applyTunerValue(event: CalibrationEvent?) {
        if (event == null) return
        // Each calibration event overwrites whatever the user last set on the tuner.
        val value = event.getFloat(68)
        val tunerFlow = requireView().findViewById<NumberTuner2>(ViewIds.tuner_flow)
        tunerFlow.setValue(value)
    }

    /**
     * 启动标定
     */
    private fun startCalibration() {
        try {
            // The calibration input comes from the exceed-pressure field and is parsed before the
            // dialog opens.
            val offsetStr = (requireView().findViewById<EditText>(ViewIds.ed_exceed_pressure))
                .getText().toString()
            val offset = offsetStr.toFloat()

            val drone = DroneModel.getActiveDroneSession()
            // The value is sent through setThrottle at once, and sent again through setSpeedLimit
            // only when the dialog's negative button is pressed.
            drone?.setThrottle(offset)

            MessageDialog(
                requireContext(),
                getString(StringIds.bump_calib_tip), true
            )
                .setCancelable2(false).setNegativeListener {
                    val drone = DroneModel.getActiveDroneSession()
                    drone?.setSpeedLimit(offset)
                }
                .show()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            showToastResId(StringIds.invalid_input)
        }
    }

    /**
     * 重置标定
     */
    private fun resetCalibration() {
        val drone = DroneModel.getActiveDroneSession()
        // setPackage(0) is sent before the dialog appears, and the dialog's negative button does
        // nothing more, so the dialog only informs the user.
        drone?.setPackage(0)

        MessageDialog(
            requireContext(),
            getString(StringIds.bump_calib_tip), true
        )
            .setCancelable2(false).setNegativeListener {}.show()
    }
}
