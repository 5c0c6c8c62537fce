/*
 * Shows six numeric settings in a parameter list and reports them through a callback when
 * confirmed. createParams builds the rows and caches the region id and labels. updateParams asks
 * SortieState for the speed and flow ranges that fit the current values, then clamps and retitles
 * the speed row and either the flow row or the hole-rate row. Edits to rows 2 and 4 re-run that
 * adjustment, and onConfirm copies every row into the fields before invoking the listener.
 */
package com.ixdenix.ags.view.dialog

import android.content.Context
import android.os.Bundle
import com.ixdenix.ags.model.Block
import app.ui.param.ParamAdapter
import app.config2.AppConfig
import app.format.toString
import app.ids.StringIds
import app.log.SortieState
import app.log.getAreaFormatter
import app.log.getRateFormatter
import app.log.isAcreUnit
import app.log.isHectareUnit
import app.log.seedAreaText
import app.log.sprayAreaText
import app.protocol.VoiceWarnings
import app.viewmodel2.DroneModel
import kotlin.math.roundToInt

class AgricultureParamDialog constructor(ctx: Context, private val blockType: Int, private val cropType: Int, private var heightValue : Float, private var speedValue: Float, private var flowRate: Float, private var sprayValue: Float, private var holeRate: Float, private var holeSize: Float, private val cropCode: Int, private val alternateMode: Boolean) : BaseParamDialog(ctx) {
    /**
     * lateinit: setListener must be called before onConfirm runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var listener: (height: Float, speed: Float, flow: Float, spray: Float, hole: Float, size: Float) -> Unit
    private var flowLabel: String = ""
    private var holeLabel: String = ""
    /**
     * Stays -1 until createParams reads the configured area. updateParams passes it to the
     * formatters for its range titles and also uses flowLabel and holeLabel, so those titles
     * depend on createParams having run first.
     */
    private var regionId: Int = -1

    private fun updateParams() {
        // alternateMode switches the calculation to the hole rate and row 4, with a ceiling of
        // 80.0. Otherwise it uses the flow rate and row 2, with a ceiling of 40.0.
        val currentFlow = if (alternateMode) holeRate else flowRate
        val maxFlow = if (alternateMode) 80.0 else 40.0
        // The callback's own maxFlow parameter shadows the local ceiling, so inside the lambda
        // maxFlow is the upper flow bound that the callback returned.
        SortieState.computePumpAdjustment(currentFlow, speedValue, 0.2, maxFlow) { minSpeed, maxSpeed, minFlow, maxFlow ->
            val minSpeedValue = (minSpeed * 10).roundToInt() / 10.0f
            val maxSpeedValue = (10 * maxSpeed).roundToInt() / 10.0f
            var speedValue = this.speedValue
            // A speed outside the range is pulled to the nearer bound, using the unrounded limits.
            // With a range of 1.0..5.0, 7.0 becomes 5.0 and 0.5 becomes 1.0; 3.0 is kept.
            speedValue = if (speedValue in minSpeed..maxSpeed) {
                speedValue
            } else {
                (if (speedValue < minSpeed) minSpeed else speedValue).coerceAtMost(maxSpeed)
            }
            this.speedValue = speedValue
            params[1].value = speedValue
            (params[1] as ParamAdapter.NumberParameter).let {
                it.max = maxSpeedValue
                it.min = minSpeedValue
            }
            params[1].title = context.getString(StringIds.param_agriculture_speed_range, minSpeedValue.toString(1), maxSpeedValue.toString(1))

            // The adjusted flow goes only into the row value. flowRate and holeRate keep their old
            // numbers until onParamChanged2 or onConfirm reads the row.
            var adjustedFlowRate = if (alternateMode) {
                // The hole-rate range uses the rate formatter and the flow range below uses the
                // area formatter, both for the stored region.
                params[4].title = "$holeLabel (${getRateFormatter(regionId).invoke(minFlow)}~${getRateFormatter(regionId).invoke(maxFlow)})"
                if (currentFlow in minFlow..maxFlow) {
                    currentFlow
                } else {
                    (if (currentFlow < minFlow) minFlow else currentFlow).coerceAtMost(maxFlow)
                }
            } else {
                params[2].title = "$flowLabel (${getAreaFormatter(regionId).invoke(minFlow)}~${getAreaFormatter(regionId).invoke(maxFlow)})"
                if (currentFlow in minFlow..maxFlow) {
                    currentFlow
                } else {
                    (if (currentFlow < minFlow) minFlow else currentFlow).coerceAtMost(maxFlow)
                }
            }
            if (alternateMode) {
                params[4].value = adjustedFlowRate
            } else {
                params[2].value = adjustedFlowRate
            }
        }
        // Refreshes the list so the new limits, titles and values are shown.
        notifyAdapter()
    }

