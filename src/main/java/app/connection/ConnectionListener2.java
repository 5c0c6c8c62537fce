package app.connection;

import usb.transport.UsbTransport;

/**
 * Adds connect and disconnect callbacks to the UsbTransport contract.
 */
public interface ConnectionListener2 extends UsbTransport {
    void onConnected();
    void onDisconnected();
}
