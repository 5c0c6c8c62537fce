/*
 * Holds year, month, day, hour, a label and a nanos value.
 */
package app.protocol;

public class TimeRecord {
    public int year;
    public int month;
    public int day;
    public int hour;
    public String label;
    public long nanos;
}
