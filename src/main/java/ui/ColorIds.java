/*
 * Holds seven int constants, each assigned in a static initializer, so they are set when the class
 * initializes and cannot serve as switch case labels.
 */
package ui;

public final class ColorIds {
    public static final int colorAccent;
    public static final int colorPrimary;
    public static final int colorOutline;
    public static final int colorSecondary;
    public static final int colorBackground;
    public static final int colorSurface;
    public static final int colorText;

    static {
        colorAccent = 2131099653;
        colorPrimary = 2131099648;
        colorOutline = 2131099654;
        colorSecondary = 2131099650;
        colorBackground = 2131099649;
        colorSurface = 2131099651;
        colorText = 2131099652;
    }

}
