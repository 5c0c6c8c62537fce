/*
 * Callbacks reporting the outcome of each RTSP request; a failure carries the status code, request
 * method and response.
 */
package app.rtsp;

import app.rtsp2.RtspResponse;
import app.rtsp2.SdpInfo;

public interface ControlListener {
    void onFailed(int code, String method, RtspResponse response);

    void onTeardown();

    void onOptions();

    void onPlay();

    void onPause();

    void onSetup(String sessionId);

    void onDescribe(SdpInfo info);
}
