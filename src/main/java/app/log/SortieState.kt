/*
 * Holds process-wide sortie and drone state in a singleton. init must run first, because config
 * and app are lateinit and the mode checks and label builders read them. updateFromData loads the
 * drone type, percentages and rate from a CalibrationEvent. The three parameter setters do not
 * store anything here; they write params 28, 43 and 34 to the active drone session. The stage
 * checks combine droneType with connection state. computePumpAdjustment turns a rate and speed
 * into clamped percentage and speed ranges, using the stored status and pump factor.
 */
package app.log

import android.app.Application
import app.config2.ParamStore
import app.format.DateUtils
import app.ids.StringIds
import app.protocol.ByteFloatRecord
import app.protocol.CalibrationEvent
import app.protocol.ShortQuad
import app.protocol.VoiceWarnings
import com.ixdenix.ags.model.Sortie
import app.viewmodel2.DroneModel

object SortieState {
    /**
     * Stays -1 until updateFromData runs, so every numeric droneType comparison in the stage
     * checks is false before then.
     */
    private var droneType: Int = -1
    private var stageMode: Int = -1
    /**
     * Set by setSortieData. While it is null, computePumpAdjustment returns without a result.
     */
    private var sortieStatus: ByteFloatRecord? = null
    /**
     * Assigned only in updateFromData; setSecondaryPercent leaves this field unchanged.
     */
    var secondaryPercent: Float = 0f
        private set
    var finalPercent: Float = 0f
        private set
    var ratePerArea: Float = 0f
        private set
    /**
     * Filled by setSprayWidth and used as the factor in computePumpAdjustment, where a value of 0
     * aborts the calculation.
     */
    private var pumpFactor: Float = 0f
    private var elapsedSeconds: Float = 0f
    /**
     * A value of 0 disables computePumpAdjustment, and any other value enables it.
     */
    private var enabledFlag: Int = 0
    // The route's spray rate and fixed-flow value, as the work screen last sent them.
    private var quantity: Float = 0f
    private var fixValue: Float = 0f
    private lateinit var config: ParamStore
    private lateinit var app: Application

    // === Init ===

    fun init(application: Application) {
        // Must run before any member that reads config or app, otherwise the lateinit access
        // throws. Calling init again replaces both with ones built from the new application.
        app = application
        config = ParamStore(application)
    }

    // === Setters ===

    fun setSortieData(data: ByteFloatRecord) { sortieStatus = data }
    fun setEnabledFlag(value: Int) { enabledFlag = value }
    fun setSprayWidth(value: Float) { pumpFactor = value }
    fun setQuantity(value: Float) { quantity = value }
    fun setFixValue(value: Float) { fixValue = value }
    fun setElapsedSeconds(value: Float) { elapsedSeconds = value / 1000f }
    /**
     * Divides by 1000 before sending param 34, and updateFromData multiplies it back: 6000 becomes
     * 6.0 and returns as 6000. The ratePerArea field changes only on the next updateFromData.
     */
    fun setRatePerArea(value: Float) {
        DroneModel.activeDroneSession?.setFloatParam(34, value / 1000f)
    }
    /**
     * Converts a percentage to a fraction for param 28, so 50 is sent as 0.5.
     */
    fun setSecondaryPercent(value: Float) {
        DroneModel.activeDroneSession?.setFloatParam(28, value / 100f)
    }
    fun setFinalPercent(value: Float) {
        DroneModel.activeDroneSession?.setFloatParam(43, value / 100f)
    }

    // === Getters ===

    fun getDroneType(): Int = droneType
    fun getQuantity(): Float = quantity
    fun getFixValue(): Float = fixValue
    /**
     * Renamed on the JVM because the property's getter already takes the name getSecondaryPercent.
     */
    @JvmName("getSecondaryPercentValue")
    fun getSecondaryPercent(): Float = secondaryPercent
    @JvmName("getFinalPercentValue")
    fun getFinalPercent(): Float = finalPercent
    @JvmName("getRatePerAreaValue")
    fun getRatePerArea(): Float = ratePerArea
    fun isConfigOn(): Boolean = config.mode == 1
    // The settings pages read these three as properties.
    @get:JvmName("isConfigOnValue")
    val isConfigOn: Boolean get() = isConfigOn()
    @get:JvmName("isAutoModeValue")
    val isAutoMode: Boolean get() = isAutoMode()
    @get:JvmName("isSeedEnabledValue")
    val isSeedEnabled: Boolean get() = isSeedEnabled()

