// Stand-in for the qx RTK correction account SDK (com.qxwz.sdk, a vendor SDK not on Maven Central).
package com.qxwz.sdk.core;

/**
 * One account session. The account the app holds comes from its server (rtk/* endpoints); this
 * stand-in checks only that the key, secret and device id are given (code 0, else 1) and, while
 * started, sends the corrections of its own station once a second: an RTCM 3 message 1005 (the
 * station's position).
 */
public class RtcmSDKManager {
    private final String key;
    private final String secret;
    private final String deviceId;
    private final IRtcmSDKCallback callback;
    private volatile boolean started;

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
        if (!ok) return;
        Thread sender = new Thread(() -> {
            while (started) {
                callback.onData(frame1005());
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        sender.setDaemon(true);
        sender.start();
    }

    /** RTCM 3 message 1005: station 1, GPS, its ECEF position in 0.1 mm; framed 0xD3, length, CRC-24Q. */
    private static byte[] frame1005() {
        long[][] fields = {{1005, 12}, {1, 12}, {0, 6}, {1, 1}, {0, 3}, {-27424560000L, 38}, {0, 2},
                {44950170000L, 38}, {0, 2}, {31730580000L, 38}};
        byte[] f = new byte[3 + 19 + 3];
        f[0] = (byte) 0xD3;
        f[2] = 19;
        int pos = 24;
        for (long[] field : fields) {
            for (int i = (int) field[1] - 1; i >= 0; i--, pos++) {
                if (((field[0] >> i) & 1) != 0) f[pos / 8] |= (byte) (0x80 >> (pos % 8));
            }
        }
        int crc = 0;
        for (int k = 0; k < 22; k++) {
            crc ^= (f[k] & 0xFF) << 16;
            for (int j = 0; j < 8; j++) {
                crc <<= 1;
                if ((crc & 0x1000000) != 0) crc ^= 0x1864CFB;
            }
        }
        f[22] = (byte) (crc >> 16);
        f[23] = (byte) (crc >> 8);
        f[24] = (byte) crc;
        return f;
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
