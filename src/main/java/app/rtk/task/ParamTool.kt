/*
 * Moves a drone's parameter set between the device and a three-line text form. DownloadParamTask
 * asks the device for calibration, PID table and pump offset one after another, waits for the
 * chain to finish, and uploads the text through AgsNet. ApplyParamTask parses the same text,
 * writes the offset pair and each index/value pair to the device, then turns the device's status
 * callback into a result message. Shared helpers encode a point list as comma-separated
 * "index:value" items and the pair as "x,y".
 */
package app.rtk.task

import app.ags.net.AgsNet
import app.protocol.ArrayPointTable
import app.protocol.CalibrationEvent
import app.protocol.PointF2
import app.protocol.Waypoint
import app.viewmodel.CheckTask
import app.viewmodel.ProgressTask
import app.viewmodel2.DroneObject
import res.AppStrings
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.io.StringReader
import java.io.StringWriter

object ParamTool {
    class DownloadParamTask(val device: DroneObject, private val file: File, private val name: String, ) : ProgressTask() {
        @Volatile
        private var status = 0
        /**
         * These three fields are filled by the listener, each only once its part of the request
         * chain has answered.
         */
        private var pid: ArrayPointTable? = null
        private var size: PointF2? = null
        private var aptype: CalibrationEvent? = null
        /**
         * Each event starts the next request. A CalibrationEvent requests the PID table, an
         * ArrayPointTable the pump offset, and only a PointF2 ends the wait by setting status.
         */
        private val listener = { obj: Any ->
            if (obj is CalibrationEvent) {
                aptype = obj
                device.requestPidTable()
            } else if (obj is ArrayPointTable) {
                pid = obj
                device.requestPumpOffset()
            } else if (obj is PointF2) {
                size = obj
                status = 1
            }
        }

        // Three lines: aptype params, pid params, then the "x,y" pair
        private fun buildParamText(): String? {
            try {
                val text = StringWriter()
                // The writer targets an in-memory StringWriter, so the text is only built in
                // memory and nothing touches a file.
                val writer = BufferedWriter(text)
                writer.write(joinPoints(aptype!!.points))
                writer.newLine()
                writer.write(joinPoints(pid!!.points))
                writer.newLine()
                // The pump offset is written as "x,y"; for example x=1.5, y=2.0 gives "1.5,2.0".
                writer.write(formatFloatPair(size!!))
                writer.newLine()
                writer.flush()
                writer.close()
                return text.toString()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return null
        }

        private suspend fun saveParamToServer(text: String): Pair<Boolean, String?> {
            // Any returned error string is passed on unchanged as the task's failure message.
            val err = AgsNet.uploadDroneParam(name, text)
            // A null error from uploadDroneParam counts as success.
            return if (err != null) (false to err) else (true to getString2(AppStrings.paramsSaved))
        }

        override suspend fun execute(): Pair<Boolean, String?> {
            postMessage(getString2(AppStrings.readingParams))
            // Registering before starting telemetry means events sent right after the start still
            // reach the listener.
            device.addListener(listener)
            device.startTelemetry()
            // 80 rounds of 100 ms give a wait of about 8 seconds.
            var count = 80
            // Poll every 100 ms until the parameters arrive or the count runs out
            try {
                withContext(Dispatchers.IO) {
                    while (status == 0 && count > 0) {
                        delay(100)
                        count--
                    }
                }
            } finally {
                // Runs on success, timeout or cancellation, so the listener never outlives the
                // task.
                device.removeListener(listener)
            }
            // Success is judged by the count left over: the loop ends with count above zero only
            // when status left 0 first.
            if (count > 0) {
                val text = buildParamText()
                if (text != null) {
                    return saveParamToServer(text)
                }
            }
            return false to getString2(AppStrings.readParamsFailed)
        }
    }

    class ApplyParamTask(private val device: DroneObject, private val file: File, private val paramText: String) : CheckTask() {
        private fun openReader(): BufferedReader {
            return BufferedReader(StringReader(paramText))
        }

