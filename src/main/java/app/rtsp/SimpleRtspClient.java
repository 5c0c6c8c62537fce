/*
 * Drives an RTSP session over the connection the superclass opens, through the steps OPTIONS,
 * DESCRIBE, SETUP and PLAY, each sent from the callback for the previous reply (onOptions,
 * onDescribe, onSetup). onServerConnected wires the parser, WirelessPort and RtspWrapper, and
 * every request goes through that wrapper. OPTIONS is sent only while authenticated is true and
 * repeats through message 200 each second until onOptions stops it. onFailed handles failed
 * replies: it resends, builds a Digest header after a 401, or switches the transport after a 461.
 * The authorization, session id, transport and retry flags carry over between requests, and stop()
 * clears the authorization and retry state.
 */
package app.rtsp;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.selrevio.imagetransmission.connection.ConnectionListener;
import com.selrevio.imagetransmission.contract.parser.RtspParser;
import com.selrevio.imagetransmission.log.Logcat;

import app.rtsp2.DigestAuth;
import app.rtsp2.RtspHeaders;
import app.rtsp2.RtspRequest;
import app.rtsp2.RtspResponse;
import app.rtsp2.SdpInfo;
import usb.transport.WirelessPort;
import app.transport.RtspWrapper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * 使用Rtspwrapper
 */
public class SimpleRtspClient extends WirelessClient implements ControlListener {

    /**
     * authorization holds the last header built by createAuthorization and goes on DESCRIBE,
     * OPTIONS, SETUP and PLAY when non-empty; sessionId comes from onSetup; trackName is the
     * stripped track kept by sendSetup.
     */
    private String authorization, sessionId, trackName;
    /**
     * Sent as the SETUP Transport header; a 461 reply to DESCRIBE switches it between this TCP
     * value and a UDP value.
     */
    private String transport = "RTP/AVP/TCP;unicast;interleaved=0-1";

    /**
     * Gate for sendOptions: until pause() or authenticate() sets it, no OPTIONS is sent and the
     * message 200 loop does not start.
     */
    private boolean authenticated = false;

    /**
     * Allows only one TEARDOWN resend per stop cycle; stop() clears it.
     */
    private boolean teardownRetried = false;

    private boolean describeAuthRetried = false;

    public SimpleRtspClient(Context context, String host, ConnectionListener listener) {
        super(context, host, listener);
    }


    /**
     * Targets the host URL itself, with Accept asking for an SDP body that comes back through
     * onDescribe.
     */
    private void sendDescribe() {
        RtspRequest request = new RtspRequest("DESCRIBE", getHost());
        request.setVersion(getProtocolVersion());
        Logcat.d("RtspClient","sendDescribe, mAuthorization: " + authorization);
        if (!TextUtils.isEmpty(authorization)) {
            request.addHeader("Authorization", authorization);
        }
        request.addHeader("User-Agent", "JLight rtsp player 1.0");
        request.addHeader("Accept", "application/sdp");
        sendRequest(request);
    }

    /**
     * Requests are dropped if rcWrapper is not an RtspWrapper, which includes null before
     * onServerConnected has run.
     */
    private void sendRequest(RtspRequest request) {
        Logcat.d("RtspClient","sendRequest sendRequest: " + request);
        if (rcWrapper instanceof RtspWrapper) {
            ((RtspWrapper) rcWrapper).sendRequest(request);
        }
    }

    /**
     * Uses the first WWW-Authenticate header and stops. If the response is null or has no such
     * header, authorization keeps its old value, so the resend carries the previous header.
     */
    private void createAuthorization(RtspResponse response, String method) {
        if (response != null) {
            List<RtspHeaders.HeaderNode> list = response.getHeaders().getNodes();
            Logcat.d("RtspClient","list: " + list);
            for (RtspHeaders.HeaderNode node : list) {
                if ("WWW-Authenticate".equals(node.getName())) {
                    authorization = DigestAuth.buildAuthorization(getUrl(), getAuthKey(),
                            node.getValue(), method, getHost());
                    Logcat.d("RtspClient","createAuthorization, mAuthorization: " + authorization);
                    return;
                }
            }
        }
    }


    @Override
    public void onTeardown() {
    }

    @Override
    public void onPlay() {
    }


    /**
     * Clears the per-session auth state so that a new connection starts unauthenticated, with both
     * retry limits free again.
     */
    @Override
    public void stop() {
        super.stop();
        trackName = null;
        authenticated = false;
        authorization = null;
        teardownRetried = false;
        describeAuthRetried = false;
    }


