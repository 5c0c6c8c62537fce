/*
 * Groups measurement entries under a major and minor byte pair, and the constructor keeps the
 * given list itself.
 */
package app.protocol;

import java.util.List;

public class MeasurementSet {
    public byte major;
    public byte minor;
    public List<Measurement> entries;

    public MeasurementSet(byte major, byte minor, List<Measurement> entries) {
        this.major = major;
        this.minor = minor;
        this.entries = entries;
    }
}
