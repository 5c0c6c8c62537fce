package com.selrevio.imagetransmission.connection;

/**
 * Receives each encoded video frame (Annex-B) as it leaves the decode queue.
 */
public interface FrameListener {
    void onFrame(byte[] frame);
}
