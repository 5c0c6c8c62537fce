/*
 * Turns a raw H.264 byte stream into decoded frames for a listener and an encoder. feed pushes
 * bytes into a ring buffer and schedules checkBufferTask on a single-thread executor. That task
 * reads 2 KB chunks, cuts the data at start codes and decodes each unit to I420. publishFrame
 * reports size changes, writes at most one JPEG snapshot when a stream is set, and queues the
 * frame. EncodeThread, launched by start3, takes queued frames, hands them to the listener and,
 * while recording, to the encoder, pacing itself by how long the queue is. stop ends the thread,
 * clears the queue, finishes recording and releases the decoder.
 */
package app.video.h264;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.shenyaocn.android.Encoder.AvcEncoder;
import com.shenyaocn.android.OpenH264.ByteArrayOutputStream;
import com.shenyaocn.android.OpenH264.CircularByteBuffer;
import com.shenyaocn.android.OpenH264.Decoder;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.model.BytePayload;
import app.yuv.YuvConverter;

public class H264Recorder {
    /**
     * A single thread runs every decode pass and the decoder release in submission order, so the
     * decoder is never used by two threads at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds 512 KB of received bytes between feed and the decode task.
     */
    private final CircularByteBuffer circularByteBuffer = new CircularByteBuffer(1024 * 512);
    private final byte[] separator = new byte[]{0, 0, 0, 1};

    private RecorderListener listener;
    private OutputStream snapshotStream = null;
    private String snapshotPath = "";
    private Decoder decoder;
    private int width = 0, height = 0;
    /**
     * Volatile so the encode thread sees stop clearing the flag.
     */
    private volatile boolean running = false;

    private AvcEncoder encoder = new AvcEncoder();
    private final Queue<BytePayload> frameQueue = new LinkedList<>();
    private final Object mLock = new Object();

    private boolean started = false;
    private EncodeThread encodeThread;

    private Runnable checkBufferTask = new Runnable() {
        private final byte[] readBuffer = new byte[1024 * 2];
        private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

        @Override
        public void run() {
            // A pass runs only while more than one 2 KB chunk is buffered. Smaller remainders wait
            // for a later feed.
            while (circularByteBuffer.available() > readBuffer.length) {
                // Read the next chunk
                int bytesReceived = circularByteBuffer.get(readBuffer);
                // A chunk no longer than the start code cannot hold a unit, so the pass ends.
                if (bytesReceived <= separator.length)
                    return;

                try {
                    frame.write(readBuffer, 0, bytesReceived);

                    // Decode every complete unit between two start codes
                    final byte[] frameData = frame.getBuf();
                    final int frameLength = frame.getCount();
                    int lastSeparatorIndex = YuvConverter.indexOfBytes(frameData, frameLength, 0, separator);
                    if (lastSeparatorIndex != -1) {
                        while (true) {
                            // Example: start codes at 0, 100 and 250 in a 300-byte frame give the
                            // units [0,100) and [100,250). Each unit keeps its own leading start
                            // code.
                            int nextSeparatorIndex = YuvConverter.indexOfBytes(frameData, frameLength, lastSeparatorIndex + separator.length, separator);
                            if (nextSeparatorIndex != -1) {
                                byte[] frameReady = Arrays.copyOfRange(frameData, lastSeparatorIndex, nextSeparatorIndex);
                                decodeFrame(frameReady, frameReady.length);
                                lastSeparatorIndex = nextSeparatorIndex;
                            } else {
                                break;
                            }
                        }
                    }
                    // Keep the bytes from the last start code on for the next pass
                    lastSeparatorIndex = YuvConverter.lastIndexOfBytes(frameData, frameLength, separator);
                    byte[] temp = frame.toByteArray();
                    frame.reset();
                    frame.write(temp, lastSeparatorIndex, temp.length - lastSeparatorIndex);

                } catch (Exception e) {
                    //ignore
                }
            }
        }
    };

    private class EncodeThread extends Thread {
        @Override
        public void run() {
            // Deliver queued frames to the listener and the encoder
            try {
                while (!isInterrupted() && H264Recorder.this.running) {
                    final long frameStart = System.currentTimeMillis();
                    BytePayload buffer = null;
                    synchronized (frameQueue) {
                        // The loop re-checks after each wake-up because stop notifies while the
                        // queue may be empty. The return then ends the thread without polling.
                        while (frameQueue.size() == 0) {
                            frameQueue.wait();
                            if (isInterrupted() || !H264Recorder.this.running) return;
                        }
                        buffer = frameQueue.poll();
                    }
                    if (buffer != null) {
                        synchronized (mLock) {
                            if (listener != null) listener.onEncodedFrame(buffer.bytes, buffer.offset, buffer.length);
                        }
                        if (encoder.isOpened())
                            encoder.putFrame420(buffer.bytes, buffer.offset, buffer.length);
                    }

                    // Pace at 25 fps, faster when the queue backs up and slower when it runs low
                    int currSize = frameQueue.size();
                    // The base delay is 40 ms, or 25 fps. With more than three frames queued it
                    // drops to 28 ms, and with fewer than three it rises to 66 ms.
                    int t = 1000 / 25;
                    if (currSize > 3)
                        t = 1000 / 35;
                    else if (currSize < 3)
                        t = 1000 / 15;

                    // Work time is subtracted, so a 10 ms frame at the 28 ms pace sleeps 18 ms.
                    // Work that runs over the budget skips the sleep.
                    long elapsed = System.currentTimeMillis() - frameStart;
                    if ((t - elapsed) > 0)
                        Thread.sleep(t - elapsed);
                }
            } catch (InterruptedException ignore) {
            }
        }
    }

