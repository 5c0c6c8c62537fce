/*
 * Keeps one DualStreamClient in a final field set by the constructor.
 */
package app.connection;

import app.rtsp.DualStreamClient;

public class ConnectionHolder {
    private final DualStreamClient connection;
    public ConnectionHolder(DualStreamClient connection) {
        this.connection = connection;
    }
}
