/*
 * Opens a Bluetooth serial link to one device address and relays its events. The stream channel's
 * connect, data and close callbacks become this Connection's state reports and received bytes, and
 * send writes through whichever channel is open.
 */
package app.connection

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import app.bluetooth.BluetoothSocketChannel
import app.bluetooth.StreamChannel
import java.util.UUID

/** A Bluetooth serial (SPP) link to the device at addr, over an RFCOMM stream channel. */
class BluetoothConnection(private val addr: String, listener: ConnectionCallbacks.Listener?) :
    Connection(listener), StreamChannel.StreamListener {
    private var channel: BluetoothSocketChannel? = null

    @SuppressLint("MissingPermission")
    override fun connect() {
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return connectionChanged(false)
        // A missing Bluetooth adapter, or an address that getRemoteDevice rejects as malformed,
        // ends as a drop report instead of an exception.
        val device = try {
            adapter.getRemoteDevice(addr)
        } catch (e: IllegalArgumentException) {
            return connectionChanged(false)
        }
        channel = BluetoothSocketChannel(device, SPP).also { it.start(this, false) }
    }

    override fun disconnect() {
        channel?.close()
        channel = null
    }

    override fun send(data: ByteArray) {
        channel?.writeAll(data)
    }

    override fun onConnected() = connectionChanged(true)

    /**
     * Only the first len bytes of the buffer are passed on.
     */
    override fun onData(bytes: ByteArray, len: Int) = received(bytes.copyOf(len))

    override fun onClosed() = connectionChanged(false)

    companion object {
        private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
