package app.protocol;

/**
 * Mutable holder of shorts, flag bytes, float scales and doubles.
 */
public class MixedRecord {
    public short shortA;
    public short shortB;
    public byte flagA;
    public float scaleA;

    public double doubleA;

    public byte flagB;
    public float scaleB;

    public double doubleB;

    public byte flagC;
    public float scaleC;
}
