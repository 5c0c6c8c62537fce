/*
 * Shows a shadowless popup attached below an anchor view, where the user sets a pump percentage
 * from 0 to 100. The label shows the pump type that matches the stage in SortieState. Slider moves
 * are written into SortieState, and each drone parameter update from DroneModel refreshes
 * SortieState and resets the slider to its final percent. Opening the popup also starts telemetry
 * on the active drone session, if there is one.
 */
package com.ixdenix.ags.view.dialog

import android.content.Context
import android.view.View
import android.widget.TextView
import app.log.SortieState
import app.viewmodel2.DroneModel
import app.ui.state.EdgeSide
import com.ixdenix.ags.R
import com.ixdenix.ags.view.widget.NumberTuner2
import com.lxj.xpopup.impl.PartShadowPopupView
import rtsp.SeekBarSlider
import ui.PopupDefaults

class PumpPopup(context: Context) : PartShadowPopupView(context) {
    private var pumpValue:Int = 0
    companion object {
        fun show(context: Context, anchor: View,pumpValue:Int) {
            val popup = PumpPopup(context)
            popup.pumpValue = pumpValue
            PopupDefaults.PopupBuilder(context)
                .setHasShadow(false).
                setCallback(EdgeSide.Bottom).
                setAttachView(anchor)
                .applyConfig(popup)
                .show()
        }
    }
    override fun getImplLayoutId(): Int {
        return R.layout.popup_pump
    }

    /**
     * Each slider change goes straight to SortieState, and no local copy is kept.
     */
    class TunerListener():SeekBarSlider.ValueListener{
        override fun onValueChanged(value: Float) {
            SortieState.setFinalPercent(value)
        }
    }

    override fun onCreate() {
        super.onCreate()

        val pumpType = findViewById<TextView>(R.id.pump_type)
        pumpType.text = if(SortieState.isBreakStage()){
           context.getString(R.string.pump_type_break)
        }else{
            context.getString(R.string.pump_type_normal)
        }

        val tuner = findViewById<NumberTuner2>(R.id.pump_tuner)
        tuner.setRange(0f,100f,1f,0)
        tuner.setValueChangeListener(TunerListener())
        tuner.setValue(0f)
        // Observes with the popup as lifecycle owner, so updates stop once the popup is destroyed.
        DroneModel.paramLiveData.observe (this) { entity ->
            SortieState.updateFromData(entity)
            tuner.setValue(SortieState.getFinalPercent())
        }
        val drone = DroneModel.activeDroneSession
        drone?.startTelemetry()
    }

}
