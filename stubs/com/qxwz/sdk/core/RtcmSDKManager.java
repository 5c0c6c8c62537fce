// Stand-in for the qx RTK correction account SDK (com.qxwz.sdk, a vendor SDK not on Maven Central).
package com.qxwz.sdk.core;

/**
 * One account session. The account the app holds comes from its server (rtk/* endpoints); this
 * stand-in checks only that the key, secret and device id are given (code 0, else 1) and, with no
 * correction service reachable here, sends no corrections.
 */
public class RtcmSDKManager {
    private final String key;
    private final String secret;
    private final String deviceId;
    private final IRtcmSDKCallback callback;
    private boolean started;

    public RtcmSDKManager(String key, String secret, String deviceId, String deviceType, IRtcmSDKCallback callback) {
        this.key = key;
        this.secret = secret;
        this.deviceId = deviceId;
        this.callback = callback;
    }

    public void start() {
        if (started) return;
        boolean ok = !isBlank(key) && !isBlank(secret) && !isBlank(deviceId);
        started = ok;
        callback.onAuth(ok ? 0 : 1, ok ? "ok" : "account key, secret or device id missing");
    }

    /** The rover's position (a GGA sentence); accepted while started. */
    public boolean sendGGA(String gga) {
        return started;
    }

    public void stop() {
        started = false;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
