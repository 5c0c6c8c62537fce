/*
 * Holds a status, target id, two distances and a warning value, printed as one labelled line using
 * Locale.US.
 */
package app.protocol;

import java.util.Locale;

public class RadarInfo {
    public byte status;
    public byte targetId;
    public short distX;
    public short distY;
    public short warn;

    @Override
    public String toString() {
        return String.format(Locale.US,
                "RadarInfo{status=%d, id=%d, dist_x=%d, dist_y=%d, warn=%d}",
                this.status, this.targetId, this.distX, this.distY, this.warn);
    }
}
