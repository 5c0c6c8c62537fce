/*
 * Supplies LogReadTask with a target file for each log and starts the read by sending read_log to
 * the device.
 */
package app.device.task

import app.format.DateUtils
import app.protocol.ChunkQueue
import app.protocol.Device
import java.io.File

class FileLogWriter(device: Device, private val quiet: Boolean, private val folderName: String = "log") : LogReadTask(device) {
    override fun resolveFile(log: ChunkQueue): File {
        // The minute-level stamp keeps logs of one name apart.
        val fileDateStr = DateUtils.formatMillis(log.timestamp, "yyyyMMddHHmm")
        val baseName = log.name + "-" + fileDateStr + ".dat"

        return File(context.getExternalFilesDir(folderName), baseName)
    }

    override fun startTransfer() {
        // quiet is inverted, so a quiet writer passes false.
        device.callCommand("read_log", !quiet)
    }
}
