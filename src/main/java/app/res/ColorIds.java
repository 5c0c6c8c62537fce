/*
 * Ten compile-time int constants named after a subset of Java keywords. Their values are inlined
 * into every class that reads them, so any edit here needs those classes recompiled.
 */
package app.res;

public final class ColorIds {

    public static final int breakId = 2131100286;
    public static final int caseId = 2131100234;
    public static final int doId = 2131099745;
    public static final int elseId = 2131100259;
    public static final int forId = 2131099750;
    public static final int gotoId = 2131100282;
    public static final int ifId = 2131099749;
    public static final int newId = 2131099751;
    public static final int thisId = 2131100283;
    public static final int tryId = 2131099752;
}
