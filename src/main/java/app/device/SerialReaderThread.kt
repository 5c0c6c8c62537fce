/*
 * Runs a blocking read loop on a stream pair. Each read's bytes go to onData as an exact-size
 * copy, and then any queued writes are flushed to the output. Subclasses must have input and
 * output set by the time onStart returns, since run starts reading right after calling it.
 * onClosed runs when the loop ends through a stop request, end of stream, or a read or write
 * failure.
 */
package app.device

import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * 串口读取线程基类，持续从输入流读取数据并异步写出。
 *
 * @property bufferSize 读缓冲区大小（字节）
 */
abstract class SerialReaderThread(private val bufferSize: Int) : Thread() {

    protected lateinit var input: InputStream
    protected lateinit var output: OutputStream
    private val writeQueue = ConcurrentLinkedDeque<ByteArray>()
    @Volatile
    private var stopped = false

    /** 将指定字节数组加入写队列，线程自动发送 */
    fun enqueue(data: ByteArray) {
        writeQueue.add(data)
    }

    /** 请求线程停止运行 */
    fun requestStop() {
        stopped = true
    }

    /** 收到数据时的回调 */
    abstract fun onData(data: ByteArray)

    /** 线程开始运行时调用 */
    abstract fun onStart()

    /** 主循环退出后调用 */
    abstract fun onClosed()

    /** 主循环：持续读取串口数据并刷新写队列 */
    override fun run() {
        onStart()
        val buffer = ByteArray(bufferSize)
        Log.d("jdoe", "socket start running")
        // requestStop takes effect only at this check, so a blocked read keeps the thread alive
        // until it returns.
        while (!stopped) {
            try {
                val bytesRead = input.read(buffer)
                if (bytesRead < 0) {
                    Log.d("jdoe", "socket input reached end of stream")
                    break
                }
                if (bytesRead > 0) {
                    val data = ByteArray(bytesRead)
                    System.arraycopy(buffer, 0, data, 0, bytesRead)
                    onData(data)
                }
            } catch (e: IOException) {
                // A read timeout (a reader's soTimeout) leaves the stream open and the loop goes
                // on; a closed or failed stream fails again when asked what is available.
                if (streamFailed()) {
                    Log.e("jdoe", "socket read failed", e)
                    break
                }
            } catch (ignored: Exception) {
            }
            // Reached after data, a timeout, or an ignored non-IO exception, including one from
            // onData. Queued data goes out only after a read returns, so a silent stream with no
            // read timeout holds writes back.
            try {
                flushWriteQueue()
            } catch (e: IOException) {
                Log.e("jdoe", "socket write failed", e)
                break
            }
        }
        onClosed()
    }

    private fun streamFailed(): Boolean = try {
        input.available()
        false
    } catch (e: IOException) {
        true
    }

    /** 将写队列中的数据逐一写入输出流 */
    private fun flushWriteQueue() {
        while (true) {
            val data = writeQueue.poll() ?: break
            output.write(data)
        }
    }
}
