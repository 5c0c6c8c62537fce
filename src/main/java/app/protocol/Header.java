/*
 * Date and time fields stored as plain integers, with no range checks.
 */
package app.protocol;

public class Header {
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
}
