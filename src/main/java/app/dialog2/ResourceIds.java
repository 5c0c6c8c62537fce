/*
 * Three fixed int theme constants; any positive one makes DialogArguments use its themed builder.
 */
package app.dialog2;

public final class ResourceIds {
    public static final int themeDialogDefault = 2131821645;
    public static final int themeDialogCustom = 2131821967;
    public static final int themeDialogAlt = 2131821646;
}
