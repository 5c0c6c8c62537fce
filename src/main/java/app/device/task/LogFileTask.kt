package app.device.task

import app.format.DateUtils
import app.protocol.ChunkQueue
import app.protocol.Device
import java.io.File

class LogFileTask(device: Device, private val mode:Int, private val fileName:String): LogReadTask(device) {
    override fun startTransfer() {
        device.callCommand("read_log",mode)
    }

    override fun resolveFile(log: ChunkQueue): File {
        // Mode 0 builds the name from the log name and its timestamp formatted as yyyyMMddHHmm;
        // any other mode uses the given fileName.
        val file = if(mode==0){
            File(context.getExternalFilesDir("log"),log.name+"-0-"+DateUtils.formatMillis(log.timestamp,"yyyyMMddHHmm")+".dat")
        }else{
            File(context.getExternalFilesDir("log"),fileName)
        }
        return file
    }
}
