package com.selrevio.imagetransmission.decoder;

/**
 * Queues the frames an RTP parser assembles and, in order, hands each to the decoder and to the
 * frame listener.
 */
public class RtpDecoder extends BaseDecoderWrapper {

    public RtpDecoder(BaseDecoder decoder, int connectionType) {
        super(decoder, connectionType);
    }

    /**
     * One whole frame; rtpTimestamp is the wait before it that the pacing loop uses.
     */
    @Override
    public void onPacket(byte[] data, int rtpTimestamp) {
        if (data == null) return;
        enqueueFrame(new FrameData(data, rtpTimestamp));
    }

    /**
     * A frame that came without RTP framing; it is decoded like a packet.
     */
    @Override
    public void onFragment(byte[] data, int rtpTimestamp) {
        onPacket(data, rtpTimestamp);
    }

    @Override
    protected long decodeFrame(byte[] frame) {
        long start = System.currentTimeMillis();
        skipCount = frame.length;
        frameCount++;
        lastFrameTime = start;
        if (decoder != null) {
            decoder.dumpFrame(frame);
        }
        feedFrame(frame);
        return System.currentTimeMillis() - start;
    }

    public int getFrameSize() {
        return skipCount;
    }
}
