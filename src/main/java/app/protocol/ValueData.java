/*
 * Position fix that parse reads from comma-separated text and toString prints back with a POS:
 * prefix. Only six fields take part in either step, so heading, speed, accuracy and pitch stay 0.
 */
package app.protocol;

import java.util.Locale;

public class ValueData {
    public long timestamp;
    public double latitude;
    public double longitude;
    public float hdop;
    public int fixQuality;
    public int satellites;
    public float heading;
    public float speed;
    public float accuracy;
    public int pitch;

    /** Parses comma-separated fields; returns null for an invalid coordinate. */
    public static ValueData parse(String serial) {
        // Field order is timestamp, satellites, latitude, longitude, hdop, then fix quality. Fewer
        // than six fields throws ArrayIndexOutOfBoundsException.
        String[] p = serial.split(",");
        ValueData d = new ValueData();
        d.timestamp    = Long.parseLong(p[0]);
        d.satellites   = Integer.parseInt(p[1]);
        d.latitude     = Double.parseDouble(p[2]);
        d.longitude    = Double.parseDouble(p[3]);
        d.hdop         = Float.parseFloat(p[4]);
        d.fixQuality   = Integer.parseInt(p[5]);
        // Latitude must lie strictly between -90 and 90 and longitude strictly between -180 and
        // 180; otherwise the coordinate is logged.
        if (!Protocol.isValidCoord(d.latitude, d.longitude)) return null;
        return d;
    }

    @Override
    public String toString() {
        // Uses parse's field order with Locale.US, giving seven decimals for coordinates and one
        // for hdop.
        return String.format(Locale.US, "POS:%d,%d,%.7f,%.7f,%.1f,%d",
                timestamp, satellites, latitude, longitude, hdop, fixQuality);
    }
}
