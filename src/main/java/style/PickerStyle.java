package style;

/**
 * Theme ids of the two picker kinds.
 */
public final class PickerStyle {
    public static final int OPTIONS = 1;
    public static final int TIME = 2;

    private PickerStyle() {
    }
}
