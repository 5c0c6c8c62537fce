/*
 * Thirty-nine int constants named after Java keywords, the same names as KeywordIdsB, followed by
 * fifteen letter-named constants from A to O. All are compile-time constants, so their values are
 * inlined into each class that reads them. A change here needs those classes recompiled.
 */
package app.res;

public final class KeywordIdsD {

    /**
     * The keyword block holds the AttrIds names plus instanceofId and synchronizedId.
     */
    public static final int abstractId = 2131165588;
    public static final int breakId = 2131165338;
    public static final int caseId = 2131165331;
    public static final int catchId = 2131165539;
    public static final int classId = 2131165540;
    public static final int constId = 2131165541;
    public static final int continueId = 2131165592;
    public static final int defaultId = 2131165570;
    public static final int doId = 2131165291;
    public static final int elseId = 2131165332;
    public static final int extendsId = 2131165571;
    public static final int finalId = 2131165546;
    public static final int finallyId = 2131165585;
    public static final int forId = 2131165310;
    public static final int gotoId = 2131165335;
    public static final int ifId = 2131165306;
    public static final int implementsId = 2131165634;
    public static final int importId = 2131165558;
    public static final int instanceofId = 2131165635;
    public static final int interfaceId = 2131165627;
    public static final int nativeId = 2131165559;
    public static final int newId = 2131165311;
    public static final int packageId = 2131165586;
    public static final int privateId = 2131165587;
    public static final int protectedId = 2131165629;
    public static final int publicId = 2131165560;
    public static final int returnId = 2131165561;
    public static final int staticId = 2131165562;
    public static final int strictfpId = 2131165594;
    public static final int superId = 2131165555;
    public static final int switchId = 2131165563;
    public static final int synchronizedId = 2131165647;
    public static final int thisId = 2131165337;
    public static final int throwId = 2131165556;
    public static final int throwsId = 2131165564;
    public static final int transientId = 2131165633;
    public static final int tryId = 2131165316;
    public static final int volatileId = 2131165626;
    public static final int whileId = 2131165557;

    /**
     * The letter values are not evenly spaced. A to D run one apart, from 2131165648 to
     * 2131165651, but E jumps to 2131165673. No letter's value can be computed from another's by
     * adding an offset.
     */
    public static final int letterAId = 2131165648;
    public static final int letterBId = 2131165649;
    public static final int letterCId = 2131165650;
    public static final int letterDId = 2131165651;
    public static final int letterEId = 2131165673;
    public static final int letterFId = 2131165674;
    public static final int letterGId = 2131165676;
    public static final int letterHId = 2131165695;
    public static final int letterIId = 2131165707;
    public static final int letterJId = 2131165741;
    public static final int letterKId = 2131165753;
    public static final int letterLId = 2131165761;
    public static final int letterMId = 2131165762;
    public static final int letterNId = 2131165763;
    public static final int letterOId = 2131165764;
}
