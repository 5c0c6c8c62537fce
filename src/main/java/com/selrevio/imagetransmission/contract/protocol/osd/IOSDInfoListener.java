package com.selrevio.imagetransmission.contract.protocol.osd;

/**
 * Receives the flight data (OSD) that the video link carries beside the picture.
 */
public interface IOSDInfoListener {
}
