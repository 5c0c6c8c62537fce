package app.bluetooth.rtcm;

import app.gps.SampleStats;

public interface Channel {
    void close();
    void write(byte[] bytes);

    /**
     * Callbacks for a channel's connection state changes, sample statistics and error messages.
     */
    interface ChannelListener {
        void onStateChanged(boolean connected);
        void onStats(SampleStats stats);
        void onError(final String message);
    }
}
