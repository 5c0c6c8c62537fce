/*
 * Feeds each incoming chunk to the superclass parser and, once startDecoding has run, also to an
 * RtpParser. The RtpParser rebuilds complete frames and hands them through frameCallback to an
 * RtpDecoder that wraps the superclass decoder. The order of calls matters: before startDecoding,
 * parse does only the superclass work, and setFrameListener just remembers the listener.
 * startDecoding later hands that stored listener to the new decoder. The frame size and frame
 * count getters report 0 until a decoder exists or after release has dropped it.
 */
package com.selrevio.imagetransmission.contract.parser;

import android.content.Context;

import com.selrevio.imagetransmission.connection.FrameListener;
import com.selrevio.imagetransmission.decoder.BaseDecoder;
import com.selrevio.imagetransmission.decoder.DecodeConfig;
import com.selrevio.imagetransmission.decoder.RtpDecoder;
import com.selrevio.imagetransmission.log.Logcat;

import java.io.FileOutputStream;
import java.io.IOException;

import protocol.ParseResult;

public class RtspParser extends WirelessRCParser {
    private RtpDecoder decoder;

    /**
     * Null until startDecoding creates it. While it is null, parse skips RTP handling and
     * writeStream entirely.
     */
    private RtpParser rtpParser;
    public RtspParser(Context context) {
        super(context, false);
    }

    /**
     * RtpParser calls this synchronously inside parse when a marker packet completes a frame. The
     * null check matters after release: release drops decoder but leaves rtpParser in place, so
     * later frames are discarded here.
     */
    private RtpParser.OnFrameListener frameCallback = new RtpParser.OnFrameListener() {
        @Override
        public void onFrame(byte[] frame, int len) {
            if (decoder != null) {
                decoder.onPacket(frame, len * 9 / 10);
            }
        }
    };

    private FileOutputStream outputStream;

    private void writeStream(byte[] data) {
        if (outputStream != null) {
            try {
                outputStream.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getFrameSize() {
        if (decoder != null) {
            return decoder.getFrameSize();
        }
        return 0;
    }

    @Override
    public long getLossCount() {
        if (decoder != null) {
            return decoder.getLastFrameTime();
        }
        return 0L;
    }

    @Override
    public int getSeq() {
        if (decoder != null) {
            return decoder.getFrameCount();
        }
        return 0;
    }

    /**
     * Each call replaces both the RtpParser and the RtpDecoder, so state from earlier calls is not
     * carried over. The RtpParser is built from the mimeType and payload given here; payload
     * packets of any other type are ignored.
     */
    @Override
    public void startDecoding(int mimeType, int payload) {
        super.startDecoding(mimeType, payload);
        rtpParser = new RtpParser(mimeType, payload);
        Logcat.d("RtspParser", "RtspParser, mRtpParser: " + rtpParser + ", mime type: " + mimeType + ", payload: " + payload);
        rtpParser.setFrameListener(frameCallback);
        decoder = new RtpDecoder(mDecoder, 2);
        Logcat.d("RtspParser", "RtspParser, mDecoderWrapper: " + decoder + ", frame listener: " + frameListener);
        decoder.setDecodeConfig(new DecodeConfig());
        // A listener set before this call exists only in the frameListener field, so it has to be
        // handed on here.
        if (frameListener != null) {
            decoder.setFrameListener(frameListener);
        }
    }

    /**
     * Keeps the RtpDecoder pointed at whatever decoder the superclass now uses, so frames keep
     * flowing after a swap. Before startDecoding there is no wrapper, and the update is simply not
     * forwarded.
     */
    @Override
    protected void onDecoderUpdated(BaseDecoder decoder) {
        if (this.decoder != null) {
            this.decoder.setDecoder(decoder);
        }
    }

    /**
     * Always returns null, whatever the data and whether or not decoding has started.
     */
    @Override
    public ParseResult parse(byte[] data) {
        super.parse(data);
        if (rtpParser != null) {
            rtpParser.parse(data);
            writeStream(data);
        }
        return null;
    }

    @Override
    public void release() {
        super.release();
        if (decoder != null) {
            decoder.reset();
            decoder = null;
        }
    }

    private FrameListener frameListener;

    /**
     * The listener is stored as well as applied, so a decoder created by a later startDecoding
     * also receives it.
     */
    @Override
    public void setFrameListener(FrameListener listener) {
        frameListener = listener;
        if (decoder != null) {
            decoder.setFrameListener(listener);
        }
    }
}
