package app.ids;

public final class DefaultValues {
    public static final Boolean defaultFlag = Boolean.TRUE;
    public static final Integer defaultIndex = 0;

    /**
     * This must stay after defaultIndex because a forward reference would not compile; both name
     * the same boxed 0.
     */
    public static final Integer defaultCount = defaultIndex;

    // Build constants of this flavour, read by AgsApp, MainActivity and VendorAspect.
    /** The simulator page opens from the home screen only when true. */
    public static final Boolean OPEN_SIM = Boolean.FALSE;
    /** The RTCM type AgsApp starts SessionState.rtcmType with. */
    public static final String RTCM_TYPE = "0";
    /** Anything but 0 makes AgsApp use the server address of the settings. */
    public static final Integer SERVER_FLAG = 1;
    /** 1 in the "eft" flavour, whose VendorAspect enables its extra parameter. */
    public static final int flag = 0;
}
