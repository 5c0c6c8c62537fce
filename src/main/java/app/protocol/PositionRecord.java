/*
 * Holds a timestamp, satellite count, position, heading and speed, printed as one line prefixed
 * AB: with dot decimals.
 */
package app.protocol;

import java.util.Locale;

public class PositionRecord {
    public long timestamp;
    public short satellites;
    public double latitude;
    public double longitude;
    public float heading;
    public float speed;

    @Override
    public String toString() {
        // Latitude and longitude print with seven decimals, heading and speed with one.
        return String.format(Locale.US,
                "AB:%d,%d,%.7f,%.7f,%.1f,%.1f",
                this.timestamp, this.satellites, this.latitude,
                this.longitude, this.heading, this.speed);
    }
}
