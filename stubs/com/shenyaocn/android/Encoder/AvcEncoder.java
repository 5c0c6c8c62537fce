// Stand-in for the OpenH264 wrapper's AvcEncoder (native, not to be had). Nothing in the app opens a recording, so this encoder is never open.
package com.shenyaocn.android.Encoder;

public class AvcEncoder {

    public boolean isOpened() {
        return false;
    }

    public void putFrame420(byte[] i420, int width, int height) {
    }

    public void close() {
    }

    public String getRecordFileName() {
        return null;
    }
}
