/*
 * Holds three fixed integer view identifiers, each assigned once at class load.
 */
package app.resource.ids;

public final class ViewResourceIds {
    public static final int doViewId;
    public static final int forViewId;
    public static final int ifViewId;

    static {
        doViewId = 2131296777;
        forViewId = 2131297640;
        ifViewId = 2131297336;
    }
}
