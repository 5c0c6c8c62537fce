/*
 * Holds one int constant, assigned in a static initializer.
 */
package ui;

public final class PopupTheme {
    public static final int theme;

    static {
        theme = 2131887119;
    }

}
