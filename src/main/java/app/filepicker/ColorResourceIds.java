/*
 * Holds a single compile-time int constant, which Java copies into every class that reads it.
 */
package app.filepicker;

public final class ColorResourceIds {
    public static final int id_7f0d0002 = 2131558402;
}
