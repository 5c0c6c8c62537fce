/*
 * Renders one drone's live telemetry into a fixed set of status views, and also keeps a little
 * state of its own between calls. Each bindData call refreshes speed, height, distance, spray,
 * GPS, flight time, drug load, the warning banner and the flight-mode label. Battery and the
 * weight-mode flag refresh at most every two seconds. setWeight and setWeightDetail feed the
 * weight shown by bindData, while setArea and setSignal write their views directly.
 */
package app.log

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView
import app.config2.AppConfig
import app.format.DateUtils
import app.ids.StringIds
import app.protocol.FloatIntRecord
import app.protocol.Header
import app.protocol.IntRecordA
import app.protocol.LogRecord
import app.protocol.ShortPairs
import app.protocol.StringIntRecord
import app.protocol.ExtendedStatus
import app.protocol.VoiceWarnings
import com.ixdenix.api.widget.BatteryView
import com.ixdenix.api.widget.SignalView
import app.viewmodel2.DroneModel

class StatusPanel(
    private val ivBat: BatteryView,
    private val tvBat: TextView,
    private val tvHeight: TextView,
    private val tvSpeed: TextView,
    private val tvDist: TextView,
    private val tvSpray: TextView,
    private val tvTime: TextView,
    private val tvGps: TextView,
    private val tvArea: TextView,
    private val tvDrug: TextView,
    private val ivSignal: SignalView,
    private val tvSignal: TextView,
    private val errorContainer: View?,
    private val errorText: TextView?,
    private val simText: TextView?,
    private val localDataHint: TextView?
) {

    private var currentSelection = -1
    /**
     * When true, bindData shows weightKg instead of drug volume; setWeight sets it, but the next
     * throttled refresh in bindData replaces it with SortieState.isPumpStage().
     */
    private var hasWeight = false
    private var weightKg = 0f
    /**
     * Starts at 0, so the first bindData call always passes the two-second throttle.
     */
    private var lastUpdateTime = 0L

    private val context: Context = tvBat.context
    private val unitFormatter = AppConfig(context)

    /**
     * Splits seconds into minutes and zero-padded seconds, e.g. 125 gives "2:05"; minutes are not
     * wrapped into hours.
     */
    private fun formatDuration(totalSeconds: Int): String {
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return String.format("%d:%02d", minutes, seconds)
    }

    /**
     * Each area is formatted with two decimals in the configured unit and joined by "/"; an empty
     * list clears the view to "".
     */
    private fun formatAreaList(values: List<Float>): String {
        if (values.isEmpty()) return ""
        val list = mutableListOf<String>()
        val areaUnit = unitFormatter.area
        for (value in values) {
            list.add(formatAreaValue(areaUnit, value, 2))
        }
        return list.joinToString("/")
    }

    fun bindData(
        data: ExtendedStatus,
        dict: ShortPairs?,
        warns: StringIntRecord?,
        dict3: FloatIntRecord?,
        errors: IntRecordA?,
        gps: Header?
    ) {
        val now = System.currentTimeMillis()
        // Only battery and hasWeight are throttled; everything below updates on every call.
        if (now - lastUpdateTime > 2000) {
            hasWeight = SortieState.isPumpStage()
            lastUpdateTime = now
            val batteryType = data.batteryType
            // Type 2 shows voltage with the reported percent, type 1 shows the reported percent,
            // type 0 shows voltage and derives the percent from it (TB48 curve when batteryModel
            // is 2); any other type leaves the battery views unchanged.
            if (batteryType == 2) {
                tvBat.text = context.getString(StringIds.battery_voltage, DateUtils.formatFloat(data.voltage, 1))
                ivBat.setBattery(data.batteryPercent)
            } else if (batteryType == 1) {
                tvBat.text = data.batteryPercent.toString() + "%"
                ivBat.setBattery(data.batteryPercent)
            } else if (batteryType == 0) {
                val isTb48 = data.batteryModel == 2
                val batteryPercent = VoiceWarnings.toPercent(data.voltage, isTb48)
                tvBat.text = context.getString(StringIds.battery_voltage, DateUtils.formatFloat(data.voltage, 1))
                ivBat.setBattery(batteryPercent)
            }
        }

        tvSpeed.text = context.getString(StringIds.speed_value, DateUtils.formatFloat(data.speed, 1))
        tvHeight.text = context.getString(StringIds.height_value, DateUtils.formatFloat(data.height, 1), DateUtils.formatFloat(data.altitude, 1))
        tvDist.text = context.getString(StringIds.distance_value, data.distance.toString())
        tvSpray.text = context.getString(StringIds.spray_value, DateUtils.formatFloat(data.spray, 1))

        // The satellite count gets a prefix by gpsType, e.g. type 7 with 12 satellites shows
        // "RH12" in green, type 5 or 6 shows "H12", type 4 "R12", and others show just "12" in
        // blue.
        var gpsText = data.satelliteCount.toString()
        when (data.gpsType.toInt()) {
            4 -> gpsText = 'R' + gpsText
            5 -> gpsText = 'H' + gpsText
            6 -> gpsText = 'H' + gpsText
            7 -> gpsText = "RH" + gpsText
        }
        tvGps.text = gpsText
        tvGps.setTextColor(Color.parseColor(if (data.gpsType.toInt() == 7) "#008B00" else "#0f619b"))

        tvTime.text = formatDuration(data.flightTime)

        // In weight mode the text is weightKg with two decimals plus "kg"; otherwise volume in
        // litres plus the ratio from the shared drug record, falling back to drugPercent when that
        // record is null.
        val drugWeight = if (hasWeight) {
            "${DateUtils.formatFloat(weightKg, 2)}kg"
        } else {
            val drugData = DroneModel.floatIntRecordLiveData.value
            val ratio = if (drugData != null) DateUtils.formatFloat(drugData.ratio, 2) else "${data.drugPercent}%"
            context.getString(StringIds.drug_value, "${DateUtils.formatFloat(data.drugVolume, 1)}L", ratio)
        }
        tvDrug.text = drugWeight

        val voiceText = VoiceWarnings.buildVoiceMessage(context, data, dict, warns, dict3, errors, gps)
        var finalVoiceText = voiceText
        // For state 33 the hint and suffix depend on login; for any other state localDataHint
        // keeps whatever visibility it had.
        if (data.state == 33) {
            if (!DroneModel.isLoggedIn) {
                localDataHint?.visibility = View.VISIBLE
                finalVoiceText = "$finalVoiceText，本地数据未上传"
            } else {
                localDataHint?.visibility = View.GONE
            }
        }

        // A blank message, including whitespace only, hides the whole error container.
        if (!finalVoiceText.isBlank()) {
            errorContainer?.visibility = View.VISIBLE
            errorText?.text = finalVoiceText
        } else {
            errorContainer?.visibility = View.GONE
        }

        val currentDrone = DroneModel.activeDroneSession
        // Without an active session simMode counts as 0, so no SIM suffix and a white background.
        val simMode = currentDrone?.simMode ?: 0

        val modeText = VoiceWarnings.voiceFlightModeName(context, data.flightMode)
        if (!modeText.isBlank()) {
            simText?.visibility = View.VISIBLE
            simText?.text = if (simMode != 0) "$modeText (SIM)" else modeText
        } else {
            simText?.visibility = View.GONE
        }
        // The background follows simMode even when the mode label is hidden.
        simText?.setBackgroundColor(if (simMode != 0) Color.rgb(200, 255, 200) else Color.WHITE)
    }

    /**
     * Weight arrives in grams and is stored in kilograms, e.g. 2500 becomes 2.5 kg.
     */
    fun setWeight(data: LogRecord) {
        hasWeight = true
        weightKg = data.weight / 1000.0f
    }

    fun setArea(area: List<Float>) {
        tvArea.text = formatAreaList(area)
    }

    fun setSignal(level: Int) {
        ivSignal.setSignal(level)
        tvSignal.text = level.toString()
    }

    /**
     * Replaces weightKg without touching hasWeight, so it shows only while weight mode is already
     * on.
     */
    fun setWeightDetail(data: FloatIntRecord) {
        weightKg = data.ratio
    }

    /**
     * Only stored here; bindData does not read currentSelection.
     */
    fun setDroneType(value: Int) {
        currentSelection = value
    }
}
