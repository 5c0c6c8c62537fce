package app.util;

import app.connection.ConnectionCallbacks;

public class MavlinkOutput implements ProgressEvent, ConnectionCallbacks.ByteProcessor {
    private ConnectionCallbacks.ByteWriter output;
    private ProgressEvent.Notifier connection;

    public MavlinkOutput(ConnectionCallbacks.ByteWriter output, ProgressEvent.Notifier connection) {
        this.output = output;
        this.connection = connection;
    }

    @Override
    public void writePacket(int msgId, byte[] data) {
        this.output.write(data);
    }

    @Override
    public byte[] onData(byte[] data) {
        this.connection.onReceived(0, data);
        return null;
    }

    @Override
    public void onReset() {

    }

    @Override
    public void onEvent(String key, String value) {

    }

    @Override
    public void onOpen() {
        this.connection.onValue("key", Keys.DEFAULT);
    }
}
