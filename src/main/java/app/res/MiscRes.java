/*
 * A single compile-time int constant, inlined into each class that reads it.
 */
package app.res;

public final class MiscRes {

    public static final int resourceId = 2131689473;
}
