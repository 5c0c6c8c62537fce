package app.util;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;

/**
 * Tells which attached USB hardware is the video remote controller. The controller that speaks
 * the accessory protocol is any accessory the system hands over; no plain USB-device controller
 * is known to this app.
 */
public class UsbTypeChecker {

    private UsbTypeChecker() {
    }

    public static boolean isAoaAccessory(UsbAccessory accessory) {
        return accessory != null;
    }

    public static boolean isUsbDevice(UsbDevice device) {
        return false;
    }
}
