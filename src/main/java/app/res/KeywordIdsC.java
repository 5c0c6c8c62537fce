/*
 * Twenty-three compile-time int constants named after Java keywords: the KeywordIdsA names plus
 * returnId, staticId and switchId. Because each is a constant expression, every reader holds a
 * copied value and needs recompiling after any change here.
 */
package app.res;

/**
 * The constants are listed alphabetically by keyword name, not by value, so their order gives no
 * ordering of the values.
 */
public final class KeywordIdsC {

    public static final int breakId = 2131886856;
    public static final int caseId = 2131886848;
    public static final int catchId = 2131887004;
    public static final int classId = 2131887005;
    public static final int constId = 2131887013;
    public static final int doId = 2131886467;
    public static final int elseId = 2131886850;
    public static final int finalId = 2131887025;
    public static final int forId = 2131886550;
    public static final int gotoId = 2131886854;
    public static final int ifId = 2131886531;
    public static final int importId = 2131887038;
    public static final int nativeId = 2131887041;
    public static final int newId = 2131886781;
    public static final int publicId = 2131887045;
    public static final int returnId = 2131887046;
    public static final int staticId = 2131887104;
    public static final int superId = 2131887031;
    public static final int switchId = 2131887112;
    public static final int thisId = 2131886855;
    public static final int throwId = 2131887027;
    public static final int tryId = 2131886846;
    public static final int whileId = 2131887037;
}