    public interface RecorderListener {
        void onStarted();
        void onEncodedFrame(final byte[] bytes, final int offset, final int length);
        void onSizeChanged(int id, int is);
        void onSnapshotSaved(final String path);
        void onRecordFinished(final String path);
    }

    public boolean isRecording() {
        return encoder.isOpened();
    }

    /**
     * Each call past 2 KB schedules another pass. Passes run one after another, and later ones
     * just find less data.
     */
    public void feed(byte bArr[], int offset, int length) {
        circularByteBuffer.put(bArr, offset, length);
        try {
            if (circularByteBuffer.available() > 1024 * 2) {
                executor.execute(checkBufferTask);
            }
        } catch (Exception e) {
            //ignore
        }
    }

    public void setListener(RecorderListener listener) {
        this.listener = listener;
    }


    /**
     * Resetting the size forces the first decoded frame to report onSizeChanged.
     */
    public void start3() {
        started = true;
        running = true;
        width = 0;
        height = 0;

        synchronized (mLock) {
            if (listener != null) listener.onStarted();
        }

        encodeThread = new EncodeThread();
        encodeThread.start();
    }

    /**
     * Order matters here. The interrupt and notify wake the encode thread, join waits for it to
     * end, and only then is the queue cleared and recording finished.
     */
    public void stop() {
        started = false;
        running = false;
        if (encodeThread != null) {
            encodeThread.interrupt();
            synchronized (frameQueue) {
                frameQueue.notify();
            }
            try {
                encodeThread.join();
            } catch (InterruptedException ignore) {
            }
            encodeThread = null;
        }
        synchronized (frameQueue) {
            frameQueue.clear();
        }
        if (isRecording()) finishRecording();
        // The decoder is released on the executor thread, after any decode already under way.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (decoder != null)
                    decoder.destroy();
            }
        });
    }

    /**
     * Returns early when the encoder is closed, so repeated calls report onRecordFinished once.
     */
    public void finishRecording() {
        if (!encoder.isOpened())
            return;
        encoder.close();
        if (listener != null) listener.onRecordFinished(encoder.getRecordFileName());
    }

    private void publishFrame(final byte[] data, final int width, final int height, boolean hFlip) {
        // The listener hears only actual dimension changes, for example when 640x480 becomes
        // 320x240.
        if (this.width != width || this.height != height) {
            this.width = width;
            this.height = height;
            synchronized (mLock) {
                if (listener != null)
                    listener.onSizeChanged(this.width, this.height);
            }
        }

        // If the snapshot stream is set, then save current frame to the file
        if (snapshotStream != null) {
            try {
                // An I420 frame needs width*height*3/2 bytes. For 640x480 that is 460800.
                byte[] uv = new byte[width * height * 3 / 2];
                YuvConverter.i420ToNv21(data, uv, width, height);
                YuvImage img = new YuvImage(uv, ImageFormat.NV21, width, height, null);
                Rect rect = new Rect(0, 0, width, height);
                img.compressToJpeg(rect, 90, snapshotStream);
                snapshotStream.flush();
                snapshotStream.close();
                if (listener != null)
                    listener.onSnapshotSaved(snapshotPath);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The stream is cleared even after a failure, so a stream set once yields at most
                // one snapshot attempt.
                snapshotStream = null;
            }
        }

        // Queue the frame for the encode thread
        BytePayload buffer = new BytePayload();
        System.arraycopy(data, 0, data, 0, data.length);

        buffer.bytes = data;
        buffer.offset = width;
        buffer.length = height;
        synchronized (frameQueue) {
            frameQueue.offer(buffer);
            frameQueue.notify();
        }
    }

    /**
     * The decoder is built and created lazily on the first unit, always on the executor thread.
     */
    private void decodeFrame(final byte[] frame, final int frameLength) {
        if (decoder == null)
            decoder = new Decoder();
        if (!decoder.hasCreated())
            decoder.create();

        // When decoding fails, no frame is published and the unit is dropped from this side.
        if (decoder.decodeI420(frame, frameLength)) {
            final int width = decoder.getFrameWidth(), height = decoder.getFrameHeight();
            final int ySize = width * height;
            // For example, 320x240 needs 76800 luma bytes plus 38400 chroma bytes, which is
            // 115200.
            byte[] data = new byte[ySize * 3 / 2];
            decoder.getFrameI420(data);
            publishFrame(data, width, height, false);
            return;
        }
    }
}
