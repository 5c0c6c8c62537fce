/*
 * Converts one comma-separated line of fourteen fields to and from a sample, using the same field
 * order both ways.
 */
package app.protocol;

import java.util.Locale;

public class ImuSample {
    public short seq;
    public byte type;
    public byte source;
    public byte mode;
    public short count;
    public short flags;
    public double gyroX;
    public double gyroY;
    public float accelX;
    public double temperature;
    public double gyroZ;
    public float accelY;
    public double accelZ;
    public double time;

    public static ImuSample parse(String line) {
        String[] parts = line.split(",");
        // Fewer than 14 fields returns null; extra fields are ignored, and a malformed number
        // throws NumberFormatException.
        if (parts.length < 14) return null;
        ImuSample sample = new ImuSample();
        sample.seq = Short.parseShort(parts[0]);
        // type, source and mode are parsed as shorts and then narrowed to bytes, so 200 becomes
        // -56.
        sample.type = (byte) Short.parseShort(parts[1]);
        sample.source = (byte) Short.parseShort(parts[2]);
        sample.mode = (byte) Short.parseShort(parts[3]);
        sample.count = Short.parseShort(parts[4]);
        sample.flags = Short.parseShort(parts[5]);
        sample.gyroX = Double.parseDouble(parts[6]);
        sample.gyroY = Double.parseDouble(parts[7]);
        sample.accelX = Float.parseFloat(parts[8]);
        sample.temperature = Double.parseDouble(parts[9]);
        sample.gyroZ = Double.parseDouble(parts[10]);
        sample.accelY = Float.parseFloat(parts[11]);
        sample.accelZ = Double.parseDouble(parts[12]);
        sample.time = Double.parseDouble(parts[13]);
        return sample;
    }

    @Override
    public String toString() {
        // Locale.US gives dot decimals that parse back; doubles keep seven decimals and floats
        // six, so a round trip can round values.
        return String.format(Locale.US,
                "%d,%d,%d,%d,%d,%d,%.7f,%.7f,%f,%.7f,%.7f,%f,%.7f,%.7f",
                this.seq, this.type, this.source, this.mode, this.count, this.flags,
                this.gyroX, this.gyroY, this.accelX, this.temperature, this.gyroZ,
                this.accelY, this.accelZ, this.time);
    }
}
