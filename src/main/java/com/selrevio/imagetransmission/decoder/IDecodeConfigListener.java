package com.selrevio.imagetransmission.decoder;

/**
 * Told the stream format of each video (one entry per stream window).
 */
public interface IDecodeConfigListener {
    void onDecodeFormat(DecodeFormat... formats);
}
