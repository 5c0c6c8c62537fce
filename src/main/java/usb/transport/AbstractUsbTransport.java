/*
 * Holds the state shared by transports bound to one port of a USB device: the device, its port
 * number, fixed-size receive and send buffers, a connection that starts as null, and separate lock
 * objects for the read and write sides. The UsbTransport methods stay abstract for subclasses.
 */
package usb.transport;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * Base for transports bound to one port of a USB device.
 */
abstract class AbstractUsbTransport implements UsbTransport {
    protected final UsbDevice device;
    protected final int portNumber;

    protected byte[] receiveBuffer;
    protected byte[] sendBuffer;

    protected UsbDeviceConnection connection = null;

    protected final Object readLock = new Object();
    protected final Object writeLock = new Object();

    public AbstractUsbTransport(UsbDevice device, int portNumber) {
        this.device = device;
        this.portNumber = portNumber;
        // Both buffers are allocated once per instance, at 204800 and 16384 bytes.
        receiveBuffer = new byte[204800];
        sendBuffer = new byte[16384];
    }

    @Override
    public String toString() {
        return String.format("<%s device_name=%s device_id=%s port_number=%s>", getClass().getSimpleName(), device.getDeviceName(), device.getDeviceId(), portNumber);
    }
}