    /**
     * Does nothing until authenticated is true. Each call also schedules message 200 for one
     * second later, which calls this method again. OPTIONS therefore repeats every second until
     * onOptions removes message 200.
     */
    private void sendOptions() {
        Logcat.d("RtspClient","sendOperation, mAuthenticated: " + authenticated);
        if (authenticated) {
            RtspRequest request = new RtspRequest("OPTIONS", getHost());
            request.setVersion(getProtocolVersion());
            Logcat.d("RtspClient","sendOperation, mAuthorization: " + authorization);
            if (!TextUtils.isEmpty(authorization)) {
                request.addHeader("Authorization", authorization);
            }
            sendRequest(request);
            // message 200 triggers the next OPTIONS request
            sendDelayed(200, 1000);
        }
    }

    /**
     * TEARDOWN carries no Session or Authorization header.
     */
    private void sendTeardown() {
        RtspRequest request = new RtspRequest("TEARDOWN", getHost());
        request.setVersion(getProtocolVersion());
        sendRequest(request);
    }

    private void sendPause(String sessionId) {
        RtspRequest request = new RtspRequest("PAUSE", getHost());
        request.setVersion(getProtocolVersion());
        request.addHeader("Session", sessionId);
        sendRequest(request);
    }

    /**
     * Range "0-" asks for playback from the start of the stream; the session id is the one from
     * onSetup.
     */
    private void sendPlay(String sessionId) {
        RtspRequest request = new RtspRequest("PLAY", getHost());
        request.setVersion(getProtocolVersion());
        request.addHeader("Session", sessionId);
        request.addHeader("Range", "0-");
        request.addHeader("User-Agent", "JLight rtsp player 1.0");
        if (!TextUtils.isEmpty(authorization)) {
            request.addHeader("Authorization",
                    authorization);
        }
        sendRequest(request);
    }

    private String getProtocolVersion() {
        return "RTSP/1.0";
    }

    /**
     * Sets the gate first, since sendOptions does nothing while authenticated is false.
     */
    private void authenticate() {
        authenticated = true;
        sendOptions();
    }

    private void sendSetup(String trackName) {
        Logcat.d("RtspClient","trackInfo:" + trackName);
        if (trackName.contains(getHost())) {
            trackName = trackName.substring(Math.min(trackName.length(), getHost().length() + 1));
        }
        this.trackName = trackName;
        String control = getHost() + File.separator + trackName;
        control = control.trim();
        RtspRequest request = new RtspRequest("SETUP", control);
        request.setVersion(getProtocolVersion());
        request.addHeader("User-Agent", "JLight rtsp player 1.0");
        request.addHeader("Transport", transport);
        if (!TextUtils.isEmpty(authorization)) {
            request.addHeader("Authorization",
                    authorization);
        }
        sendRequest(request);
    }



    @Override
    public void onPause() {
    }


    /**
     * ControlListener method for handling failed RTSP responses
     */
    @Override
    public void onFailed(int code, String method, RtspResponse response) {
        Logcat.d("RtspClient","onFailed, code: " + code + ", method: " + method
                + ", response: " + response);
        switch (method) {

            // Only the first TEARDOWN failure is resent, which avoids a loop between teardown
            // failures.
            case "TEARDOWN":
                if (!teardownRetried) {
                    teardownRetried = true;
                    sendTeardown();
                }
                break;
            // PLAY and PAUSE are resent on every failure while a session id exists.
            case "PLAY":
                if (sessionId != null) {
                    sendPlay(sessionId);
                }
                break;
            case "PAUSE":
                if (sessionId != null) {
                    sendPause(sessionId);
                }
                break;
            case "OPTIONS":
                // After a 401 the header is rebuilt, then control falls through into the SETUP
                // case, so a failed OPTIONS or SETUP restarts the OPTIONS loop.
                if (code == 401) {
                    createAuthorization(response, method);
                }
            case "SETUP":
                sendOptions();
                break;

            // A first 401 builds authorization and resends. A second 401 before onDescribe stops.
            // A 461 toggles the transport and resends. Any other code stops without resending.
            case "DESCRIBE":
                if (code == 401) {
                    if (describeAuthRetried) {
                        break;
                    }
                    describeAuthRetried = true;
                    createAuthorization(response, method);
                } else if (code == 461) {
                    // Example: the default TCP value becomes UDP, and a second 461 switches it
                    // back to TCP.
                    if ("RTP/AVP/TCP;unicast;interleaved=0-1".equals(transport)) {
                        transport = "RTP/AVP/UDP;unicast;interleaved=0-1";
                    } else {
                        transport = "RTP/AVP/TCP;unicast;interleaved=0-1";
                    }
                } else {
                    break;
                }
                sendDescribe();
                break;
        }
    }

