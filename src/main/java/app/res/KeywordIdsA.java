/*
 * Twenty int constants named after Java keywords: the KeywordIdsF names plus publicId. As
 * compile-time constants, their values are inlined into each class that reads them, so changing
 * one here requires recompiling those readers.
 */
package app.res;

public final class KeywordIdsA {

    public static final int breakId = 2131821318;
    public static final int caseId = 2131821011;
    public static final int catchId = 2131821319;
    public static final int classId = 2131821320;
    public static final int constId = 2131821323;
    public static final int doId = 2131820692;
    public static final int elseId = 2131821022;
    public static final int finalId = 2131821329;
    public static final int forId = 2131820756;
    public static final int gotoId = 2131821104;
    public static final int ifId = 2131820755;
    public static final int importId = 2131821350;
    public static final int nativeId = 2131821351;
    public static final int newId = 2131820757;
    public static final int publicId = 2131821578;
    public static final int superId = 2131821334;
    public static final int thisId = 2131821317;
    public static final int throwId = 2131821348;
    public static final int tryId = 2131820765;
    public static final int whileId = 2131821349;
}
