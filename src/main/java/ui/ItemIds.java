/*
 * Holds sixteen int constants, each assigned once in the static initializer below rather than
 * where it is declared.
 */
package ui;

/**
 * Because the values are set in a static block, these fields are not compile-time constants:
 * callers read them when the class initializes instead of having them inlined, and they cannot be
 * switch case labels.
 */
public final class ItemIds {
    public static final int itemBreak;
    public static final int itemCase;
    public static final int itemCatch;
    public static final int itemClass;
    public static final int itemConst;
    public static final int itemDo;
    public static final int itemElse;
    public static final int itemFinal;
    public static final int itemFor;
    public static final int itemGoto;
    public static final int itemIf;
    public static final int itemNew;
    public static final int itemSuper;
    public static final int itemThis;
    public static final int itemThrow;
    public static final int itemTry;

    static {
        itemBreak = 2131492873;
        itemCase = 2131492869;
        itemCatch = 2131492874;
        itemClass = 2131492876;
        itemConst = 2131492877;
        itemDo = 2131492864;
        itemElse = 2131492870;
        itemFinal = 2131492878;
        itemFor = 2131492866;
        itemGoto = 2131492871;
        itemIf = 2131492865;
        itemNew = 2131492867;
        itemSuper = 2131492879;
        itemThis = 2131492872;
        itemThrow = 2131492880;
        itemTry = 2131492868;
    }

}
