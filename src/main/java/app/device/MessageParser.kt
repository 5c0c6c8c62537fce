/*
 * Splits a byte stream into CR- or LF-ended lines and, by each line's first four characters,
 * reports the GSTS text, a GLRS signal figure or the GDEV serial number through the callback.
 */
package app.device

import com.google.gson.Gson
import kotlin.math.min

/**
 * 按行解析文本指令应答（GSTS / GLRS / GDEV），并以键值形式回调。
 */
class MessageParser(private val callback: (String, Any) -> Unit) {

    private val buffer = ByteArray(1024)
    private var length = 0
    private val gson = Gson()

    private fun parseLine(line: ByteArray, count: Int) {
        val content = String(buffer, 0, length)
        if (content.length < 4) {
            return
        }
        // Lines under four characters and unknown commands produce no callback.
        val cmd = content.substring(0, 4)
        val param = content.substring(4)
        when (cmd) {
            "GSTS" -> callback("GSTS", param)
            "GLRS" -> {
                val info = gson.fromJson(param, Map::class.java)
                // Gson reads JSON numbers as Double, hence the string round trip; a missing field
                // counts as 110.
                val rssi0 = info["rssi0"]?.toString()?.toDouble()?.toInt() ?: 110
                val rssi1 = info["rssi1"]?.toString()?.toDouble()?.toInt() ?: 110
                val level = min(rssi0, rssi1)
                // The result is 110 minus the lower reading, capped at 99: readings of 40 and 55
                // give 70, and both missing give 0.
                val clipped = if (110 - level > 99) 99 else 110 - level
                callback("rssi", clipped)
            }
            "GDEV" -> {
                val info = gson.fromJson(param, Map::class.java)
                callback("sn", info["sn"]?.toString() ?: "")
            }
        }
    }

    /**
     * 处理字符串命令流并拆分完整回车行。
     *
     * @param data 输入数据缓冲区
     * @param len 有效数据长度
     */
    fun feed(data: ByteArray, len: Int) {
        for (i in 0 until len) {
            val b = data[i]
            if (b == '\r'.code.toByte() || b == '\n'.code.toByte()) {
                if (length > 0) {
                    parseLine(buffer, length)
                }
                length = 0
            } else if (length < buffer.size) {
                buffer[length++] = b
            } else {
                // Once 1024 bytes are held, the next non-delimiter byte is dropped along with
                // them, and the rest of the line collects as a new line.
                length = 0
            }
        }
    }
}
