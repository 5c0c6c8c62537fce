/*
 * Buffers encoded frames and paces them into a decoder. Subclasses add FrameData through
 * enqueueFrame, and a DecodeLoop started on the ThreadHub executor in the constructor takes frames
 * one at a time and calls the subclass's decodeFrame. It then sleeps for a delay worked out from
 * the next frame's gap, the decode time and the queue depth thresholds in DecodeConfig, and when
 * too much is queued it drops frames the decoder does not report as key frames. Separately, byte
 * arrays given to feedFrame travel through a FrameDispatcher thread to the FrameListener; that
 * thread exists only after setFrameListener. reset stops both loops and zeroes the counters.
 */
package com.selrevio.imagetransmission.decoder;

import com.selrevio.imagetransmission.connection.FrameListener;
import com.selrevio.imagetransmission.log.Logcat;
import util.ThreadHub;

import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public abstract class BaseDecoderWrapper {
    /**
     * Shared by enqueueFrame and the DecodeLoop; its monitor is also held while the loop computes
     * and sleeps its delay.
     */
    private final BlockingQueue<FrameData> frameQueue = new LinkedBlockingDeque<>();
    private int connectionType;
    private FrameDispatcher frameThread;
    private FrameListener frameListener;
    private Executor executor;
    protected BaseDecoder decoder;
    private DecodeLoop decodeThread;
    private DecodeConfig decodeConfig;
    private final int decodeLevel = 4;
    protected long lastFrameTime = 0;
    /**
     * Copied from the decoder in the constructor and in setDecoder; the loop here only logs it.
     */
    private volatile int decodeType;
    protected int frameCount = 0;
    protected int skipCount = 0;

    public BaseDecoderWrapper(BaseDecoder decoder, int connectionType) {
        this.connectionType = connectionType;
        executor = ThreadHub.getInstance().getExecutor();
        this.decoder = decoder;
        if (decoder != null) {
            decodeType = decoder.getDecodeType();
        }
        decodeConfig = new DecodeConfig();
        decodeThread = new DecodeLoop();
        executor.execute(decodeThread);
    }

    public void onData(byte[] data) {

    }

    public void onFragment(byte[] data, int rtpTimestamp) {

    }

    public void onPacket(byte[] data, int rtpTimestamp) {

    }

    // 判断是否为I帧
    private boolean checkKeyFrame(byte[] data) {
        // Without a decoder every frame counts as non-key, so either purge pass below would empty
        // the queue.
        if (decoder == null) return false;
        return decoder.isKeyFrame(data);
    }

    protected void feedFrame(byte[] data) {
        // Data is silently dropped until setFrameListener has created the dispatcher.
        if (frameThread != null) frameThread.enqueue(data);
    }

    protected void enqueueFrame(FrameData frame) {
        frameQueue.add(frame);
    }

    protected abstract long decodeFrame(byte[] data);

    /**
     * Both loops end after their current poll once their flags are set. setFrameListener will not
     * build a new dispatcher afterwards, because frameThread stays non-null.
     */
    public void reset() {
        if (decodeThread != null) {
            decodeThread.stop();
        }
        frameQueue.clear();
        skipCount = 0;
        lastFrameTime = 0;
        frameCount = 0;
        if (frameThread != null) {
            frameThread.stop();
        }
    }

    public int getFrameCount() {
        return frameCount;
    }

    public long getLastFrameTime() {
        return lastFrameTime;
    }

    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
        // Only the first call creates and starts the dispatcher; later calls just swap the
        // listener, which the dispatcher reads on every frame.
        if (frameThread == null) {
            frameThread = new FrameDispatcher(new WeakReference<>(this));
            executor.execute(frameThread);
        }
    }

    public void setDecoder(BaseDecoder decoder) {
        this.decoder = decoder;
        if (decoder != null) this.decodeType = decoder.getDecodeType();
    }

    public void setDecodeConfig(DecodeConfig config) {
        this.decodeConfig = config;
    }

    private class DecodeLoop implements Runnable {
        private volatile boolean stopped = false;

        public void stop() {
            stopped = true;
        }

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted() && !stopped) {
                try {
                    // The timeout is 300 microseconds, so an idle loop wakes very often; null
                    // means nothing arrived, and the loop rechecks its stop conditions.
                    FrameData frameData = frameQueue.poll(300, TimeUnit.MICROSECONDS);
                    if (frameData == null) continue;
                    // The returned value is treated as elapsed decode time in milliseconds and is
                    // subtracted from the wait below.
                    long decodeTime = decodeFrame(frameData.getData());
                    int queueSize = frameQueue.size();
                    Logcat.d("BaseDecoderWrapper", "connectionType: " + connectionType + ", queueSize: " + queueSize);
                    // 连接类型为2时不做延时处理，只在积压过多时丢弃非I帧
                    if (connectionType == 2) {
                        // With more than 30 frames waiting, every non-key frame is removed and
                        // each kept key frame's gap is set to 0, so decoding resumes at the oldest
                        // key frame with no wait. LinkedBlockingDeque's weakly consistent iterator
                        // allows removal during this loop.
                        if (queueSize > 30) {
                            for (FrameData frame : frameQueue) {
                                if (!checkKeyFrame(frame.getData())) {
                                    // 需要将P帧等丢弃
                                    frameQueue.remove(frame);
                                } else {
                                    frame.rtpTimestamp = 0;
                                }
                            }
                        }
                        continue;
                    }

                    // LinkedBlockingDeque uses its own internal lock, so holding this monitor does
                    // not block enqueueFrame; it only excludes other code that synchronizes on
                    // frameQueue.
                    synchronized (frameQueue) {
                        long sleepTime = 0;
                        Logcat.d("BaseDecoderWrapper", "queueSize: " + queueSize + ", mDecodeType: " + decodeType + ", decodeTime: " + decodeTime);
                        Logcat.d("BaseDecoderWrapper", "decode config: " + decodeConfig);
                        if (queueSize > 0) {
                            // 如果缓存队列中已有帧，直接使用缓存中的数据计算sleep time
                            FrameData firstFrame = frameQueue.peek();
                            if (firstFrame == null) continue;
                            // rtpTimestamp is used as a delay before that frame, not as an
                            // absolute time; after scaling, it reaches Thread.sleep as
                            // milliseconds.
                            int rtpTS_diff = firstFrame.getRtpTimestamp();
                            sleepTime = rtpTS_diff;
                            sleepTime -= decodeTime;
                            Logcat.d("BaseDecoderWrapper", "queueSize: " + queueSize + ", rtpDiff: " + rtpTS_diff + ", decodeTime: " + decodeTime + ", sleepTime: " + sleepTime);
                            // Thresholds are tested in order, and each rate is truncated to
                            // hundredths before scaling. Example: gap 40 minus decode time 10
                            // gives 30; with queueSize at or under cacheL1 and rate1 0.8,
                            // (30*80)/100 = 24 ms.
                            if (queueSize <= decodeConfig.getCacheL1()) {
                                sleepTime = (sleepTime * (int) (decodeConfig.getDecodeRate1() * 100)) / 100;
                            } else if (queueSize <= decodeConfig.getCacheL2()) {
                                sleepTime = (sleepTime * (int) (decodeConfig.getDecodeRate2() * 100)) / 100;
                            } else if (queueSize <= decodeConfig.getCacheL3()) {
                                sleepTime = (sleepTime * (int) (decodeConfig.getDecodeRate3() * 100)) / 100;
                            } else if (queueSize > decodeConfig.getCacheL4()) {
                                // 开始追数据
                                sleepTime = 0;
                                // Between cacheL4 and cacheL5 the loop decodes with no wait to
                                // catch up. Above cacheL5 it runs the same key-frame purge as the
                                // connection type 2 path, and the delay becomes the new head's
                                // gap. That gap is 0 when the head is a kept key frame, and the
                                // delay stays 0 if the purge empties the queue.
                                if (queueSize > decodeConfig.getCacheL5()) {
                                    // 缓存达到阈值，缓存数据都丢掉，直接从I帧开始
                                    for (FrameData frame : frameQueue) {
                                        if (!checkKeyFrame(frame.getData())) {
                                            // 需要将P帧等丢弃
                                            frameQueue.remove(frame);
                                        } else {
                                            // 重置I帧rtpTS
                                            frame.rtpTimestamp = 0;
                                        }
                                    }

                                    FrameData newFrontFrame = frameQueue.peek();
                                    if (newFrontFrame != null) {
                                        sleepTime = newFrontFrame.getRtpTimestamp();
                                    }
                                }
                            } else {
                                // 缓存在处理阈值之内，按照rtp时间差计算
                                sleepTime = (rtpTS_diff * (int) (decodeConfig.getDecodeRate4() * 100)) / 100;
                            }
                            // Sizes above cacheL3 but not above cacheL4 reach the last branch,
                            // which scales the raw gap by rate4 without subtracting decode time.
                            Logcat.d("BaseDecoderWrapper", "final sleep time: " + sleepTime);
                            // A delay of zero or less (decoding took longer than the gap) or of
                            // 300 ms or more is skipped rather than slept.
                            if (sleepTime > 0 && sleepTime < 300) Thread.sleep(sleepTime);
                        } else {
                            // 缓存队列中没有数据，使用当前帧rtp时间和解码时间来计算sleep时间
                            int rtpTS_diff = frameData.getRtpTimestamp();
                            // With nothing queued, the current frame's own gap is used, and a gap
                            // outside 1..299 leaves the decode time itself as the base. Example:
                            // gap 33, decode 8, rate1 1.0 gives 25 ms; gap 0, decode 8 gives 8 ms.
                            sleepTime = decodeTime;
                            Logcat.d("BaseDecoderWrapper", "rtpDiff: " + rtpTS_diff + ", decodeTime: " + sleepTime);
                            if (rtpTS_diff > 0 && rtpTS_diff < 300)
                                sleepTime = rtpTS_diff - decodeTime;
                            sleepTime = (sleepTime * (int) (decodeConfig.getDecodeRate1() * 100)) / 100;
                            Logcat.d("BaseDecoderWrapper", "sleepTime: " + sleepTime);
                            if (sleepTime > 0 && sleepTime < 300) Thread.sleep(sleepTime);
                        }
                    }
                } catch (InterruptedException e) {
                    // poll and sleep clear the interrupt flag when they throw, so the loop keeps
                    // running after an interrupt until stop is called.
                    e.printStackTrace();
                    Logcat.d("BaseDecoderWrapper", "frame thread interrupted");
                }
            }
        }
    }

    private static class FrameDispatcher implements Runnable {
        private final BlockingQueue<byte[]> dataQueue = new LinkedBlockingDeque<>();
        private BaseDecoderWrapper owner;
        private volatile boolean stopped = false;

        FrameDispatcher(WeakReference<BaseDecoderWrapper> ref) {
            // The owner is read from the weak reference once and then kept in a plain field for
            // the dispatcher's lifetime.
            owner = ref.get();
        }

        public void stop() {
            // Frames not yet delivered are discarded; the loop exits after its current poll.
            dataQueue.clear();
            stopped = true;
        }

        void enqueue(byte[] frame) {
            dataQueue.add(frame);
        }

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted() && !stopped) {
                try {
                    // Returns null after 300 µs without data, and that null is skipped.
                    byte[] frame = dataQueue.poll(300, TimeUnit.MICROSECONDS);
                    if (frame == null) continue;
                    if (owner != null && owner.frameListener != null) {
                        // onFrame runs on the dispatcher thread, not on the thread that called
                        // feedFrame.
                        owner.frameListener.onFrame(frame);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Pairs a frame with the gap the decode loop waits before it; the field is not final because
     * the loop zeroes it on key frames kept by a purge.
     */
    public static class FrameData {
        private byte[] data;
        private int rtpTimestamp;

        public FrameData(byte[] data, int rtpTimestamp) {
            this.data = data;
            this.rtpTimestamp = rtpTimestamp;
        }

        public int getRtpTimestamp() {
            return rtpTimestamp;
        }

        public byte[] getData() {
            return data;
        }
    }
}
