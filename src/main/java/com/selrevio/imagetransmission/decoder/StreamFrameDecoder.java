/*
 * Adapts a wrapped decoder to incoming stream data. onData passes each chunk to the base class and
 * queues it as a frame. decodeFrame dumps the frame, feeds it to the decoder, and returns the
 * elapsed milliseconds. It also records the frame's length, which getLastFrameSize reports.
 */
package com.selrevio.imagetransmission.decoder;

import com.selrevio.imagetransmission.contract.parser.WirelessRCParser;

public class StreamFrameDecoder extends BaseDecoderWrapper {
    private WirelessRCParser parser;

    public StreamFrameDecoder(BaseDecoder decoder, WirelessRCParser parser) {
        super(decoder, 2);
        this.parser = parser;
    }

    @Override
    public void onData(byte[] data) {
        super.onData(data);
        enqueueFrame(new FrameData(data, 0));
    }

    @Override
    protected long decodeFrame(byte[] frame) {
        long start = System.currentTimeMillis();
        // Dump frame data
        skipCount = frame.length;
        if (decoder != null) {
            decoder.dumpFrame(frame);
        }
        // Feeds frame data to decoder
        feedFrame(frame);
        // Wall-clock milliseconds spent dumping and feeding this frame.
        return System.currentTimeMillis() - start;
    }

    public int getLastFrameSize() {
        return skipCount;
    }

}
