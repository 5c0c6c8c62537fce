package usb.transport;

import java.util.List;

/**
 * A USB device and the transports it offers.
 */
public interface DevicePorts {

    /**
     * get the device's transports
     */
    List<UsbTransport> getPorts();
}
