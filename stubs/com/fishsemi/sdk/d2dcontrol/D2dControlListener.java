// Stand-in for the D2D radio SDK's control listener (vendor SDK, not on Maven Central).
package com.fishsemi.sdk.d2dcontrol;

/** Told about the radio's signal levels, link and pairing. */
public interface D2dControlListener {
    void onControllerSignalChanged(int level);

    void onAirSignalChanged(int level);

    void onLinkConnectionChanged(boolean connected);

    void onPairAirDone(boolean success);
}
