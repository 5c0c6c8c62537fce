/*
 * Holds one decoded frame; FrameParser fills every field, scaling raw ints by 1e7 and shorts by
 * 10.
 */
package app.protocol;

public class FrameRecord {
    public int type;
    public double lat;
    public double timeSec;
    public float accel;
    public float rollDeg;
    public float speedN;
    public float headingDeg;
    public float pitchDeg;
    public float yawDeg;
    public float speedE;
    public float heightM;
    public boolean valid;
}
