package app.bluetooth.rtcm;

import app.gps.SampleStats;

/**
 * Told what an RTK receiver channel hands on: the corrections it reads and its end.
 */
public interface ChannelListener {
    void onRtcm(byte[] rtcm);
    void onClosed();

    /** Told the receiver's positions. */
    interface LocationListener {
        void onLocation(SampleStats stats);
    }
}
