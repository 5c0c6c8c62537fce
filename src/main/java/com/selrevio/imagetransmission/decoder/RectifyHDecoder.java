/*
 * Hardware video decoder that undistorts decoded frames through a native library. The codec is
 * configured without a surface, so decoded frames come back as ByteBuffers. feedDecoder queues one
 * compressed frame per call and drains output while it waits. On the first output buffer it sets
 * up the native correction from the decoder's real frame size and the given camera matrix and
 * distortion coefficients. The native side also learns about surface changes through setSurface
 * and onSurfaceDestroyed, and release tears down both the codec and the native state.
 */
package com.selrevio.imagetransmission.decoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.selrevio.imagetransmission.log.Logcat;

import java.nio.ByteBuffer;

public class RectifyHDecoder extends HardwareDecoder {
    private boolean enableRecord;
    private double[] cameraMatrix;
    private double[] distortCoefficients;
    /**
     * These 1280x720 defaults are replaced by the decoder's reported size on the first output
     * buffer.
     */
    private int frameWidth = 1280;
    private int frameHeight = 720;
    /**
     * Written by release and read by the decode loop; volatile makes a reset from another thread
     * visible there.
     */
    private volatile boolean initialized = false;
    /**
     * Counts queued input buffers and is used to build presentation timestamps.
     */
    private int frameCount = 0;

    static {
        // Runs once when the class is first loaded, so every native method below has its library
        // before any instance exists.
        System.loadLibrary("videorectify");
    }

    public RectifyHDecoder(Context context, int codecType, double[] cameraMatrix, double[] distortCoefficients) {
        super(context, codecType);
        this.cameraMatrix = cameraMatrix;
        this.distortCoefficients = distortCoefficients;

        if (enableRecord) {
            openOutputFile("rectifiedvideo.data");
        }
        // Called after the matrix fields are stored, at the end of construction.
        nativeInit();
    }

    private native int nativeInitializeMatrix(int w, int h, double[] cameraMatrix,
                                                double[] distortParameter);

    private native int nativeInit();

    @Override
    public void setSurface(Surface surface) {
        // The native side gets the new surface before the base class acts on it.
        nativeUpdateSurface(surface);
        super.setSurface(surface);
    }

    private native int nativeUpdateSurface(Surface surface);

    private native int nativeOnSurfaceDestroy(Surface surface);

    private native void nativeRelease();

    private native int nativeIsSurfaceAvailable();

    @Override
    protected void configureCodec(Surface surface) {
        // A null surface makes the codec return frames through getOutputBuffer, which
        // onOutputBuffer needs; the surface argument is not used here.
        if (codec != null) {
            codec.configure(format, null, null, 0);
            codec.start();
        }
    }

    @Override
    public void onSurfaceDestroyed(Surface surface) {
        nativeOnSurfaceDestroy(surface);
        super.onSurfaceDestroyed(surface);
    }

    @Override
    public boolean isSupported() {
        // Support is decided by the native surface check returning 0, not by any codec query.
        return nativeIsSurfaceAvailable() == 0;
    }

    @Override
    public void dumpFrame(byte[] out) {
        super.dumpFrame(out);
    }

    @Override
    public void release() {
        Logcat.d("RectifyHDecoder", "release, start surface: " + mSurface);
        // The base codec is released first, then initialized is cleared so the next output buffer
        // sets up the native matrix again, and only then is native state freed.
        super.release();
        initialized = false;
        nativeRelease();
        mSurface = null;
        Logcat.d("RectifyHDecoder", "release, surface: " + mSurface);
    }

    private void initializeSize(int w, int h) {
        Logcat.d("RectifyHDecoder", "init, initialized ? " + initialized);
        // The matrix is set up once per initialization; later size changes are ignored until
        // release resets the flag.
        if (!initialized) {
            this.frameWidth = w;
            this.frameHeight = h;
            nativeInitializeMatrix(w, h, cameraMatrix, distortCoefficients);
            initialized = true;
        }
    }

    private native int undistortYuv420sp(byte[] nv21, int width, int height,
                                         double[] cameraMatrix, double[] distortParameter);

    private void onOutputBuffer(ByteBuffer buffer, int colorFormat) {
        Logcat.d("RectifyHDecoder", "onBufferUpdated: " + buffer.getClass().getName());
        // Copies the readable bytes between position and limit, which moves the buffer's position
        // to its limit.
        byte[] out = new byte[buffer.limit() - buffer.position()];
        buffer.get(out);

        switch (colorFormat) {
            // Only these two YUV 4:2:0 color formats are passed to the undistort call; any other
            // format is left as decoded.
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible:
                undistortYuv420sp(out, frameWidth, frameHeight,
                        cameraMatrix, distortCoefficients);
                break;
            default:
                break;
        }

        if (enableRecord) {
            writeToFile(out);
        }
    }

    @Override
    protected void feedDecoder(byte[] buff) {
        boolean isKeyFrame = isKeyFrame(buff);
        boolean inputEos = false;

        int inputBufferId = -1;
        int outputBufferId = -1;

        // Each pass waits up to 1000 microseconds for an input slot and then up to 1000
        // microseconds for one output buffer, so output is drained while the loop waits for input
        // space.
        while (!paused && codec != null) {
            try {
                inputBufferId = codec.dequeueInputBuffer(1000);
                Logcat.d("RectifyHDecoder", "inputBufferId: " + inputBufferId
                        + ", isKeyFrame: " + isKeyFrame);
                if (inputBufferId >= 0) {
                    ByteBuffer buffer = codec.getInputBuffer(inputBufferId);
                    if (buffer == null) {
                        // A null input buffer means nothing was queued, so the loop tries again.
                        continue;
                    }
                    buffer.clear();
                    // Once set, this ends the loop after the current pass's output poll, so
                    // exactly one input is queued per call.
                    inputEos = true;
                    if (buff != null) {
                        buffer.put(buff);
                        // Timestamps step by 200 per frame, read by MediaCodec as microseconds:
                        // the first frame gets 200, the second 400.
                        codec.queueInputBuffer(inputBufferId, 0, buff.length, ++frameCount * 200, 0);
                    } else {
                        // A null frame queues an empty buffer flagged as end of stream.
                        codec.queueInputBuffer(inputBufferId, 0, 0, ++frameCount * 200, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                }

                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                outputBufferId = codec.dequeueOutputBuffer(info, 1000);
                Logcat.d("RectifyHDecoder", "outputBufferId: " + outputBufferId);
                if (outputBufferId >= 0) {
                    MediaFormat format = codec.getOutputFormat(outputBufferId);
                    if (!initialized) {
                        // The size comes from the output format, so the native matrix matches what
                        // the decoder actually produced.
                        initializeSize(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
                    }
                    int colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                    onOutputBuffer(codec.getOutputBuffer(outputBufferId), colorFormat);
                    // Passed false because the frame is used as bytes and not rendered to a
                    // surface.
                    codec.releaseOutputBuffer(outputBufferId, false);
                }
                // Keep polling until the input has been queued
                if (inputEos) {
                    break;
                }
            } catch (IllegalStateException e) {
                Logcat.e("RectifyHDecoder", "decodeFrame exception");
                e.printStackTrace();
                // Same recovery as HardwareDecoder: reset, and configure again if a surface is set.
                resetCodec();
                if (mSurface != null) {
                    configureCodec(mSurface);
                    paused = false;
                }
                break;
            }
        }
        Logcat.d("RectifyHDecoder", "decode end>>>>>>>>>>" + this);
    }
}
