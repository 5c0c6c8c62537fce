package app.protocol;

/**
 * Mutable holder of a latitude, a longitude, a count and a validity flag.
 */
public class TimedSample {
    public double latitude;
    public double longitude;
    public int count;
    public boolean valid;
}
