/*
 * Holds x, y and z doubles plus a package-private reserved short.
 */
package app.protocol;

public class Vector3 {
    public double x;
    public double y;
    short reserved;
    public double z;
}
