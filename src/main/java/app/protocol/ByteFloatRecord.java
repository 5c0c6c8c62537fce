/*
 * Plain holder of a code byte, four floats, a validity flag and two short arrays.
 */
package app.protocol;

public class ByteFloatRecord {
    public byte code;
    public float valueA;
    public float valueB;
    public float valueC;
    public float valueD;
    public boolean valid;
    public short[] shortsA;
    public short[] shortsB;
}
