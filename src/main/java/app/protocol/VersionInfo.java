/*
 * Holds version and build strings and numbers, prints most of them, and tells whether protocol
 * exceeds a fixed threshold.
 */
package app.protocol;

import java.util.Locale;

public class VersionInfo {
    public String product;
    public String protocol;
    public int revision;
    public int patch;
    public int year;
    public int minor;
    public int major;
    public String firmware;
    public String region;
    public String build;
    public String notes;
    public String serial;

    public boolean isNewVersion() {
        // protocol must be a decimal int; a null, non-numeric or out-of-range value throws
        // NumberFormatException.
        return Integer.parseInt(this.protocol) > 800000000;
    }

    @Override
    public String toString() {
        // notes and serial are not printed.
        return String.format(Locale.US,
                "VER:%s,%s,%d,%d,%d,%d,%d,%s,%s,%s",
                this.product, this.protocol, this.revision, this.patch, this.year,
                this.minor, this.major, this.firmware, this.region, this.build);
    }
}
