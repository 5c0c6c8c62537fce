/*
 * Holds ten compile-time int constants, each copied by Java into the classes that read it.
 */
package app.filepicker;

public final class StringResourceIds {
    /**
     * The lines follow no sorted order of name or value, so look a constant up by name.
     */
    public static final int id_7f11023d = 2131821117;
    public static final int id_7f110239 = 2131821113;
    public static final int id_7f110233 = 2131821107;
    public static final int id_7f11023a = 2131821114;
    public static final int id_7f110236 = 2131821110;
    public static final int id_7f11023b = 2131821115;
    public static final int id_7f110234 = 2131821108;
    public static final int id_7f110237 = 2131821111;
    public static final int id_7f11023c = 2131821116;
    public static final int id_7f110238 = 2131821112;
}
