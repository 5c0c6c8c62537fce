/*
 * Shows a risk and responsibility confirmation with two description lines, an optional warning
 * line chosen from the mode and unit flags, and an agree check box. The confirm button stays
 * disabled until the box is checked. Confirming dismisses and then calls the confirm listener,
 * while cancel only dismisses. The warning line is hidden when no case applies.
 */
package com.ixdenix.ags.view.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.ixdenix.ags.R
import app.config2.AppConfig
import app.format.DateUtils
import app.protocol.VoiceWarnings
import app.log.SortieState
import app.log.getAreaFormatter
import app.log.getRateFormatter
import app.log.isAcreUnit
import app.log.isHectareUnit
import app.log.seedAreaText
import app.log.sprayRateUnit
import app.viewmodel2.DroneModel

/**
 * 风险警告和责任承担确认对话框
 */
class WarningDialog(
    ctx: Context,
    private val mode: Int,
    private val valueA: Float,
    private val valueB: Float,
    private val valueC: Float,
    private val valueD: Float,
    private val valueE: Float,
    private val valueF: Float,
    private val flags: Int
) : Dialog(
    ctx, android.R.style.Theme_Material_Light_Dialog_NoActionBar
), View.OnClickListener {
    private var onConfirmListener: (() -> Unit)? = null

    fun setOnConfirmListener(l: () -> Unit): WarningDialog {
        this.onConfirmListener = l
        return this
    }

    override fun onClick(v: View?) {
        val id = v?.getId()
        if (id == R.id.btn_cancel) {
            dismiss()
        } else if (id == R.id.btn_confirm) {
            dismiss()
            if (onConfirmListener != null) {
                onConfirmListener!!.invoke()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_warning)
        findViewById<TextView>(R.id.btn_cancel).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_confirm).setOnClickListener(this)

        findViewById<TextView>(R.id.tv_desc1).setText(
            getContext().getString(R.string.warning_desc1, DateUtils.formatFloat(valueA, 1))
        )
        findViewById<TextView>(R.id.tv_desc2).setText(
            getContext().getString(R.string.warning_desc2, DateUtils.formatFloat(valueB, 1))
        )

        // The int at key 42 of the current parameter snapshot decides whether any warning line is
        // built; with no snapshot the action is -1.
        val event =
            DroneModel.getParamLiveData().getValue()
        val action = event?.getInt(42) ?: -1
        val notThrowDrone = !VoiceWarnings.isRestricted(action)

        val isSendingMode = SortieState.showSeedParam()
        val isMode2 = mode == 2
        val isMode1 = mode == 1

        // Stays empty, and the view is hidden below, when VoiceWarnings.isRestricted holds or no
        // branch matches, for example mode 3 outside seed mode.
        var warning: String? = ""

        // Mode 1 outside seed mode shows valueE as plain Float.toString text, so 3.0f prints as
        // 3.0. Mode 1 in seed mode falls through to the unit checks below.
        if (notThrowDrone && isMode1 && !isSendingMode) {
            warning = getContext().getString(
                R.string.warning_format, getContext().getString(R.string.unit_label),
                java.lang.Float.toString(valueE)
            )
        } else if (notThrowDrone) {
            val context = getContext()
            val settings: AppConfig = AppConfig(context)
            val area = settings.area


            val isAcre = isAcreUnit(flags)
            val isHectare = isHectareUnit(flags)

            // Mode 2 outside seed mode formats valueC with the area formatter and appends the
            // spray rate unit.
            if (!isSendingMode && isMode2) {
                val volume = getAreaFormatter(area).invoke(valueC)


                warning = getContext().getString(
                    R.string.warning_format,
                    getContext().getString(R.string.warn_number_fmt, context.sprayRateUnit(area)),
                    volume + context.sprayRateUnit(area)
                )
            } else if (isSendingMode && isAcre) {
                // In seed mode the acre flag is tested first, so if flags report both units the
                // acre text with valueF wins.
                warning = getContext().getString(
                    R.string.warning_format, getContext().getString(R.string.value_label),
                    DateUtils.formatFloat(valueF, 0)
                )
            } else if (isSendingMode && isHectare) {
                // The hectare flag in seed mode uses the rate formatter on valueD, labelled by
                // seedAreaText.
                val value = getRateFormatter(area).invoke(valueD)
                warning = getContext().getString(
                    R.string.warning_format, context.seedAreaText(area), value
                )
            }
        }

        if (warning!!.isEmpty()) {
            findViewById<TextView>(R.id.tv_warning).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_warning).setText(warning)
        }

        // The check box listener re-enables confirm when checked and disables it again when
        // unchecked.
        findViewById<TextView>(R.id.btn_confirm).isEnabled = false


        findViewById<CheckBox>(R.id.check_agree).setOnCheckedChangeListener { compoundButton, b ->
            findViewById<TextView>(R.id.btn_confirm).isEnabled = b
        }
    }
}
