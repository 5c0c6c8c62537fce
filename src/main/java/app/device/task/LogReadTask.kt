/*
 * Reads a log from a device. checkPrecondition registers a status listener and lets the subclass
 * start the transfer. The listener turns transfer and read counters into progress text until a
 * ChunkQueue arrives, whose chunks are written in order to the file the subclass resolves. A write
 * completes with 1, or with 2 on an IOException. handleResult cancels read_log, removes the
 * listener, and maps -1 to the read-failed text and 2 to a failure without text.
 */
package app.device.task

import android.util.Log
import app.firmware.AppStrings
import app.protocol.ChunkQueue
import app.protocol.Device
import app.protocol.PairRecord
import app.protocol.SlotRecord
import app.viewmodel.CheckTask
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

abstract class LogReadTask(protected val device: Device): CheckTask() {
    private val listener={data:Any->
        when(data){
            is PairRecord ->{
                // Percentage of first over second, e.g. 30 of 120 gives 25.0; values above 100 are
                // not posted.
                val progress = data.first.toFloat()/ data.second*100
                Log.v("kestrel","正在传输日志:$progress(${data.first}/${data.second})")
                if(progress<=100) {
                    postProgress(getFormattedString(AppStrings.logTransferProgress,progress.toInt()),true)
                }
            }
            is SlotRecord->{
                val progress = data.slot.toFloat()/ data.value*100
                Log.v("kestrel","正在读取日志:$progress(${data.slot}/${data.value})")
                if(progress<100){
                    postProgress(getFormattedString(AppStrings.logReadProgress,progress.toInt()),true)
                }else{
                    postProgress(getFormattedString(AppStrings.logReadProgress,progress.toInt()),true)
                }
            }
            is ChunkQueue ->{
                writeLog(data)
            }
        }
    }

    private fun writeLog(log: ChunkQueue){

        try {
            val file: File = resolveFile(log)
            FileOutputStream(file).use { fos ->
                val byteArrays = log.chunks
                for (bs in byteArrays) {
                    fos.write(bs)
                }
            }
            completeWith(1)
        }  catch (e:IOException){
            e.printStackTrace()
            completeWith(2)
        }
    }
    abstract fun resolveFile(log: ChunkQueue): File

    override fun handleResult(i: Int): Pair<Boolean, String?> {
        device.cancelCommand("read_log")
        device.removeStatusListener(listener)
        return when(i){
            -1->false to getString2(AppStrings.logReadFailed)
            else->(i!=2) to null
        }
    }

    abstract fun startTransfer()

    override fun checkPrecondition(): Pair<Boolean, String?> {
        postProgress(getString2(AppStrings.logReadStart),true)
        // The listener is added before startTransfer so that updates the transfer triggers reach
        // it.
        device.addStatusListener(listener)
        startTransfer()
        return true to null
    }
}
