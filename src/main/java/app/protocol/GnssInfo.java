/*
 * Holds a set of status and measurement fields and prints some of them.
 */
package app.protocol;

import java.util.Locale;

public class GnssInfo {
    public byte status;
    public byte typeCode;
    public byte strengthRaw;
    public float doppler;
    public byte source;
    public double carrier;
    public double pseudorange;
    public float hdop;
    public short sate;
    public byte typeRaw;
    public byte sourceRaw;
    public byte satePrn;
    public byte strength;
    public short sateId;
    public short satesCount;

    @Override
    public String toString() {
        // The labels differ from the field names: type prints typeCode, strength prints
        // strengthRaw, and sate prints satePrn; the other fields are not printed.
        return String.format(Locale.US,
                "GNSSInfo{status=%d, type=%d, strength=%d, source=%d, sate=%d}",
                this.status, this.typeCode, this.strengthRaw, this.source,
                this.satePrn);
    }
}
