/*
 * Holds a float array with its size and scaling fields, formatted as one comma-separated line;
 * kind is not printed.
 */
package app.protocol;

import java.util.Locale;

public class VectorInfo {
    public int size;
    public float scale;
    public byte kind;
    public float offset;
    public int count;
    public int mode;
    public float precision;
    public float[] values;

    private String joinValues() {
        // Writes each value with two decimals and a trailing colon, then drops the last colon, so
        // {1, 2.5} gives 1.00:2.50; an empty array makes deleteCharAt(-1) throw.
        StringBuilder sb = new StringBuilder();
        for (float v : values) {
            sb.append(String.format(Locale.US, "%.2f:", v));
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    @Override
    public String toString() {
        return String.format(Locale.US,
                "%d,%d,%d,%s,%.2f,%.2f,%.1f",
                this.mode, this.count, this.size, this.joinValues(),
                this.scale, this.offset, this.precision);
    }
}
