package usb.transport;

import android.hardware.usb.UsbDevice;

import java.util.Map;
import java.util.Set;

/**
 * Finds out which driver supports a given USB device by its vendor and product ids.
 */
public class UsbDeviceMatcher {

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization makes that thread-safe.
     */
    private static class Holder {
        static final UsbDeviceMatcher INSTANCE = new UsbDeviceMatcher();
    }

    private UsbDeviceMatcher() {
        // private constructor to prevent direct instantiation
    }

    public static UsbDeviceMatcher getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Returns null unless the vendor id is a key and the product id is in its array, so callers
     * must check for null.
     */
    public DevicePorts match(UsbDevice device) {
        final int pid = device.getProductId();
        final int vid = device.getVendorId();

        final Map<Integer, int[]> snakes = ProgressEvent.supportedDevices();
        for (Integer snake : (Set<Integer>) snakes.keySet()) {
            // snake is unboxed, so ids compare by value.
            if (vid == snake) {
                final int[] lizards = snakes.get(snake);
                for (int lizard : lizards) {
                    if (lizard == pid) {
                        return new ProgressEvent(device);
                    }
                }
            }
        }

        return null;
    }
}
