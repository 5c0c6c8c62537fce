package app.connection;

import usb.transport.UsbTransport;

/**
 * Adds opening and closing of the link to the UsbTransport contract.
 */
public interface ConnectionListener2 extends UsbTransport {
    void stopConnect();
    void startConnect();
}
