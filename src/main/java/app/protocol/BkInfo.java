/*
 * Holds one record of twelve numeric fields, which parse reads from comma-separated text and
 * toString writes back with a BK: prefix. parse expects the bare fields, without that prefix.
 */
package app.protocol;

import java.util.Locale;

public class BkInfo {
    public short kind;
    public short index;
    public short groupId;
    public short level;
    public short flag;
    public short code;
    public double latitude;
    public double longitude;
    public float altitude;
    public float speed;
    public float heading;
    public float distance;

    /**
     * Fields map by position: 0–5 go to the shorts, 6–7 to latitude and longitude, and 8–11 to the
     * floats. Fewer than twelve fields throws ArrayIndexOutOfBoundsException, a non-numeric field
     * throws NumberFormatException, and extra fields are ignored.
     */
    public static BkInfo parse(String csv) {
        String[] f = csv.split(",");
        BkInfo r = new BkInfo();
        r.kind = Short.parseShort(f[0]);
        r.index = Short.parseShort(f[1]);
        r.groupId = Short.parseShort(f[2]);
        r.level = Short.parseShort(f[3]);
        r.flag = Short.parseShort(f[4]);
        r.code = Short.parseShort(f[5]);
        r.latitude = Double.parseDouble(f[6]);
        r.longitude = Double.parseDouble(f[7]);
        r.altitude = Float.parseFloat(f[8]);
        r.speed = Float.parseFloat(f[9]);
        r.heading = Float.parseFloat(f[10]);
        r.distance = Float.parseFloat(f[11]);
        return r;
    }

    @Override
    public String toString() {
        // Locale.US keeps a dot as the decimal point whatever the device locale. Coordinates keep
        // seven decimals and the other floats two; for example, latitude 31.2 prints as
        // 31.2000000.
        return String.format(Locale.US, "BK:%d,%d,%d,%d,%d,%d,%.7f,%.7f,%.2f,%.2f,%.2f,%.2f",
                kind, index, groupId, level, flag, code,
                latitude, longitude, altitude, speed, heading, distance);
    }
}