    /**
     * ControlListener method to listen for server heartbeats
     */
    @Override
    public void onOptions() {
        Logcat.d("RtspClient", "onOptions..");
        // Cancels the pending OPTIONS resend so the heartbeat loop stops before DESCRIBE goes out.
        removeMessages(200);
        sendDescribe();
    }

    @Override
    protected void onMessage(Message message) {
        super.onMessage(message);
        // Message 200 is posted by sendOptions and by pause().
        if (message.what == 200) {
            sendOptions();
        }
    }


    @Override
    protected void onServerConnected(InputStream is, OutputStream os) {
        super.onServerConnected(is, os);
        // The parser is built first because the RtspWrapper is constructed with it. The cached
        // surface and listeners are applied here because they may have been set before any
        // connection existed.
        parser = new RtspParser(contextRef.get());
        parser.setConnectionListener(this);
        Logcat.d("RtspClient","onServerConnected, mRtspParser initialized: " + parser +
                ", mCachedSurface: " + cachedSurface);
        if (cachedSurface != null) {
            parser.onSurfaceCreate(cachedSurface);
        }
        if (decodeConfigListener != null) {
            parser.setDecodeConfigListener(decodeConfigListener);
        }
        if (frameListener != null) {
            parser.setFrameListener(frameListener);
        }
        streamHandler = new WirelessPort(is, os);
        streamHandler.setListener(this);
        rcWrapper = new RtspWrapper(parser, streamHandler);
        ((RtspWrapper) rcWrapper).setListener(this);
        // Sent last because sendRequest needs rcWrapper; it goes out only if authenticated is
        // already true.
        this.sendOptions();
    }

    @Override
    public void pause() {
        super.pause();
        // If connected, message 200 starts OPTIONS after 2 s. If not, authenticate() runs after 2
        // s; its OPTIONS is dropped by sendRequest, but message 200 is still queued, so OPTIONS
        // keeps retrying each second until the wrapper exists.
        if (rcWrapper != null) {
            authenticated = true;
            sendDelayed(200, 2000);
        } else {
            postDelayed(this::authenticate, 2000);
        }
    }


    @Override
    public void onSetup(String sessionId) {
        Logcat.d("RtspClient","sessionId: " + sessionId);
        // The stored id is used later by PLAY and PAUSE resends and by releaseResources.
        this.sessionId = sessionId;
        sendPlay(sessionId);
    }


    @Override
    protected void releaseResources() {
        // PAUSE and TEARDOWN are both sent before super.releaseResources() runs. The 50 ms sleep
        // blocks the calling thread between the two requests.
        sendPause(sessionId);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sendTeardown();
        super.releaseResources();
    }


    @Override
    public void onDescribe(SdpInfo param) {
        Logcat.d("RtspClient","onDescribe, sdpInfo: " + param);
        // DESCRIBE went through: a later 401 (a new nonce after a reconnect) is retried again.
        describeAuthRetried = false;
        // A null SDP ends the session with TEARDOWN and goes back to the OPTIONS loop.
        if (param != null) {
            final SdpInfo.RtpMap rtpMap = param.getRtpMap();
            if (rtpMap != null) {
                final int decodeType;
                final int payloadType;
                // decoder type: 2 for H265, 1 otherwise
                if ("H265".equals(rtpMap.getMime())) {
                    decodeType = 2;
                    payloadType = rtpMap.getPayloadType();
                } else {
                    decodeType = 1;
                    payloadType = rtpMap.getPayloadType();
                }
                parser.startDecoding(decodeType, payloadType);
            } else {
                Logcat.w("RtspClient","not found decode mime, use default");
                // Without an rtpmap, decoder type 1 is used with the default payload type.
                parser.startDecoding(1, SdpInfo.RtpMap.defaultPayloadType);
            }
            String videoTrack = param.getVideoTrack();
            if (videoTrack == null) {
                // A missing video track still sends SETUP, with the host plus "/" as the control
                // URL.
                videoTrack = "";
            }
            this.sendSetup(videoTrack);
        } else {
            this.sendTeardown();
            this.sendOptions();
        }
    }



}
