package app.protocol;

/**
 * Mutable holder of a time, a value, a count and a validity flag.
 */
public class TimedSample {
    public double time;
    public double value;
    public int count;
    public boolean valid;
}
