/*
 * Starts seed-flow calibration, listens for PairRecord progress and arms a 2000 ms timeout through
 * a Handler. The first progress record cancels that timeout. Reaching 100 percent awaits a choice
 * with the done text on the main dispatcher, then completes with 1. If the timeout fires first,
 * the user is asked with the timeout text, and answer 1 completes with 1 while any other answer
 * completes with -1.
 */
package app.device.task

import android.os.Handler
import android.os.Message
import app.firmware.AppStrings
import app.protocol.Device
import app.protocol.PairRecord
import app.viewmodel.CheckTask
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

class SeedFlowCalibTask(private val device: Device) : CheckTask() {
    private val timeoutWhat=1

    private val progressListener={ data:Any->
        when(data){
            is PairRecord->{
                // Any progress record cancels the pending timeout, and nothing re-arms it.
                timeHandler.removeMessages(timeoutWhat)
                val progress = data.first.toFloat()/data.second*100
                if(progress<100){
                    postProgress(getFormattedString(AppStrings.seedCalibProgress,progress.toInt()),true)
                }else{
                    getScope().launch(Dispatchers.Main){
                        askChoice(getString2(AppStrings.seedCalibDone),null)
                        completeWith(1)
                    }

                }
            }
        }
    }

    /**
     * Created in checkPrecondition; handleResult reads it, so it must not run before
     * checkPrecondition.
     */
    private lateinit var timeHandler:TimeHandler

    override fun handleResult(i: Int): Pair<Boolean, String?> {
        device.cancelCommand("seed_flow_calib")
        device.removeStatusListener(progressListener)
        timeHandler.removeMessages(timeoutWhat)
        val error:String?
        val result = when(i){
            // Code 2 fails without a message; -1 fails with the failure text, and any other code
            // succeeds with the done text.
            2 -> return false to null
            -1 -> {
                error = getString2(AppStrings.seedCalibFailed)
                false
            }
            else ->{
                error = getString2(AppStrings.seedCalibDone)
                true
            }
        }
        return result to error
    }

    override fun checkPrecondition(): Pair<Boolean, String?> {
        postProgress(getString2(AppStrings.seedCalibStart),true)
        device.addStatusListener(progressListener)
        device.callCommand("seed_flow_calib",0)
        timeHandler= TimeHandler()
        timeHandler.sendEmptyMessageDelayed(timeoutWhat,2000)
        return true to null
    }

    inner class TimeHandler : Handler(){
        override fun handleMessage(msg: Message) {
            when(msg.what){
                timeoutWhat->{
                    timeHandler.removeMessages(timeoutWhat)
                    getScope().launch(Dispatchers.Main){

                        when(askChoice(getString2(AppStrings.seedCalibTimeout),null)){
                            1 ->completeWith(1)
                            else -> completeWith(-1)
                        }
                    }

                }
            }
        }
    }

}
