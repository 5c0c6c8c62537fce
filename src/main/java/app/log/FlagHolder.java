package app.log;

/**
 * Flag holder
 */
public final class FlagHolder {
    /**
     * Static, so setEnabled on the single instance changes it for every caller.
     */
    private static boolean enabled = false;

    public static final FlagHolder instance = new FlagHolder();

    private FlagHolder() {
    }

    /**
     * Sets the flag
     *
     * @param flag whether enabled
     */
    public final void setEnabled(boolean flag) {
        enabled = flag;
    }
}
