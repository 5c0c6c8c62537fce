/*
 * Runs one UDP socket on localPort. Each pass waits up to 50 ms for a datagram, hands its payload
 * to onData if it passes the source-port filter, and then sends every queued packet. Other threads
 * only add to the concurrent queue, and the socket is opened and closed inside run.
 */
package app.device

import android.util.Log
import org.json.JSONException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * UDP 收发线程基类，负责接收与发送 UDP 数据包。
 *
 * @property localPort 本地监听端口
 * @property remotePort 默认远端端口（sendToLocal 使用）
 * @property packetSize 单包缓冲区大小（字节）
 */
abstract class UdpSenderThread(
    private val localPort: Int,
    private val remotePort: Int,
    private val packetSize: Int
) : Thread() {

    private val sendQueue = ConcurrentLinkedDeque<DatagramPacket>()
    @Volatile
    private var stopped = false

    /** 若非 0，则只接收来自该端口的数据包 */
    private var sourcePort: Int = 0

    /** 设置仅接收来自指定端口的数据包 */
    fun setSourcePort(port: Int) {
        sourcePort = port
    }

    /** UDP 数据到达时的回调 */
    @Throws(JSONException::class)
    abstract fun onData(data: ByteArray)

    /**
     * 将数据包加入发送队列。
     *
     * @param addr 目标主机地址
     * @param port 目标端口
     * @param data 待发送的字节数据
     */
    fun enqueue(addr: String, port: Int, data: ByteArray) {
        // The host name is resolved here, on the calling thread, before the packet is queued.
        val packet = DatagramPacket(data, data.size, InetAddress.getByName(addr), port)
        sendQueue.add(packet)
    }

    /**
     * 将数据发送至本机默认远端端口。
     *
     * @param data 待发送的字节数据
     */
    fun sendToLocal(data: ByteArray) {
        enqueue("127.0.0.1", remotePort, data)
    }

    /** 请求线程停止运行 */
    fun requestStop() {
        stopped = true
    }

    /** 主循环：接收 UDP 数据并同步发送队列中的数据包 */
    override fun run() {
        val socket = DatagramSocket(localPort)
        // The 50 ms timeout makes receive return regularly, so queued sends and a stop request are
        // handled even when nothing arrives.
        socket.soTimeout = 50
        val recvBuffer = ByteArray(packetSize)
        val packet = DatagramPacket(recvBuffer, recvBuffer.size)
        Log.d("jdoe", "udp socket start running")
        while (!stopped) {
            try {
                socket.receive(packet)
                // With sourcePort 0 every packet passes; otherwise packets from other ports are
                // received and dropped.
                if (sourcePort == 0 || packet.port == sourcePort) {
                    if (packet.length > 0) {
                        val data = ByteArray(packet.length)
                        System.arraycopy(recvBuffer, 0, data, 0, packet.length)
                        onData(data)
                    }
                }
            } catch (ignored: Exception) {
            }
            // Reached after a datagram, a timeout or an ignored exception, including one from
            // onData, so the queue is flushed on every pass.
            flushSendQueue(socket)
        }
        socket.close()
    }

    /** 将队列中的数据包逐一发出 */
    private fun flushSendQueue(socket: DatagramSocket) {
        while (true) {
            val packet = sendQueue.poll() ?: break
            try {
                socket.send(packet)
            } catch (e: Exception) {
                // A failed send is logged and skipped, and the rest of the queue is still sent.
                Log.w("jdoe", "udp send failed", e)
            }
        }
    }
}
