package com.selrevio.imagetransmission.contract.parser;

import com.selrevio.imagetransmission.log.Logcat;

import app.rtsp2.RtpMap;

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

    private native int nativeParser(byte[] data, int len);

    private native void nativeSetup(int mimeType, int payloadType);

    private native void nativeRelease();

    private native void nativeSetFrameListener(OnFrameListener listener);

}
