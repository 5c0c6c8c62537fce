/*
 * Thirty-seven int constants named after Java keywords, including the reserved words const and
 * goto. Each is a compile-time constant, so its value is copied into every class that reads it
 * when that class is built. Changing a value here therefore has no effect on those classes until
 * they are recompiled.
 */
package app.res;

/**
 * Unlike KeywordIdsB and KeywordIdsD, this set has no instanceofId or synchronizedId constant, so
 * code that switches between these classes cannot rely on the same names existing in each.
 */
public final class AttrIds {

    public static final int abstractId = 2130969714;
    public static final int breakId = 2130968822;
    public static final int caseId = 2130968764;
    public static final int catchId = 2130968827;
    public static final int classId = 2130968832;
    public static final int constId = 2130968940;
    public static final int continueId = 2130969715;
    public static final int defaultId = 2130969435;
    public static final int doId = 2130968640;
    public static final int elseId = 2130968802;
    public static final int extendsId = 2130969514;
    public static final int finalId = 2130968942;
    public static final int finallyId = 2130969575;
    public static final int forId = 2130968689;
    public static final int gotoId = 2130968803;
    public static final int ifId = 2130968660;
    public static final int implementsId = 2130969867;
    public static final int importId = 2130969091;
    public static final int interfaceId = 2130969798;
    public static final int nativeId = 2130969370;
    public static final int newId = 2130968736;
    public static final int packageId = 2130969712;
    public static final int privateId = 2130969713;
    public static final int protectedId = 2130969823;
    public static final int publicId = 2130969371;
    public static final int returnId = 2130969384;
    public static final int staticId = 2130969392;
    public static final int strictfpId = 2130969716;
    public static final int superId = 2130968943;
    public static final int switchId = 2130969396;
    public static final int thisId = 2130968816;
    public static final int throwId = 2130968944;
    public static final int throwsId = 2130969425;
    public static final int transientId = 2130969826;
    public static final int tryId = 2130968749;
    public static final int volatileId = 2130969766;
    public static final int whileId = 2130969002;
}