    /**
     * Rows 0, 3 and 5 are ignored here and are read only on confirm. A speed change is stored
     * without re-running updateParams.
     */
    override fun onParamChanged2(param: ParamAdapter.Parameter) {
        when(param.id) {
            1 -> {
                speedValue = param.value
            }
            // A flow change is held to 200..40000, the same limits as row 2, before the ranges are
            // recomputed from the new value.
            2 -> {
                flowRate = param.value
                if (flowRate < 200) flowRate = 200f
                if (flowRate > 40000) flowRate = 40000f
                updateParams()
            }
            // Stores the new hole rate and recomputes the ranges from it.
            4 -> {
                holeRate = param.value
                if (flowRate < 200) flowRate = 200f
                if (flowRate > 80000) flowRate = 80000f
                updateParams()
            }
        }
    }

    fun getSpeedValue() = speedValue

    /**
     * Changes only the field. The speed row keeps its value until updateParams or createParams
     * writes it.
     */
    fun setSpeedValue(speed: Float) {
        speedValue = speed
    }

    /**
     * Rows carry ids 0 to 5 in array order. updateParams and onConfirm index params by these same
     * numbers.
     */
    override fun createParams(): Array<ParamAdapter.Parameter> {
        val callback = DroneModel.paramLiveData.value
        // Falls back to 0 when the live data holds no value yet. The result decides, through
        // VoiceWarnings.isRestricted, whether the flow, spray, hole-rate and hole-size rows are
        // enabled.
        val accessMode = callback?.getInt(42) ?: 0
        regionId = AppConfig(context).area
        flowLabel = context.sprayAreaText(regionId)
        holeLabel = context.seedAreaText(regionId)
        val areaFormatter = getAreaFormatter(regionId)
        val rateFormatter = getRateFormatter(regionId)

        // The boolean arguments below combine these checks. Height depends only on the block type.
        // Flow needs cropType 2 and spray needs cropType 1, both with the pump stage inactive.
        // Hole rate and hole size need the pump stage active, plus a hectare or acre crop code
        // respectively. Speed gets no flag.
        val isRunning = SortieState.isPumpStage()
        val enabled = !VoiceWarnings.isRestricted(accessMode)
        val agricultureBlock = cropType == 2
        val feedingBlock = cropType == 1
        val acre = isAcreUnit(cropCode)
        val hectare = isHectareUnit(cropCode)

        return arrayOf(
            ParamAdapter.NumberParameter(0, context.getString(StringIds.param_agriculture_height), heightValue, 1.0f, 30.0f, 0.1f, 1, blockType == Block.TYPE_BLOCK),
            ParamAdapter.NumberParameter(1, context.getString(StringIds.param_agriculture_speed), speedValue, 0.3f, 10.0f, 0.1f, 1),
            ParamAdapter.NumberParameter(2, flowLabel, flowRate, 200f, 40000.0f, 100f, 0, enabled && agricultureBlock && !isRunning, areaFormatter),
            ParamAdapter.NumberParameter(3, context.getString(StringIds.param_agriculture_spray), sprayValue, 0f, 100f, 1f, 0, enabled && feedingBlock && !isRunning),
            ParamAdapter.NumberParameter(4, holeLabel, holeRate, 200f, 80000f, 100f, 0, enabled && isRunning && hectare, rateFormatter),
            ParamAdapter.NumberParameter(5, context.getString(StringIds.param_agriculture_opening_hole_size), holeSize, 0f, 100f, 1f, 0, enabled && isRunning && acre))
    }

    fun setListener(listener: (height: Float, speed: Float, flow: Float, spray: Float, hole: Float, size: Float) -> Unit) : AgricultureParamDialog {
        this.listener = listener
        return this
    }

    /**
     * Reads every row rather than the fields, so the listener receives the values as clamped by
     * updateParams.
     */
    override fun onConfirm() {
        heightValue = params[0].value
        speedValue = params[1].value
        flowRate = params[2].value
        sprayValue = params[3].value
        holeRate = params[4].value
        holeSize = params[5].value
        listener.invoke(heightValue, speedValue, flowRate, sprayValue, holeRate, holeSize)
    }

    /**
     * Runs the range adjustment once after the base setup, so the first display already shows
     * clamped values and range titles.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        updateParams()
    }
}
