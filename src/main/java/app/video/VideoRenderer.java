/*
 * Decodes an H.264 or H.265 stream onto a Surface with MediaCodec. onFrame collects parameter sets
 * until the set needed for the detected codec is complete, then configures the decoder and starts
 * a single background thread. Later frames go onto a concurrent queue, which that thread packs
 * into codec input buffers while rendering every decoded output buffer. stop clears a volatile
 * flag; the thread then leaves its loop and releases the codec itself.
 */
package app.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedDeque;

import app.data.ByteCodec;

public final class VideoRenderer {
    private static final String[] excludedCodecs = {};

    private final Surface surface;
    private final int width;
    private final int height;
    private final Thread decodeThread = new Thread() {
        @Override
        public void run() {
            // pending holds a frame that did not fit into the last input buffer; a new frame is
            // polled only when it is empty, so no frame is skipped.
            byte[] pending = null;
            try {
                while (running) {
                    if (pending == null) {
                        pending = frameQueue.poll();
                    }
                    pending = feedInput(pending);
                    drainOutput();
                }

                releaseCodec();
            } catch (Throwable e) {
                e.printStackTrace();
                try {
                    releaseCodec();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    };
    /**
     * Volatile because stop is called from another thread than the decode loop that reads it.
     */
    private volatile boolean running = true;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private final ConcurrentLinkedDeque<byte[]> frameQueue = new ConcurrentLinkedDeque<>();
    private boolean useNamedCodec = false;
    private String selectedCodecName = null;
    private String mimeType;
    //0: unknown, 1: h.264: 2: h.265
    private int codecType;
    private byte[] sps;
    private byte[] pps;
    private byte[] vps;
    private MediaCodec codec;

    public VideoRenderer(Surface surface, int frameWidth, int frameHeight) {
        this.surface = surface;
        this.codecType = 0;
        this.width = frameWidth;
        this.height = frameHeight;
    }

    private boolean isReady() {
        // H.264 needs SPS and PPS; H.265 also needs a VPS. With codecType 0 nothing has been
        // stored, so this is false.
        return sps != null && pps != null && (codecType == 1 || vps != null);
    }

    private void selectCodec() {
        MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
        // The inner break leaves only the type loop, so selectedCodecName ends as the last
        // matching decoder in the list.
        for (MediaCodecInfo codecInfo : list.getCodecInfos()) {
            if (codecInfo.isEncoder()) {
                continue;
            }

            String codecName = codecInfo.getName();
            if (isExcluded(codecName)) {
                // Any name matching excludedCodecs makes createCodec pick by name instead of by
                // MIME type.
                useNamedCodec = true;
                continue;
            }

            String[] lst = codecInfo.getSupportedTypes();
            for (String type : lst) {
                if (type.equalsIgnoreCase(mimeType)) {
                    selectedCodecName = codecName;
                    Log.d("VideoRender", "codec name: " + codecName);
                    break;
                }
            }
        }
    }

    private void configureCodec() {
        // Only types 1 and 2 reach here, because onFrame stores nothing until detectCodecType
        // succeeds.
        mimeType = codecType == 1 ? "video/avc" : "video/hevc";
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        // Example: 1280x720 allows input buffers of up to 921600 bytes.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height);
        format.setInteger(MediaFormat.KEY_MAX_HEIGHT, height);
        format.setInteger(MediaFormat.KEY_MAX_WIDTH, width);
        Log.d("VideoRender", "width: " + width + " height:" + height + " mime:" + mimeType + " encode:" + codecType);

        Log.d("VideoRender", "sps: " + ByteCodec.toHex(sps));
        Log.d("VideoRender", "pps: " + ByteCodec.toHex(pps));
        if (codecType == 1) {
            // The stored parameter sets, including their leading four bytes, are passed as
            // codec-specific data. H.264 uses separate csd-0 and csd-1 entries, while H.265
            // expects VPS, SPS and PPS concatenated in csd-0.
            format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
        } else {
            Log.d("VideoRender", "vps: " + ByteCodec.toHex(vps));
            final byte[] csd = new byte[vps.length + sps.length + pps.length];
            System.arraycopy(vps, 0, csd, 0, vps.length);
            System.arraycopy(sps, 0, csd, vps.length, sps.length);
            System.arraycopy(pps, 0, csd, vps.length + sps.length, pps.length);
            format.setByteBuffer("csd-0", ByteBuffer.wrap(csd));
        }

        try {
            // Errors are printed and the created codec is released. The decode thread then never
            // starts, and frames passed to
            // onFrame stay queued.
            codec = createCodec();
            codec.configure(format, surface, null, 0);
            Log.v("VideoRender", "coder:" + codec.getName());
            codec.start();
            Log.d("VideoRender", "coder ok");
            startDecodeThread();
        } catch (Throwable e) {
            e.printStackTrace();
            if (codec != null) {
                codec.release();
                codec = null;
            }
        }
    }

    private byte[] feedInput(byte[] data) {
        while (data != null) {
            // Waits up to 10 ms; if no input buffer is free, the current frame is returned and
            // retried on the next loop pass.
            int inputIndex = codec.dequeueInputBuffer(10000);
            if (inputIndex < 0) {
                break;
            }

            ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);

            ((Buffer) inputBuffer).clear();
            int total = 0;
            // pack as many queued frames as fit into one input buffer
            while (data != null && inputBuffer.remaining() > data.length) {
                inputBuffer.put(data, 0, data.length);
                total += data.length;
                data = frameQueue.poll();
            }

            // Each packed buffer is queued with timestamp 0 and the key-frame flag.
            codec.queueInputBuffer(inputIndex, 0, total, 0,
                    MediaCodec.BUFFER_FLAG_KEY_FRAME);
        }

        // The frame that did not fit, or null once the queue is drained.
        return data;
    }

    public void stop() {
        running = false;
    }

    private boolean isExcluded(String codecName) {
        for (String skipped : excludedCodecs) {
            if (codecName.contains(skipped)) {
                return true;
            }
        }

        return false;
    }

    private boolean detectCodecType(byte tag) {
        // The tag is byte 4, right after a four-byte start code. An H.264 SPS header is 0x67 and a
        // PPS header is 0x68.
        boolean h264 = tag == 0x67 || tag == 0x68;
        if (h264) {
            codecType = 1;
        } else {
            // These H.265 header bytes give NAL types 32, 33 and 34, the VPS, SPS and PPS: 0x40
            // gives 32 and 0x44 gives 34.
            boolean h265 = tag == 0x40
                    || tag == 0x42
                    || tag == 0x43
                    || tag == 0x44
                    || tag == 0x45;
            if (h265) {
                codecType = 2;
            }
        }

        // Once codecType is set, this returns true for every later frame, even one whose tag
        // matches neither list.
        return codecType == 1 || codecType == 2;
    }

    private void drainOutput() {
        MediaCodec decoder = codec;
        MediaCodec.BufferInfo buffer = bufferInfo;
        // The first dequeue waits 10 ms; the loop then drains the remaining ready buffers without
        // waiting. Negative status codes end the loop.
        int index = decoder.dequeueOutputBuffer(buffer, 10000);
        while (index >= 0) {
            // Passing true renders the buffer to the surface.
            codec.releaseOutputBuffer(index, true);
            decoder = codec;
            buffer = bufferInfo;
            index = decoder.dequeueOutputBuffer(buffer, 0);
        }
    }

    private MediaCodec createCodec() throws IOException {
        MediaCodec decoder;
        selectCodec();
        if (useNamedCodec) {
            if (selectedCodecName == null) {
                throw new IOException("no proper codec");
            }

            decoder = MediaCodec.createByCodecName(selectedCodecName);
        } else {
            decoder = MediaCodec.createDecoderByType(mimeType);
        }

        return decoder;
    }

    private void storeParameterSet(byte[] data) {
        if (codecType == 1) {
            // The low five bits give the H.264 NAL type: 0x67 & 0x1f = 7 is the SPS and 0x68 &
            // 0x1f = 8 is the PPS. Other types are ignored, so ordinary frames that arrive before
            // the decoder is ready are dropped.
            switch (data[4] & 0x1f) {
                case 7:
                    sps = data;
                    break;
                case 8:
                    pps = data;
                    break;
            }
        } else {
            // The H.265 NAL type is bits 1 to 6: (0x42 >> 1) & 0x3f = 33, the SPS.
            switch ((data[4] >> 1) & 0x3f) {
                case 32:
                    vps = data;
                    break;
                case 33:
                    sps = data;
                    break;
                case 34:
                    pps = data;
                    break;
            }
        }
    }

    private void releaseCodec() {
        if (codec != null) {
            try {
                codec.stop();
            } finally {
                codec.release();
                frameQueue.clear();
                codec = null;
            }
        }
    }

    private void startDecodeThread() {
        // decodeThread is a single Thread object, so this may run only once. configureCodec is
        // reached at most once, because isReady cannot become false again after it turns true.
        decodeThread.start();
    }

    /**
     * Every frame must have at least five bytes, since byte 4 is read. Once ready, all frames are
     * queued without inspection, and they are decoded only after the decoder has started.
     */
    public void onFrame(byte[] data) {
        if (this.isReady()) {
            frameQueue.add(data);
        } else if (this.detectCodecType(data[4])) {
            this.storeParameterSet(data);
            if (this.isReady()) {
                this.configureCodec();
            }
        }
    }
}
