/*
 * Holds two compile-time int constants, copied into each class that reads them.
 */
package app.filepicker;

public final class IntegerResourceIds {
    public static final int id_7f0c0046 = 2131492934;
    public static final int id_7f0c010f = 2131493135;
}
