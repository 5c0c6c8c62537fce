/*
 * Thirty-nine int constants named after Java keywords, followed by two letter-named constants. The
 * keyword names match those in KeywordIdsD. Each is a compile-time constant, so every reader holds
 * a copied value and must be recompiled to see a change made here.
 */
package app.res;

public final class KeywordIdsB {

    public static final int abstractId = 2131297030;
    public static final int breakId = 2131296946;
    public static final int caseId = 2131296939;
    public static final int catchId = 2131296947;
    public static final int classId = 2131296949;
    public static final int constId = 2131296957;
    public static final int continueId = 2131297239;
    public static final int defaultId = 2131297017;
    public static final int doId = 2131296525;
    public static final int elseId = 2131296940;
    public static final int extendsId = 2131297019;
    public static final int finalId = 2131296996;
    public static final int finallyId = 2131297020;
    public static final int forId = 2131296599;
    public static final int gotoId = 2131296941;
    public static final int ifId = 2131296571;
    public static final int implementsId = 2131297448;
    public static final int importId = 2131297001;
    /**
     * instanceofId and synchronizedId are present in this set and in KeywordIdsD but absent from
     * AttrIds.
     */
    public static final int instanceofId = 2131297449;
    public static final int interfaceId = 2131297324;
    public static final int nativeId = 2131297009;
    public static final int newId = 2131296644;
    public static final int packageId = 2131297024;
    public static final int privateId = 2131297026;
    public static final int protectedId = 2131297445;
    public static final int publicId = 2131297010;
    public static final int returnId = 2131297011;
    public static final int staticId = 2131297012;
    public static final int strictfpId = 2131297298;
    public static final int superId = 2131296998;
    public static final int switchId = 2131297013;
    public static final int synchronizedId = 2131297450;
    public static final int thisId = 2131296944;
    public static final int throwId = 2131296999;
    public static final int throwsId = 2131297014;
    public static final int transientId = 2131297447;
    public static final int tryId = 2131296645;
    public static final int volatileId = 2131297323;
    public static final int whileId = 2131297000;

    /**
     * Only letters A and B exist here, while KeywordIdsD carries fifteen letter constants running
     * through O. Code that reads a letter past B has to use KeywordIdsD.
     */
    public static final int letterAId = 2131297451;
    public static final int letterBId = 2131297452;
}
