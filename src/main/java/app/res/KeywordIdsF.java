/*
 * Nineteen compile-time int constants named after Java keywords, the same names as KeywordIdsA
 * without publicId. Their values are inlined into reading classes at compile time, so edits made
 * here need those classes rebuilt.
 */
package app.res;

public final class KeywordIdsF {

    public static final int breakId = 2131493152;
    public static final int caseId = 2131493147;
    public static final int catchId = 2131493153;
    public static final int classId = 2131493164;
    public static final int constId = 2131493165;
    public static final int doId = 2131492982;
    public static final int elseId = 2131493148;
    public static final int finalId = 2131493167;
    public static final int forId = 2131492990;
    public static final int gotoId = 2131493149;
    public static final int ifId = 2131492983;
    public static final int importId = 2131493178;
    public static final int nativeId = 2131493179;
    public static final int newId = 2131492991;
    public static final int superId = 2131493169;
    public static final int thisId = 2131493151;
    public static final int throwId = 2131493172;
    public static final int tryId = 2131492992;
    public static final int whileId = 2131493173;
}
