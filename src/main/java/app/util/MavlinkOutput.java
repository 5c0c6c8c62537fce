/*
 * Adapts the MavlinkConnection calls onto two collaborators: bytes meant for the link go to the
 * ByteWriter, while passed-through data and the resume call are reported to the ParamStore.
 */
package app.util;

import app.connection.ConnectionCallbacks;

public class MavlinkOutput implements MavlinkConnection {
    private ConnectionCallbacks.ByteWriter output;
    private MavlinkConnection.ParamStore connection;

    public MavlinkOutput(ConnectionCallbacks.ByteWriter output, MavlinkConnection.ParamStore connection) {
        this.output = output;
        this.connection = connection;
    }

    @Override
    public void sendToLink(int msgId, byte[] data) {
        this.output.write(data);
    }

    @Override
    public byte[] passThrough(byte[] data) {
        // Reports the data with a fixed first argument of 0 and returns null, so callers get no
        // bytes back.
        this.connection.onRawData(0, data);
        return null;
    }

    @Override
    public void pauseRouter() {

    }

    @Override
    public void handleCommand(String key, String value) {

    }

    @Override
    public void resumeRouter() {
        this.connection.onParamValue("key", Keys.DEFAULT);
    }
}
