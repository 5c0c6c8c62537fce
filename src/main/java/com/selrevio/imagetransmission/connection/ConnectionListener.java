package com.selrevio.imagetransmission.connection;

/**
 * Link state; the type is 0 for USB, 1 for AOA and 2 for wireless.
 */
public interface ConnectionListener {
    void onConnected(int connectionType);

    void onDisconnected(int connectionType);
}
