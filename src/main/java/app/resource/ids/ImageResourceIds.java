/*
 * Holds six fixed integer identifiers, each set once in the static block and read by other code
 * through its field name.
 */
package app.resource.ids;

public final class ImageResourceIds {
    public static final int caseResId;
    public static final int doResId;
    public static final int forResId;
    public static final int ifResId;
    public static final int newResId;
    public static final int tryResId;

    static {
        // Every value here is a distinct constant, so no two fields share a value.
        caseResId = 2130837512;
        doResId = 2130837507;
        forResId = 2130837509;
        ifResId = 2130837508;
        newResId = 2130837510;
        tryResId = 2130837511;
    }
}