    // === Derived ===

    fun showSeedParam(): Boolean = (VoiceWarnings.isWarningOne(droneType) && DroneModel.isConnected) || VoiceWarnings.isAlertCode(droneType)

    /**
     * Types 6, 9, 10, 15, 18 and 19 count as combat whatever the connection state.
     */
    fun isCombatStage(): Boolean {
        return droneType == 6 || droneType == 9 || droneType == 10 || droneType == 18 || droneType == 19 || droneType == 15
    }

    /**
     * Types 4 and 5 always count as break. Types 15 and 18 count only while disconnected, and
     * isPumpStage claims them while connected.
     */
    fun isBreakStage(): Boolean {
        return droneType == 5 || droneType == 4 || (droneType == 18 && !DroneModel.isConnected) || (droneType == 15 && !DroneModel.isConnected)
    }

    fun isPumpStage(): Boolean =
        droneType == 6 || droneType == 9 || droneType == 10 || droneType == 19 || (droneType == 18 && DroneModel.isConnected) || (droneType == 15 && DroneModel.isConnected)

    /**
     * Requires a connection and covers types 6, 9, 10 and 15; types 18 and 19 are left out here.
     */
    fun isPumpingStage(): Boolean =
        (droneType == 6 || droneType == 9 || droneType == 10 || droneType == 15) && DroneModel.isConnected

    /**
     * No connection check is made.
     */
    fun isSpecialStage(): Boolean =
        droneType == 15 || droneType == 4 || droneType == 5 || droneType == 6 || droneType == 9

    /**
     * Config mode 2 counts as auto when the type is in basic mode or the seed parameters are
     * hidden. For example, mode 2 with seed parameters shown and no basic mode gives false.
     */
    fun isAutoMode(): Boolean {
        if (VoiceWarnings.isBasicMode(droneType) && config.mode == 2) return true
        if (!showSeedParam() && config.mode == 2) return true
        return false
    }

    // both sides are evaluated, as the config mode is always read
    fun isSeedEnabled(): Boolean = showSeedParam() and isParamModeEnabled(config.mode)

    fun isVariableRate(): Boolean = isParamModeEnabled(config.mode)

    // Mode 2 sets the rate per area; mode 1 a fixed opening.
    private fun isParamModeEnabled(mode: Int): Boolean = mode == 2

    // === UI helpers ===

    fun buildPumpLabel(pumpValue: Int): String {
        // The seed pump name is used whenever the seed parameters are shown.
        val pumpName = if (showSeedParam()) app.getString(StringIds.seedPump) else app.getString(StringIds.pump)
        var label = app.getString(StringIds.pumpValueFormat, pumpName, pumpValue)
        val liveData = DroneModel.liveDataM.value
        // Only type 15, while connected and with live data, gets counts C and D appended, with D
        // on a new line.
        if (liveData != null && droneType == 15 && DroneModel.isConnected) {
            label += " ${app.getString(StringIds.countCLabel)}:${liveData.countC} \n${app.getString(StringIds.countDLabel)}:${liveData.countD}"
        }
        return label
    }

    // The status's flow, in litres a minute.
    fun formatFlow(flow: Float): String = app.getString(StringIds.work_flow_value, DateUtils.formatFloat(flow, 1))

    fun appendStageSuffix(data: String): String {
        // Type 15 appends "/" followed by suffix A when connected or suffix B when not. Other
        // types return the data unchanged.
        if (droneType == 15) {
            val suffix = if (DroneModel.isConnected) {
                StringIds.slashSuffixA
            } else {
                StringIds.slashSuffixB
            }
            return data + "/" + app.getString(suffix)
        }
        return data
    }

    fun buildSortieStatus(sortie: Sortie): Pair<String, String> {
        // Type 13 reports the session's pending position count, or 0 when there is no session.
        // Every other type reports the connection label and sortie.drug to one decimal place.
        if (droneType == 13) {
            val pendingPosCount = DroneModel.activeDroneSession?.pendingPosCount ?: 0
            return Pair(app.getString(StringIds.pendingLabel), pendingPosCount.toString())
        }
        val connectionLabel = if (DroneModel.isConnected) {
            StringIds.sortieConnected
        } else {
            StringIds.sortieDisconnected
        }
        return Pair(app.getString(connectionLabel), DateUtils.formatFloat(sortie.drug, 1))
    }

