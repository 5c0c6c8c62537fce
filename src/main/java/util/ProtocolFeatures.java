package util;

/**
 * What the remote controller's link protocol offers to this app.
 */
public class ProtocolFeatures {

    private ProtocolFeatures() {
    }

    /**
     * The decode config command of the RC link is not used: playback starts without waiting for it.
     */
    public static boolean isDecodeConfigSupported() {
        return false;
    }
}
