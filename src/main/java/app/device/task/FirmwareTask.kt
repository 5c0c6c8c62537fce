/*
 * Streams a firmware file to an Upgradable device and follows it in two listener phases, upload
 * and then upgrade. execute registers the upload listener, sends the stream and waits for a
 * completion code. A code of 1 swaps in the upgrade listener and waits again, and any positive
 * final code counts as success.
 */
package app.device.task

import app.firmware.AppStrings
import app.firmware.Upgradable
import app.viewmodel.ProgressTask
import java.io.FileInputStream
import java.io.IOException

class FirmwareTask(private val device: Upgradable,val name:String,private val file: String): ProgressTask() {
    private val progressListener={index:Int,result:Int->
        when(result){
            1-> completeWith(if(index!=100) 1 else 2)
            0->{
                // Result 0 is upload progress; index 100 completes with 1, which makes execute
                // wait through the upgrade phase.
                if(index!=100) postProgress(getFormattedString(AppStrings.firmwareUploadProgress,name,index),true) else completeWith(1)
            }

        }
    }

    private val resultListener={index: Int, result: Int ->
        when(result){
            1 ->{
                if(index!=100) postProgress(getFormattedString(AppStrings.firmwareUpgradeProgress,name,index),true) else completeWith(2)
            }

        }
    }

    override suspend fun execute(): Pair<Boolean, String?> {
        try {
            val f = FileInputStream(file)
            postProgress(getFormattedString(AppStrings.firmwareUpdateStart,name),true)
            device.setProgressListener(progressListener)
            device.sendStream(f)
            var  r = awaitResult()
            device.clearProgressListener(progressListener)
            // Code 2 skips the upgrade wait, e.g. result 1 at index 100 during upload completes
            // with 2 directly.
            if(r==1){
                device.setProgressListener(resultListener)
                r = awaitResult()
                device.clearProgressListener(resultListener)
            }
            device.finishUpload()
        return if(r>0){
                true to null
            }else{
                false to getString2(AppStrings.firmwareUpdateFailed)
            }
        }catch (e:IOException){
            e.printStackTrace()
            return false to null
        }
    }
}
