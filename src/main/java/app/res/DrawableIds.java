/*
 * Four compile-time int constants named do, for, if and new.
 */
package app.res;

public final class DrawableIds {

    public static final int doId = 2130837532;
    public static final int forId = 2130837534;
    public static final int ifId = 2130837533;
    public static final int newId = 2130837535;
}