        private fun applySlots(points: List<Waypoint>) {
            for (p in points) {
                device.setPair(p.index, p.intValue)
            }
        }

        private fun applyOffsets(points: List<Waypoint>) {
            for (p in points) {
                device.setPairCmd(p.index, p.intValue)
            }
        }

        /**
         * Maps the device's status to 1 or -1; handleResult treats any positive result as success.
         */
        private val callback = { result: Boolean -> reportResult(if (result) 1 else -1) }

        override fun checkPrecondition(): Pair<Boolean, String?> {
            var pid: List<Waypoint>? = null
            var pout: List<Waypoint>? = null
            var psize: PointF2? = null
            try {
                // A missing or malformed line ends in paramsInvalid, either through this catch or
                // through a null from the parsers.
                val reader = BufferedReader(openReader())
                pid = parsePoints(reader.readLine())
                pout = parsePoints(reader.readLine())
                psize = parseFloatPair(reader.readLine())
                reader.close()
            } catch (e: Exception) {
                e.printStackTrace()
                return false to getString2(AppStrings.paramsInvalid)
            }
            if (pid == null || pout == null || psize == null) {
                return false to getString2(AppStrings.paramsInvalid)
            }
            postMessage(getString2(AppStrings.writingParams))
            // The status listener is added before any write, so the device's answer to the writes
            // can reach it.
            device.addStatusListener(callback)
            device.setOffset(psize.y, psize.x)
            applySlots(pid)
            applyOffsets(pout)
            return true to null
        }

        override fun handleResult(result: Int): Pair<Boolean, String?> {
            // Removed here so later status events do not report into this finished task.
            device.removeStatusListener(callback)
            val success = result > 0
            val messageId = if (success) AppStrings.paramsApplied else AppStrings.applyParamsFailed
            return success to getString2(messageId)
        }
    }

    /**
     * Writes one line with no trailing newline; readPoints reads that first line back.
     */
    fun writePoints(params: List<Waypoint>, file: File) {
        val writer = BufferedWriter(FileWriter(file))
        writer.write(joinPoints(params))
        writer.flush()
        writer.close()
    }

    // Parses "index:intValue,index:intValue,..."; returns null if the text is malformed
    private fun parsePoints(s: String): List<Waypoint>? {
        try {
            val result = ArrayList<Waypoint>()
            val ps = s.split(",")
            for (pp in ps) {
                val pa = pp.split(":")
                result.add(Waypoint(pa[0].toInt(), pa[1].toInt()))
            }
            return result
        } catch (e: Throwable) {
            return null
        }
    }

    private fun joinPoints(params: List<Waypoint>): String {
        // Needs at least one point, since params[0] throws on an empty list; for example
        // [(3,120),(5,40)] gives "3:120,5:40".
        val sb = StringBuilder(formatPoint(params[0]))
        for (i in 1 until params.size) {
            sb.append(",")
            sb.append(formatPoint(params[i]))
        }
        return sb.toString()
    }

    private fun formatPoint(v: Waypoint): String {
        return "${v.index}:${v.intValue}"
    }

    /**
     * Values past the second are ignored: "1.5,2,7" gives x=1.5, y=2; a single value throws and
     * returns null.
     */
    private fun parseFloatPair(s: String): PointF2? {
        try {
            val ps = s.split(",")
            val f = PointF2()
            f.x = ps[0].toFloat()
            f.y = ps[1].toFloat()
            return f
        } catch (e: Throwable) {
            return null
        }
    }

    private fun formatFloatPair(f: PointF2): String {
        return "${f.x},${f.y}"
    }

    fun readPoints(file: File): List<Waypoint> {
        val reader = BufferedReader(FileReader(file))
        val s = reader.use { it.readLine() }
        // Only the first line of the file is parsed.
        return parsePoints(s)!!
    }
}
