package com.ixdenix.jni;

import android.content.Context;
import android.view.View;

import com.selrevio.imagetransmission.connection.ConnectionListener;
import com.selrevio.imagetransmission.connection.FrameListener;

import app.rtsp.SimpleRtspClient;
import app.rtsp2.RtspResponse;

/**
 * RTSP player of RtspVideoView: plays an rtsp:// URL through the app's RTSP client
 * (SimpleRtspClient: OPTIONS, DESCRIBE, SETUP, PLAY, then RTP interleaved on the same TCP link) and
 * hands every received NAL unit, with its start code, to the callback.
 * <p>
 * Status: 0 connected, 1 playing, -1 the session ended (link lost, or a reply it cannot go on
 * from); after -1 the client is stopped and a new one has to be started.
 */
public class RTSPClient {

    public interface Callback {
        void onStatus(int status);

        void onFrame(byte[] data, int offset, int size);
    }

    private final Callback callback;
    private final Context context;
    private SimpleRtspClient client;
    private boolean useTCP = true;
    private volatile boolean closed = false;

    /**
     * The callback is the view that shows the video; its context runs the client.
     */
    public RTSPClient(Callback callback) {
        this.callback = callback;
        this.context = callback instanceof View ? ((View) callback).getContext() : null;
    }

    public synchronized void start(String url) {
        closed = false;
        client = new SimpleRtspClient(context, url, new ConnectionListener() {
            @Override
            public void onConnected(int connectionType) {
                callback.onStatus(0);
            }

            @Override
            public void onDisconnected(int connectionType) {
                end();
            }
        }) {
            @Override
            public void onPlay() {
                super.onPlay();
                callback.onStatus(1);
            }

            @Override
            public void onFailed(int code, String method, RtspResponse response) {
                super.onFailed(code, method, response);
                // 401 and 461 are answered by the client itself (digest login, other transport)
                if (code != 401 && code != 461) {
                    end();
                }
            }
        };
        // the go signal: OPTIONS goes out once the link is up
        client.pause();
        client.addFrameListener(new FrameListener() {
            @Override
            public void onFrame(byte[] frame) {
                if (frame != null) {
                    deliverNalUnits(frame);
                }
            }
        });
    }

    /**
     * Splits an Annex-B access unit at its 4-byte start codes; each NAL unit goes out on its own.
     */
    private void deliverNalUnits(byte[] frame) {
        int start = -1;
        for (int i = 0; i + 3 < frame.length; i++) {
            if (frame[i] == 0 && frame[i + 1] == 0 && frame[i + 2] == 0 && frame[i + 3] == 1) {
                if (start >= 0) {
                    callback.onFrame(java.util.Arrays.copyOfRange(frame, start, i), 0, i - start);
                }
                start = i;
                i += 3;
            }
        }
        if (start >= 0) {
            callback.onFrame(java.util.Arrays.copyOfRange(frame, start, frame.length), 0, frame.length - start);
        }
    }

    private void end() {
        if (stopClient()) {
            callback.onStatus(-1);
        }
    }

    private synchronized boolean stopClient() {
        if (closed || client == null) {
            return false;
        }
        closed = true;
        client.stop();
        return true;
    }

    public void close() {
        stopClient();
    }

    /**
     * The client asks for RTP over the RTSP link (TCP) first and moves to UDP only when the server
     * answers 461; the flag is kept for the next start.
     */
    public void setUseTCP(boolean useTCP) {
        this.useTCP = useTCP;
    }
}
