// Stand-in for the OpenH264 wrapper's Decoder (native, not to be had): decodes H.264 through the platform's MediaCodec and hands each picture on as I420.
package com.shenyaocn.android.OpenH264;

import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * decodeI420 takes one Annex-B unit (start code included) and returns true when a picture came
 * out; its size and planes are then read with getFrameWidth/getFrameHeight/getFrameI420.
 */
public class Decoder {
    private static final long TIMEOUT_US = 10_000;

    private MediaCodec codec;
    private int width;
    private int height;
    private byte[] frame = new byte[0];

    public boolean hasCreated() {
        return codec != null;
    }

    public void create() {
        try {
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            throw new IllegalStateException("no H.264 decoder", e);
        }
        // The stream's SPS sets the real size; this one only sizes the buffers.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        codec.configure(format, null, null, 0);
        codec.start();
    }

    public boolean decodeI420(byte[] data, int length) {
        int in = codec.dequeueInputBuffer(TIMEOUT_US);
        if (in >= 0) {
            ByteBuffer input = codec.getInputBuffer(in);
            input.clear();
            input.put(data, 0, length);
            codec.queueInputBuffer(in, 0, length, System.nanoTime() / 1000, 0);
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int out = codec.dequeueOutputBuffer(info, TIMEOUT_US);
        if (out < 0) {
            return false;
        }
        Image image = codec.getOutputImage(out);
        boolean picture = image != null;
        if (picture) {
            copyI420(image);
            image.close();
        }
        codec.releaseOutputBuffer(out, false);
        return picture;
    }

    /** Copies the three planes, whatever their row and pixel strides, into one I420 array. */
    private void copyI420(Image image) {
        Rect crop = image.getCropRect();
        width = crop.width();
        height = crop.height();
        if (frame.length != width * height * 3 / 2) {
            frame = new byte[width * height * 3 / 2];
        }
        int pos = 0;
        Image.Plane[] planes = image.getPlanes();
        for (int i = 0; i < 3; i++) {
            int shift = i == 0 ? 0 : 1;
            ByteBuffer buffer = planes[i].getBuffer();
            int rowStride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();
            for (int row = 0; row < height >> shift; row++) {
                int start = ((crop.top >> shift) + row) * rowStride + (crop.left >> shift) * pixelStride;
                for (int col = 0; col < width >> shift; col++) {
                    frame[pos++] = buffer.get(start + col * pixelStride);
                }
            }
        }
    }

    public int getFrameWidth() {
        return width;
    }

    public int getFrameHeight() {
        return height;
    }

    public void getFrameI420(byte[] dest) {
        System.arraycopy(frame, 0, dest, 0, frame.length);
    }

    public void destroy() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
    }
}
