// Stand-in for the qx RTK correction account SDK (com.qxwz.sdk, a vendor SDK not on Maven Central).
package com.qxwz.sdk.core;

/** What the SDK reports: the account check (code 0 is accepted), then the corrections. */
public interface IRtcmSDKCallback {
    void onAuth(int code, String message);

    void onData(byte[] rtcm);
}
