/*
 * Finds a USB device that has bulk endpoints in both directions, claims that interface and reads
 * it on a thread of its own, passing each read to Connection.received; send writes to the bulk OUT
 * endpoint. The running flag is shared with that thread, and disconnect clears it to stop the
 * reads.
 */
package app.connection

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager

/**
 * A USB serial link: the first attached USB device (or the one with the given product and vendor
 * id) with a bulk in/out interface, polled for bytes on a thread. The line settings are the
 * device's own.
 */
class Poller(
    context: Context,
    listener: ConnectionCallbacks.Listener?,
    private val productId: Int = 0,
    private val vendorId: Int = 0
) : Connection(listener) {
    private val usb = context.applicationContext.getSystemService(Context.USB_SERVICE) as UsbManager?
    private var device: UsbDeviceConnection? = null
    private var output: UsbEndpoint? = null
    @Volatile private var running = false

    override fun connect() {
        // A vendorId of 0 takes the first device listed; otherwise both the vendor id and the
        // product id must match.
        val found = usb?.deviceList?.values?.firstOrNull {
            vendorId == 0 || (it.vendorId == vendorId && it.productId == productId)
        }
        if (found == null || !usb!!.hasPermission(found)) return connectionChanged(false)
        for (i in 0 until found.interfaceCount) {
            val intf = found.getInterface(i)
            val eps = (0 until intf.endpointCount).map { intf.getEndpoint(it) }
                .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            // An interface that lacks a bulk IN endpoint or a bulk OUT endpoint is skipped.
            val input = eps.firstOrNull { it.direction == UsbConstants.USB_DIR_IN } ?: continue
            output = eps.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT } ?: continue
            val conn = usb.openDevice(found) ?: return connectionChanged(false)
            // Claimed with force, so a kernel driver that holds the interface is detached.
            conn.claimInterface(intf, true)
            device = conn
            running = true
            Thread { poll(conn, input) }.start()
            return connectionChanged(true)
        }
        connectionChanged(false)
    }

    private fun poll(conn: UsbDeviceConnection, input: UsbEndpoint) {
        // The buffer is at least 64 bytes: a 512-byte endpoint gets 512 bytes, an 8-byte one gets
        // 64.
        val buffer = ByteArray(input.maxPacketSize.coerceAtLeast(64))
        while (running) {
            // With the 100 ms timeout the loop rechecks running at least that often. A timeout or
            // an error returns 0 or less, and that read is skipped.
            val n = conn.bulkTransfer(input, buffer, buffer.size, 100)
            if (n > 0) received(buffer.copyOf(n))
        }
        conn.close()
    }

    override fun disconnect() {
        // Repeated calls report the drop only once.
        if (!running) return
        running = false
        device = null
        connectionChanged(false)
    }

    override fun send(data: ByteArray) {
        val out = output ?: return
        device?.bulkTransfer(out, data, data.size, 500)
    }
}
