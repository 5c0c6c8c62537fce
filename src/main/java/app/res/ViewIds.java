/*
 * Seven int constants that alias R.id fields, so each value follows its R.id entry rather than a
 * literal written here.
 */
package app.res;

public final class ViewIds {

    public static final int caseId = R.id.case_keyword;
    public static final int doId = R.id.do_keyword;
    public static final int elseId = R.id.else_keyword;
    public static final int forId = R.id.for_keyword;
    public static final int ifId = R.id.if_keyword;
    public static final int newId = R.id.new_keyword;
    public static final int tryId = R.id.try_keyword;
}
