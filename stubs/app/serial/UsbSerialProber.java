// Stand-in for usb-serial-for-android's prober (not on Maven Central), under the name app.usb.UsbSerialController uses: opens a CP210x port.
package app.serial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

public class UsbSerialProber {

    private UsbSerialProber() {
    }

    /** Throws IllegalStateException when the device cannot be opened (no permission yet). */
    public static UsbSerialPort open(UsbManager manager, UsbDevice device) {
        UsbDeviceConnection connection = manager.openDevice(device);
        if (connection == null) {
            throw new IllegalStateException("cannot open " + device.getDeviceName());
        }
        return new UsbSerialPort(device, connection);
    }
}
