/*
 * Holds twelve compile-time int constants, each copied by Java into the classes that read it.
 */
package app.filepicker;

public final class ViewResourceIds {
    /**
     * Neither names nor values are sorted here, so find a constant by name rather than by
     * position.
     */
    public static final int id_7f09050f = 2131297551;
    public static final int id_7f09027a = 2131296890;
    public static final int id_7f090512 = 2131297554;
    public static final int id_7f090514 = 2131297556;
    public static final int id_7f090055 = 2131296341;
    public static final int id_7f0903b2 = 2131297202;
    public static final int id_7f09010e = 2131296526;
    public static final int id_7f0904e0 = 2131297504;
    public static final int id_7f0900e9 = 2131296489;
    public static final int id_7f0901b8 = 2131296696;
    public static final int id_7f09050b = 2131297547;
    public static final int id_7f09026d = 2131296877;
}
