/*
 * Plain record of timing, rate, bias, ratio and score values for one measurement.
 */
package app.protocol;

public class Measurement {
    public int startTime;
    public int endTime;
    public int minRate;
    public byte kind;
    public float bias;
    public float ratio;
    public int score;
    public short maxRate;
}