    // The drone's locating warning (id 24): codes 2, 3 and 4 are spoken as the map screen shows them.
    fun handleAlert(alert: ShortQuad?) {
        // A null alert, or a first value other than 2, 3 or 4, returns without posting a voice
        // message.
        val text = when (alert?.first?.toInt()) {
            2 -> StringIds.warn_gps_locate
            3 -> StringIds.warn_rtk_not_lock
            4 -> StringIds.warn_dual_not_lock
            else -> return
        }
        EventBus.postVoice(app.getString(text))
    }

    // === Pump adjustment ===

    fun updateFromData(data: CalibrationEvent) {
        // The indices 28, 43 and 34 match those the three setters write to.
        droneType = data.getInt(42)
        secondaryPercent = data.getFloat(28)
        finalPercent = data.getFloat(43)
        // Converts seconds back to milliseconds to match setRatePerArea input.
        ratePerArea = data.getFloat(34) * 1000f
        stageMode = data.getInt(87)
    }

    fun computePumpAdjustment(rate: Float, speed: Float, minRate: Double, maxRate: Double, complete: (Float, Float, Float, Float) -> Unit) {
        // Returns without calling complete when disabled, without status, invalid, not connected,
        // or when any divisor input is zero.
        if (enabledFlag == 0) return
        val status = sortieStatus ?: return
        if (!status.valid || !DroneModel.isLinkConnected) return

        val factor = pumpFactor
        val secs = rate / 1000f
        // flowA is read from valueB and flowB from valueA. They become the low and high ends of
        // both ranges below.
        val flowA = status.valueB
        val flowB = status.valueA

        if (flowA == 0f || flowB == 0f || factor == 0f || secs == 0f) return

        var adjustedPercent = speed
        // Example: flowA 2, factor 1, rate 6000 gives secs 6, so 6 / 666.6 * 60 ≈ 0.54 and
        // lowPercent ≈ 3.70.
        var lowPercent = (flowA / (factor * (secs / 666.6) * 60)).toDouble()
        var highPercent = (flowB / (factor * (secs / 666.6) * 60)).toDouble()

        // Both percentages are clamped to 0.3 to 10, and high is raised to low if it falls below
        // it. The example's 3.70 stays unchanged.
        if (lowPercent < 0.3) lowPercent = 0.3
        if (lowPercent > 10.0) lowPercent = 10.0
        if (highPercent < 0.3) highPercent = 0.3
        if (highPercent > 10.0) highPercent = 10.0
        if (highPercent < lowPercent) highPercent = lowPercent

        // Pulls the requested speed into the low-to-high percentage range.
        if (adjustedPercent < lowPercent || adjustedPercent > highPercent) {
            if (adjustedPercent < lowPercent) adjustedPercent = lowPercent.toFloat()
            if (adjustedPercent > highPercent) adjustedPercent = highPercent.toFloat()
        }

        // Inverts the percentage formula: speed equals flow times 666.6, divided by percent times
        // factor times 60. With flowA 2, factor 1 and percent 3.70, this gives 1333.2 / 222 ≈ 6.0.
        val denominator = (adjustedPercent * factor * 60).toDouble()
        var speedLow = (flowA * 666.6 / denominator)
        var speedHigh = (flowB * 666.6 / denominator)

        // Clamps both speeds to the range minRate to maxRate, then raises the high speed to the
        // low one if needed.
        if (speedLow < minRate) speedLow = minRate
        if (speedLow > maxRate) speedLow = maxRate
        if (speedHigh < minRate) speedHigh = minRate
        if (speedHigh > maxRate) speedHigh = maxRate
        if (speedHigh < speedLow) speedHigh = speedLow

        // Multiplies the speeds by 1000 to return them to the unit of rate, which was divided by
        // 1000 above. The example gives 6000.
        complete(lowPercent.toFloat(), highPercent.toFloat(), (speedLow * 1000).toFloat(), (speedHigh * 1000).toFloat())
    }
}
