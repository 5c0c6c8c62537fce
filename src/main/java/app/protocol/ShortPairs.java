/*
 * Two short arrays, both of which stay null until assigned.
 */
package app.protocol;

public class ShortPairs {
    public short[] shortsA;
    public short[] shortsB;
}
