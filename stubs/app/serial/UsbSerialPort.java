// Stand-in for usb-serial-for-android's port (not on Maven Central), under the name app.usb.UsbSerialController uses: the first port of a CP210x bridge.
package app.serial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/**
 * Bulk reads and writes on interface 0; the line is set with the CP210x vendor requests
 * (IFC_ENABLE, SET_BAUDRATE, SET_LINE_CTL).
 */
public class UsbSerialPort {
    private static final int REQUEST_TYPE_HOST_TO_DEVICE = 0x41;
    private static final int IFC_ENABLE = 0x00;
    private static final int SET_LINE_CTL = 0x03;
    private static final int SET_BAUDRATE = 0x1E;

    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;

    UsbSerialPort(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    public void open() {
        usbInterface = device.getInterface(0);
        connection.claimInterface(usbInterface, true);
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) readEndpoint = endpoint;
            else writeEndpoint = endpoint;
        }
        control(IFC_ENABLE, 1, null);
    }

    /** parity: 0 none, 1 odd, 2 even, 3 mark, 4 space; stopBits 1 or 2. */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) {
        byte[] baud = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24)};
        control(SET_BAUDRATE, 0, baud);
        control(SET_LINE_CTL, dataBits << 8 | parity << 4 | (stopBits == 2 ? 2 : 0), null);
    }

    private void control(int request, int value, byte[] data) {
        connection.controlTransfer(REQUEST_TYPE_HOST_TO_DEVICE, request, value, 0, data, data == null ? 0 : data.length, 1000);
    }

    public int write(byte[] data, int timeoutMillis) throws IOException {
        int n = connection.bulkTransfer(writeEndpoint, data, data.length, timeoutMillis);
        if (n < 0) {
            throw new IOException("write failed on " + device.getDeviceName());
        }
        return n;
    }

    /** Returns the bytes read, 0 when none came within the timeout. */
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        int n = connection.bulkTransfer(readEndpoint, dest, dest.length, timeoutMillis);
        return Math.max(n, 0);
    }

    public void close() {
        control(IFC_ENABLE, 0, null);
        connection.releaseInterface(usbInterface);
        connection.close();
    }
}
