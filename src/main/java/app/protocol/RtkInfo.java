/*
 * Holds status, location, direction and base fields, with a toString summary of the byte fields.
 */
package app.protocol;

import java.util.Locale;

public class RtkInfo {
    public byte status;
    public byte locType;
    public byte locStrength;
    public byte locSourceRaw;

    public float dirStrength;
    public byte locSource;
    public byte dirType;
    public byte dirSource;
    public float baseAlt;
    public double baseLon;
    public double baseLat;
    public byte ant1;
    public byte ant2;
    public float ratio;

    @Override
    public String toString() {
        // Values follow argument order: loc_source prints locSourceRaw and dir_strength prints
        // locSource; dirStrength, the base fields and ratio are not printed.
        return String.format(Locale.US,
                "RTKInfo{status=%d, loc_type=%d, loc_strength=%d, loc_source=%d, dir_type=%d, dir_strength=%d, dir_source=%d, ant1=%d, ant2=%d}",
                this.status, this.locType, this.locStrength, this.locSourceRaw, this.dirType, this.locSource,
                this.dirSource, this.ant1, this.ant2);
    }
}
