/*
 * Takes video frames from one USB serial device and feeds them to the video surface, and forwards
 * camera-mode changes through a UsbLogger. A UsbDeviceMonitor reports attach, detach, removal and
 * presence events. The controller connects only to a device that passes the vendor and product ID
 * check. If starting the serial link fails, it posts the device to a main-looper handler that
 * requests USB permission. Monitoring starts and an already-attached device is connected when the
 * surface is ready; both are stopped when the surface goes away.
 */
package app.ui.param

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.usb.UsbDevice
import android.os.Handler
import android.os.Looper
import android.os.Message
import app.ids.UsbIds
import app.usb.UsbLogger
import app.usb.UsbSerialController
import app.usb.monitor.DeviceFilter
import app.usb.monitor.UsbDeviceMonitor

class UsbDeviceController(ctx: Context) :
    VideoSurfaceBase(ctx),
    UsbDeviceMonitor.Listener,
    UsbSerialController.ReadListener {

    private var device: UsbDevice? = null

    /**
     * Messages with what 1 carry a UsbDevice and trigger a permission request on the main thread;
     * other codes are ignored.
     */
    private val handler: Handler = @SuppressLint("HandlerLeak") object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == 1) {
                val target = msg.obj as UsbDevice
                openDevice(target)
            }
        }
    }

    private val monitor = UsbDeviceMonitor(ctx, this)

    private val usbSerial = UsbSerialController(ctx)

    private val logger = UsbLogger(usbSerial)

    init {
        monitor.setFilter(DeviceFilter.create(ctx, UsbIds.deviceIds))
        usbSerial.setReadListener(this)
    }

    private fun isTargetDevice(device: UsbDevice?): Boolean {
        return device != null &&
                device.vendorId == 0x10C4 &&
                device.productId == 0xEA60
    }

    private fun disconnect() {
        synchronized(this) {
            usbSerial.stop()
            device = null
        }
    }

    private fun connectDevice(device: UsbDevice) {
        try {
            usbSerial.start(device)
            // The device is recorded only after start succeeds, so a failed start leaves it null
            // and a later onDevicePresent can post it again.
            this.device = device
        } catch (e: Exception) {
            handler.obtainMessage(1, device).sendToTarget()
        }
    }

    private fun getDevice(): UsbDevice? {
        val list = monitor.attachedDevices()
        // Returns a device only when exactly one is attached and it matches; with two attached
        // devices the result is null even if one matches.
        return if (list.size == 1 && isTargetDevice(list[0])) list[0] else null
    }

    private fun openDevice(device: UsbDevice) {
        try {
            monitor.requestPermission(device)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun isSameDevice(device: UsbDevice?): Boolean {
        return device != null && device == this.device
    }

    // Listener methods
    override fun onDeviceDetached(device: UsbDevice, info: UsbDeviceMonitor.Info) {
        if (isTargetDevice(device) && isSameDevice(device)) {
            disconnect()
        }
    }

    override fun onDeviceAttached(device: UsbDevice, info: UsbDeviceMonitor.Info, granted: Boolean) {
        if (isTargetDevice(device) && !isSameDevice(device)) {
            connectDevice(device)
        }
    }

    override fun onDevicePresent(device: UsbDevice?) {
        if (this.device == null) {
            // Falls back to scanning the attached devices when the event carries none. If neither
            // gives a device, nothing is posted.
            val target = device ?: getDevice() ?: return
            handler.obtainMessage(1, target).sendToTarget()
        }
    }

    override fun onSurfaceReady() {
        monitor.start()
        getDevice()?.let { connectDevice(it) }
    }

    override fun onSurfaceGone() {
        disconnect()
        monitor.stop()
    }

    override fun onStatus(bytes: ByteArray?) {}

    override fun onReply(bytes: ByteArray?) {}

    override fun onDeviceRemoved(device: UsbDevice) {
        if (isTargetDevice(device) && isSameDevice(device)) {
            disconnect()
        }
    }

    override fun onFrame(bytes: ByteArray?, len: Int) {
        // Skips the first 4 bytes of each frame buffer.
        bytes?.let { feedVideoData(it, 4, len) }
    }

    fun switchCameraMode(mode: Int) {
        if (mode == 1) logger.attach()
        else logger.detach()
    }

    fun stopStreaming() {
        logger.stop()
    }

    override fun onData(bytes: ByteArray?) {}

    override fun onCancel() {}
}
