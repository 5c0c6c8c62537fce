/*
 * Holds six compile-time int constants. Java copies each value into the classes that read it, so
 * those classes see a change only after recompiling.
 */
package app.filepicker;

public final class IdResourceIds {
    public static final int id_7f0e0013 = 2131623955;
    public static final int id_7f0e000e = 2131623950;
    public static final int id_7f0e0010 = 2131623952;
    public static final int id_7f0e000f = 2131623951;
    public static final int id_7f0e0011 = 2131623953;
    public static final int id_7f0e0012 = 2131623954;
}
