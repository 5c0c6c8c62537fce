package com.selrevio.imagetransmission.contract.parser;

import com.selrevio.imagetransmission.log.Logcat;

import app.rtsp2.SdpInfo.RtpMap;

public class RtpParser {
    private static final String TAG = "NativeRtpParser";
    long mNativeObj;

    public interface OnFrameListener {
        void onFrame(byte[] frame, int len);
    }

    /**
     * Defaults to mime type 1 and the payload type from RtpMap.
     */
    public RtpParser() {
        this(1, RtpMap.defaultPayloadType);
    }

    public RtpParser(int mimeType, int payloadType) {
        nativeSetup(mimeType, payloadType);
        Logcat.d(TAG, "mNativeObj: " + mNativeObj);
    }

    /**
     * Null input is ignored. Otherwise the whole array is handed over, so the array length is the
     * packet length.
     */
    public void parse(byte[] data) {
        if (data != null) {
            nativeParser(data, data.length);
        }
    }

    public void release() {
        nativeRelease();
    }

    /**
     * A null listener is ignored, so this method cannot clear a listener that is already set.
     */
    public void setFrameListener(OnFrameListener listener) {
        if (listener != null) {
            nativeSetFrameListener(listener);
        }
    }

    // The depacketizer below is plain Java: no native library is shipped with the app.
    private int mimeType;
    private int payloadType;
    private OnFrameListener frameListener;
    /** Bytes of an interleaved ("$", channel, length) stream not yet parsed. */
    private final java.io.ByteArrayOutputStream pending = new java.io.ByteArrayOutputStream();
    /** The access unit being assembled, as Annex-B NAL units. */
    private final java.io.ByteArrayOutputStream frame = new java.io.ByteArrayOutputStream();
    private static final byte[] START_CODE = {0, 0, 0, 1};

    /**
     * Takes either a stream of RTSP-interleaved packets ("$", channel, 2-byte length, RTP packet),
     * in chunks of any size, or a single RTP packet. Returns the number of bytes consumed.
     */
    private synchronized int nativeParser(byte[] data, int len) {
        if (pending.size() == 0 && len > 0 && data[0] != '$') {
            if ((data[0] & 0xc0) == 0x80) {
                onRtpPacket(data, 0, len);
            }
            return len;
        }
        pending.write(data, 0, len);
        byte[] buf = pending.toByteArray();
        int pos = 0;
        while (buf.length - pos >= 4) {
            if (buf[pos] != '$') {
                // lost framing (a reply shared a read with the first packets): find the next "$"
                pos++;
                continue;
            }
            int channel = buf[pos + 1] & 0xff;
            int size = (buf[pos + 2] & 0xff) << 8 | (buf[pos + 3] & 0xff);
            if (buf.length - pos - 4 < size) break;
            // channel 0 carries RTP, channel 1 RTCP
            if (channel == 0 && size >= 12) {
                onRtpPacket(buf, pos + 4, size);
            }
            pos += 4 + size;
        }
        pending.reset();
        pending.write(buf, pos, buf.length - pos);
        return len;
    }

    private void onRtpPacket(byte[] p, int off, int size) {
        int pt = p[off + 1] & 0x7f;
        boolean marker = (p[off + 1] & 0x80) != 0;
        if (pt != payloadType) return;
        int csrc = p[off] & 0x0f;
        int header = 12 + 4 * csrc;
        if ((p[off] & 0x10) != 0 && size >= header + 4) {
            header += 4 + 4 * ((p[off + header + 2] & 0xff) << 8 | (p[off + header + 3] & 0xff));
        }
        int end = off + size;
        if ((p[off] & 0x20) != 0) {
            end -= p[end - 1] & 0xff;
        }
        int start = off + header;
        if (start >= end) return;
        if (mimeType == 2) {
            onH265Payload(p, start, end);
        } else {
            onH264Payload(p, start, end);
        }
        if (marker && frame.size() > 0) {
            byte[] out = frame.toByteArray();
            frame.reset();
            if (frameListener != null) {
                frameListener.onFrame(out, out.length);
            }
        }
    }

    private void onH264Payload(byte[] p, int start, int end) {
        int type = p[start] & 0x1f;
        if (type == 24) {
            // STAP-A: 2-byte sizes, each followed by one NAL unit
            int i = start + 1;
            while (i + 2 <= end) {
                int n = (p[i] & 0xff) << 8 | (p[i + 1] & 0xff);
                i += 2;
                if (i + n > end) break;
                writeNal(p, i, n);
                i += n;
            }
        } else if (type == 28) {
            // FU-A: the start fragment rebuilds the NAL header from the indicator and the FU header
            if (end - start < 2) return;
            if ((p[start + 1] & 0x80) != 0) {
                frame.write(START_CODE, 0, 4);
                frame.write((p[start] & 0xe0) | (p[start + 1] & 0x1f));
            }
            frame.write(p, start + 2, end - start - 2);
        } else {
            writeNal(p, start, end - start);
        }
    }

    private void onH265Payload(byte[] p, int start, int end) {
        if (end - start < 3) return;
        int type = (p[start] >> 1) & 0x3f;
        if (type == 48) {
            // aggregation packet: 2-byte sizes, each followed by one NAL unit
            int i = start + 2;
            while (i + 2 <= end) {
                int n = (p[i] & 0xff) << 8 | (p[i + 1] & 0xff);
                i += 2;
                if (i + n > end) break;
                writeNal(p, i, n);
                i += n;
            }
        } else if (type == 49) {
            // fragmentation unit: rebuild the 2-byte NAL header on the start fragment
            if ((p[start + 2] & 0x80) != 0) {
                frame.write(START_CODE, 0, 4);
                frame.write((p[start] & 0x81) | ((p[start + 2] & 0x3f) << 1));
                frame.write(p[start + 1]);
            }
            frame.write(p, start + 3, end - start - 3);
        } else {
            writeNal(p, start, end - start);
        }
    }

    private void writeNal(byte[] p, int off, int n) {
        frame.write(START_CODE, 0, 4);
        frame.write(p, off, n);
    }

    private void nativeSetup(int mimeType, int payloadType) {
        this.mimeType = mimeType;
        this.payloadType = payloadType;
    }

    private synchronized void nativeRelease() {
        pending.reset();
        frame.reset();
        frameListener = null;
    }

    private void nativeSetFrameListener(OnFrameListener listener) {
        this.frameListener = listener;
    }

}
