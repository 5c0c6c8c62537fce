/*
 * Holds a status, id, height and warning value, printed as one labelled line using Locale.US.
 */
package app.protocol;

import java.util.Locale;

public class TerrainInfo {
    public byte status;
    public byte id;
    public short height;
    public short warn;

    @Override
    public String toString() {
        return String.format(Locale.US,
                "TerrainInfo{status=%d, id=%d, height=%d, warn=%d}",
                this.status, this.id, this.height, this.warn);
    }
}
