/*
 * Decodes H.264 or H.265 frames with an Android MediaCodec and renders them straight to a Surface.
 * The codec is created with a placeholder 320x240 format at construction but is only configured
 * and started in setSurface, which also clears paused. While paused is false, dumpFrame feeds one
 * frame at a time through feedDecoder. Surface loss, onStop and release set paused and then stop,
 * reset or free the codec. dumpFrame, onSurfaceDestroyed, onStop and release touch the codec under
 * lock, while setSurface runs without it.
 */
package com.selrevio.imagetransmission.decoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.selrevio.imagetransmission.log.Logcat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class HardwareDecoder extends BaseDecoder {
    protected MediaCodec codec;
    protected MediaFormat format;
    /**
     * Starts true and is cleared by setSurface or by a reconfigure in feedDecoder. resetCodec sets it again.
     */
    protected volatile boolean paused = true;
    private final Object lock = new Object();
    /**
     * Drives the synthetic presentation times: each queued input gets ++inputCount*200
     * microseconds, so 200, 400, 600 and so on.
     */
    private int inputCount = 0;
    private long lastInputTime = 0;

    public HardwareDecoder(Context context, int encodeMime) {
        super(context, encodeMime);
        this.mEncodeMime = encodeMime;
        mDecodeType = 0;
        createCodec(encodeMime);
    }

    private void createCodec(int encodeMime) {
        // Any encodeMime other than ENCODE_MIME_H265 selects H.264 (AVC).
        String mime = MediaFormat.MIMETYPE_VIDEO_AVC;
        if (encodeMime == BaseDecoder.ENCODE_MIME_H265) {
            mime = MediaFormat.MIMETYPE_VIDEO_HEVC;
        }
        // 创建媒体的具体格式, 分辨率先写成320x240
        format = MediaFormat.createVideoFormat(mime, 320, 240);
        try {
            // If creation fails, codec stays null, and the null checks in feedDecoder,
            // configureCodec, resetCodec, onStop and onSurfaceDestroyed then skip all codec work.
            codec = MediaCodec.createDecoderByType(mime);
            // 打印解码器支持颜色格式
            MediaCodecInfo.CodecCapabilities codecCapabilities = codec.getCodecInfo().getCapabilitiesForType(mime);
            Logcat.d("HardDecoder", "colorFormats: " + Arrays.toString(codecCapabilities.colorFormats));
        } catch (IOException e) {
            e.printStackTrace();
            IDecodeListener listener = mDecodeListener;
            if (listener != null)
                listener.onDecodeFailed(0, 1);
        }
    }

    private void releaseCodec() {
        // 释放解码器
        Logcat.d("HardDecoder", "release decoder start");
        resetCodec();
        if (codec != null) {
            codec.release();
            codec = null;
        }
        Logcat.d("HardDecoder", "release decoder end");
    }

    @Override
    public void onSurfaceDestroyed(Surface surface) {
        super.onSurfaceDestroyed(surface);
        Logcat.d("HardDecoder", "onSurfaceDestroy, surface: " + surface);
        // Setting paused before taking the lock makes any feedDecoder that gets the lock
        // afterwards leave its loop at once.
        paused = true;
        synchronized (lock) {
            if (codec != null) {
                try {
                    codec.flush();
                    resetCodec();
                    codec.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean isKeyFrame(byte[] data) {
        boolean isKey = false;
        if (data != null) {
            // data[4] is read as the NAL unit header, the byte after a four-byte start code, so
            // shorter data cannot hold one.
            if (data.length < 5) return false;
            if (mEncodeMime == BaseDecoder.ENCODE_MIME_H265) {
                // 从data[4]中解析出当前是I帧还是P帧
                int temp = (data[4] & 0x7E) >> 1;
                if ((temp >= 16 && temp <= 21)) {
                    // I帧
                    isKey = true;
                }
            } else {
                int type = 0xFF & data[4];
                Logcat.d("HardDecoder", "type: " + type);
                // Only the exact byte 0x65 counts as key: H.264 NAL type 5 (IDR) with nal_ref_idc
                // 3.
                if (type == 0x65) isKey = true;
            }
        }
        return isKey;
    }

    @Override
    public void onStop() {
        super.onStop();
        // 重置解码器
        synchronized (lock) {
            if (codec != null) {
                codec.stop();
            }
            resetCodec();
        }
    }

    @Override
    public void dumpFrame(byte[] data) {
        super.dumpFrame(data);
        long now = System.currentTimeMillis();
        Logcat.d("HardDecoder", "diff >>>>>>>> " + (now - lastInputTime) + ", length: " + data.length);
        // Frames that arrive while paused are dropped, not buffered; lastInputTime still advances.
        if (!paused) {
            synchronized (lock) {
                feedDecoder(data);
            }
        }
        lastInputTime = now;
    }

    @Override
    public void release() {
        super.release();
        paused = true;
        synchronized (lock) {
            Logcat.d("HardDecoder", "release in sync lock");
            paused = true;
            // releaseCodec resets, releases and nulls the codec. After that, configureCodec skips
            // its work, so a later setSurface does not bring decoding back.
            releaseCodec();
            format = null;
        }
    }

    protected void resetCodec() {
        Logcat.d("HardDecoder", "resetDecoder start");
        if (codec != null) {
            // MediaCodec.reset returns the codec to its uninitialized state, so it must be
            // configured again before any more input is accepted.
            paused = true;
            try {
                codec.reset();
            } catch (MediaCodec.CodecException e) {
                Logcat.d("HardDecoder", "failed to reset decoder", e);
            }
        }
        Logcat.d("HardDecoder", "resetDecoder end");
    }

    protected void feedDecoder(byte[] data) {
        boolean hasFeed = false;
        // 检查此帧是否是I帧
        boolean isKeyFrame = isKeyFrame(data);
        // The loop runs until one input buffer is queued. If none frees within 1000 µs, it still
        // drains one output buffer and tries again, so a busy codec can keep this thread, and the
        // lock, for several rounds.
        while (!paused && codec != null) {
            try {
                // 查询解码器的输入video buffer是否可用
                int inputBufferId = codec.dequeueInputBuffer(1000);
                Logcat.d("HardDecoder", "inputBufferId: " + inputBufferId + ", isKeyFrame: " + isKeyFrame);
                if (inputBufferId >= 0) {
                    ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferId);
                    if (inputBuffer == null) continue;
                    inputBuffer.clear();
                    if (data != null) {
                        inputBuffer.put(data);
                        codec.queueInputBuffer(inputBufferId, 0, data.length, ++inputCount * 200, 0);
                    } else {
                        // Null data queues an empty buffer flagged as end of stream.
                        codec.queueInputBuffer(inputBufferId, 0, 0, ++inputCount * 200, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                    hasFeed = true;
                }
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // 查询解码器的输出video buffer是否可用
                int outputBufferId = codec.dequeueOutputBuffer(info, 1000);
                Logcat.d("HardDecoder", "outputBufferId: " + outputBufferId);
                // At most one output buffer is released per round; passing true renders it to the
                // configured Surface.
                if (outputBufferId >= 0) {
                    ByteBuffer outputBuffer = codec.getOutputBuffer(outputBufferId);
                    MediaFormat outputFormat = codec.getOutputFormat(outputBufferId);
                    // 释放buffer并渲染
                    codec.releaseOutputBuffer(outputBufferId, true);
                }
                if (hasFeed) break;
            } catch (IllegalStateException e) {
                Logcat.e("HardDecoder", "decodeFrame exception");
                // resetCodec leaves paused true. It is cleared again once the codec is
                // configured with a live surface; otherwise feeding stays off until setSurface.
                resetCodec();
                if (mSurface != null) {
                    configureCodec(mSurface);
                    paused = false;
                }
                break;
            }
        }
        Logcat.d("HardDecoder", "decode end>>>>>>>>>>");
    }

    @Override
    public void setSurface(Surface surface) {
        super.setSurface(surface);
        // The codec is reset first because MediaCodec.configure is only valid in the uninitialized
        // state; this also covers a codec stopped by onSurfaceDestroyed.
        paused = true;
        resetCodec();
        Logcat.d("HardDecoder", "onSurfaceCreate, mDecoder: " + codec);
        configureCodec(surface);
        // paused is cleared even when configureCodec only logged a failure; feedDecoder then meets
        // an IllegalStateException and takes its reset-and-reconfigure path.
        paused = false;
    }

    protected void configureCodec(Surface surface) {
        if (codec != null) {
            try {
                // The format still carries the placeholder 320x240 size, and flags 0 configures
                // the codec for decoding rather than encoding.
                codec.configure(format, surface, null, 0 /* flags */);
                codec.start();
            } catch (IllegalArgumentException | IllegalStateException e) {
                Logcat.e("HardDecoder", "failed to config decoder!", e);
            }
        }
    }
}
