/*
 * Holds twenty-six distinct int constants, each initialized where it is declared.
 */
package ui;

/**
 * Initialized inline with literals, these are compile-time constants: javac copies the values into
 * the classes that use them, so changing one means recompiling those users. They can also serve as
 * switch case labels.
 */
public final class ViewIds {
    public static final int breakId = 2131296912;
    public static final int caseId = 2131296676;
    public static final int catchId = 2131296917;
    public static final int classId = 2131297117;
    public static final int constId = 2131297141;
    public static final int defaultId = 2131297700;
    public static final int doId = 2131296277;
    public static final int elseId = 2131296677;
    public static final int extendsId = 2131297701;
    public static final int finalId = 2131297143;
    public static final int forId = 2131296445;
    public static final int gotoId = 2131296721;
    public static final int ifId = 2131296397;
    public static final int importId = 2131297550;
    public static final int nativeId = 2131297555;
    public static final int newId = 2131296535;
    public static final int publicId = 2131297557;
    public static final int returnId = 2131297558;
    public static final int staticId = 2131297559;
    public static final int superId = 2131297200;
    public static final int switchId = 2131297643;
    public static final int thisId = 2131296875;
    public static final int throwId = 2131297548;
    public static final int throwsId = 2131297699;
    public static final int tryId = 2131296552;
    public static final int whileId = 2131297549;

}
