package app.rtsp;

import app.rtsp2.RtspResponse;
import app.rtsp2.SdpInfo;

/**
 * Callbacks for RTSP control session progress, responses and errors.
 */
public interface ControlListener {
    void onMessage(int model, String method, RtspResponse response);

    void onLoggedIn();

    void onHeartbeat();

    void onReady();

    void onStart();

    void onError(String msg);

    void setResponseHandler(SdpInfo info);
}
