package usb.transport;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * Transport over a USB device connection.
 */
public interface UsbTransport extends Transport {
    /**
     * open the transport over the given connection
     */
    void open(UsbDeviceConnection connection) throws IOException;

    /**
     * close the transport
     */
    void close() throws IOException;

    /**
     * set the transport parameters
     */
    void configure(int usbInterface, int usbEndpointIn, int usbEndpointOut, int readTimeout);
}
