/*
 * Plain mutable holder of beacon ids, coefficients, signal readings, distance, confidence and a
 * name, with no logic.
 */
package app.protocol;

public class BeaconRecord {
    public int major;
    public int minor;
    public int id;
    public float[] coefficients;
    public int uuid;
    public short version;
    public short flags;
    public int txPower;
    public int rssi;
    public int interval;
    public float accuracy;
    public float distance;
    public float confidence;
    public String name;
}
