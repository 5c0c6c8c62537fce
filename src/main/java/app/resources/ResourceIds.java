/*
 * Holds two integer resource ids as constants, set once in a static initializer and never
 * reassigned.
 */
package app.resources;

/** Raw resource ids. */
public final class ResourceIds {
    public static final int resIdFirst;
    public static final int resIdSecond;

    static {
        resIdFirst = 0x7f11014a;
        resIdSecond = 0x7f11014b;
    }
}
