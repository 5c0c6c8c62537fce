package app.bluetooth.rtcm;

import app.gps.SampleStats;

public interface Channel {
    void close();
    void sendRtcm(byte[] bytes);

    /**
     * Callbacks for a channel's connection state changes, the positions it reports and its text (the
     * device's product number).
     */
    interface ChannelListener {
        void onConnectionChanged(boolean connected);
        void onPosition(SampleStats stats);
        default void onText(final String text) {}
    }
}
