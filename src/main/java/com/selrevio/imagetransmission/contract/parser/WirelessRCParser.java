/*
 * Adds a link watchdog on top of DecoderParser. Every call to parse counts one packet on a
 * HandlerThread that the constructor starts. The thread's handler checks the count every 3000 ms:
 * a count above zero is reset and another check is scheduled, and a count of zero calls the
 * connection listener's onDisconnect. Decoder setup can be postponed through the constructor flag
 * and done later with startDecoding, which reads the decode type from settings.
 */
package com.selrevio.imagetransmission.contract.parser;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.selrevio.imagetransmission.config.SettingsConfig;
import com.selrevio.imagetransmission.connection.FrameListener;
import com.selrevio.imagetransmission.log.Logcat;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

import app.model3.ThermalCameraListener;
import app.rtsp.Lifecycle;
import protocol.ParseResult;

/**
 * for wireless rc
 */
public abstract class WirelessRCParser extends DecoderParser {

    private WatchdogThread watchdogThread;
    private Lifecycle connectionListener;
    protected ParseCallback parseCallback;
    protected ThermalCameraListener statusListener;

    public WirelessRCParser(Context context, boolean setupDecoder) {
        super(context, setupDecoder);
        // The watchdog starts here, for every instance; only release stops it.
        watchdogThread = new WatchdogThread("WirelessRCParser", new WeakReference<>(this));
        watchdogThread.start();
    }

    private void notifyTimeout() {
        if (connectionListener != null) {
            connectionListener.onDisconnect();
        }
    }

    /**
     * channel timeout listener
     * @param listener
     */
    public void setConnectionListener(Lifecycle listener) {
        this.connectionListener = listener;
    }

    /**
     * set camera status listener
     * @param statusListener
     */
    public void setStatusListener(ThermalCameraListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * The decode type is read from settings on every call, so a changed setting applies the next
     * time a decoder is set up.
     */
    protected void setupDecoder(int encodeMime, int resizeWidth, int cameraType) {
        int decodeType;
        decodeType = SettingsConfig.getDecodeType(mContext);
        initDecoder(decodeType, encodeMime, cameraType);
    }

    /**
     * setup decoder with the configured decode type
     * @param encodeMime encode mime of the stream
     * @param resizeWidth passed on to setupDecoder
     */
    public void startDecoding(int encodeMime, int resizeWidth) {
        // Camera type 0 means initDecoder never chooses the rectifying decoder on this path.
        setupDecoder(encodeMime, resizeWidth, 0);
    }

    public ParseResult parse(byte[] data) {
        // This base version only feeds the watchdog and returns null. After release,
        // watchdogThread is null and packets are no longer counted.
        if (watchdogThread != null) {
            watchdogThread.onPackageReceived();
        }
        return null;
    }

    /**
     * set data callback listener
     * @param listener
     */
    public abstract void setFrameListener(FrameListener listener);

    /**
     * set parse callback
     * @param listener
     */
    public void setParseCallback(ParseCallback listener) {
        this.parseCallback = listener;
    }

    @Override
    public void release() {
        super.release();
        // The decoder is released by super.release first; the watchdog is then stopped, so no
        // timeout fires later.
        if (watchdogThread != null) {
            watchdogThread.stopWatchdog();
            watchdogThread = null;
        }
        connectionListener = null;
    }

    /**
     * watchdog for channel
     */
    private static class WatchdogThread extends HandlerThread {

        private final WirelessRCParser parser;
        /**
         * Atomic because parse increments it on the caller's thread while the handler reads and
         * resets it on the watchdog thread.
         */
        private AtomicInteger packageCounter;
        private boolean timedOut;
        private int countSnapshot = -1;
        private Handler handler;

        public WatchdogThread(String name, WeakReference<WirelessRCParser> reference) {
            super(name);
            parser = reference.get();
            packageCounter = new AtomicInteger();
            timedOut = false;
        }

        void stopWatchdog() {
            if (handler != null) {
                handler.removeMessages(100); // MSG_CHECK_PACKAGE
                handler.removeMessages(101); // MSG_WATCHDOG
            }
            // Pending checks are removed before the looper quits, so no check runs after the reset
            // of the counter.
            quit();
            packageCounter.set(0);
            countSnapshot = -1;
            timedOut = false;
        }

        void onPackageReceived() {
            packageCounter.incrementAndGet();
            if (handler != null) {
                // Until onLooperPrepared creates the handler, packets only raise the counter. A
                // check is posted only when none is pending, so a steady stream keeps a single
                // check queued.
                if (!handler.hasMessages(100)) { // MSG_CHECK_PACKAGE
                    handler.sendEmptyMessageDelayed(100, 3000); // MSG_CHECK_PACKAGE
                }
            }
        }

        void onTimeout() {
            timedOut = true;
            if (parser != null) {
                parser.notifyTimeout();
            }
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            // The first check is the 101 message, due 3000 ms after the looper starts, so a link
            // that never sends a packet still times out.
            handler = new WatchdogHandler(new WeakReference<>(this), getLooper());
            handler.removeMessages(101); // MSG_WATCHDOG
            handler.sendEmptyMessageDelayed(101, 3000); // MSG_WATCHDOG
        }

        void resetCounter() {
            packageCounter.set(0);
        }

        static class WatchdogHandler extends Handler {

            WatchdogThread watchdog;

            WatchdogHandler(WeakReference<WatchdogThread> reference, Looper looper) {
                super(looper);
                watchdog = reference.get();
            }

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 101: // MSG_WATCHDOG
                    case 100: { // MSG_CHECK_PACKAGE
                        if (watchdog != null) {
                            int current = watchdog.packageCounter.get();
                            Logcat.d("WirelessRCParser", "package count: " + current);
                            // On timeout no new check is posted. Checking starts again only when
                            // the next packet arrives and onPackageReceived finds nothing pending.
                            // For example, 50 packets by the 3 s check reset the count and
                            // schedule a check at 6 s; if none arrive in between, that check
                            // reports a disconnect.
                            if (current == 0) {
                                // timed out, no packages from channel
                                watchdog.onTimeout();
                            } else {
                                watchdog.resetCounter();
                                removeMessages(100); // MSG_CHECK_PACKAGE
                                sendEmptyMessageDelayed(100, 3000); // MSG_CHECK_PACKAGE
                            }
                        }
                        break;
                    }
                }
            }
        }
    }
}
