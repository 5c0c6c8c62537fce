package app.log

import android.content.Context
import app.data.LogFile
import app.protocol.BkInfo
import app.protocol.ExtendedStatus
import app.viewmodel2.DroneObject
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.Locale

/**
 * Writes the sortie file that TrackFileReader reads back and AgsApp uploads: the folder is
 * getExternalFilesDir("sortie"), the name "<drone>-<sortie>", and the lines are the ones the reader
 * parses: an I line (width, height, the two stamps, plan, start time, block and local block), a P
 * line for every status the drone reports while the sortie runs, an S line (area, drug, section)
 * with the running totals, and the BK lines of the break points.
 */
internal class TrackFileWriter(private val context: Context, droneId: String, sortie: Int) {
    // The reader splits the name at '-', so a dash in the drone's serial is written as '_'.
    val file = File(context.getExternalFilesDir("sortie"), "${droneId.replace('-', '_')}-$sortie")
    private val writer = OutputStreamWriter(FileOutputStream(file, true), Charsets.UTF_8)
    private var index = 0
    private var drone: DroneObject? = null
    private var armed = false
    // The sortie ends when the drone disarms after it was armed; the work screen then shows what it recorded.
    private val listener: (Any) -> Unit = {
        if (it is BkInfo) writeBreak(it)
        if (it is ExtendedStatus) {
            writeStatus(it)
            if (it.armState.toInt() != 0) armed = true else if (armed) {
                armed = false
                stop(true)
                TrackFileReader(context, file).sortie?.let { sortie -> EventBus.post("sortie", sortie) }
            }
        }
    }

    fun writeInfo(width: Float, height: Float, startTime: Long, planId: Long, blockId: Long, localBlockId: Long) {
        write("I,$width,$height,$startTime,0,$planId,$startTime,$blockId,$localBlockId")
    }

    /** Records every status of [drone] until stop. */
    fun start(drone: DroneObject) {
        this.drone = drone
        drone.addListener(listener)
    }

    fun writeStatus(s: ExtendedStatus) {
        val spray = s.pumpState > 0
        write(
            String.format(
                Locale.US, "P,%d,%.7f,%.7f,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%.2f,%d,%.2f,%.2f,%.2f,%d,%d,%d,%d",
                System.currentTimeMillis(), s.latitude, s.longitude, s.height, s.groundSpeed,
                s.velocityX, s.velocityY, s.verticalSpeed, s.yaw, s.flowRate, s.flightMode.toInt(),
                s.volume, s.area, s.sprayWidth, s.pumpState.toInt(), s.statusCode.toInt(),
                if (spray) 1 else 0, index++
            )
        )
        write(String.format(Locale.US, "S,%.2f,%.2f,%d", s.area, s.volume, s.routeState.toInt()))
    }

    fun writeBreak(info: BkInfo) = write(info.toString())

    /** Ends the sortie; deferred when called from the drone's own dispatch. */
    fun stop(deferred: Boolean = false) {
        drone?.stopDataMonitor(listener, deferred)
        drone = null
        writer.close()
    }

    @Synchronized
    private fun write(line: String) {
        try {
            writer.write(line + "\n")
            writer.flush()
        } catch (e: Exception) {
            LogFile.write("sortie file: $e")
        }
    }
}
