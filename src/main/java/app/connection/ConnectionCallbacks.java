package app.connection;

/**
 * Callbacks between a byte link (Bluetooth, USB, UART, UDP) and what reads and writes it.
 */
public interface ConnectionCallbacks {
    /** Takes bytes to send over a link. */
    interface ByteWriter {
        void write(byte[] data);
    }

    /** Handles bytes read from a link; a non-null result is written back to it. */
    interface ByteProcessor {
        byte[] onData(byte[] data);
    }

    /** Told when a link connects or drops. */
    interface Listener {
        void onConnectionChanged(boolean connected);
    }
}
