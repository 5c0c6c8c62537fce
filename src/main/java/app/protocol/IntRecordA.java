package app.protocol;

/**
 * Plain mutable holder of six ints, with no validation or behaviour.
 */
public class IntRecordA {
    public int fieldA;
    public int fieldB;
    public int fieldC;
    public int fieldD;
    public int fieldE;
    public int fieldF;

    // Pump A (device type 14) as the device page reads it: the two readings and the warning bits.
    public int getMainReading() { return fieldB; }
    public int getSubReading() { return fieldC; }
    public int getStatusBits() { return fieldF; }
}
