/*
 * Single callback for reacting when a connection drops.
 */
package app.rtsp;

public interface Lifecycle {

    void onDisconnect();
}
