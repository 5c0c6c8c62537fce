/*
 * Two mode, state and gain groups plus a third gain, stored without checks.
 */
package app.protocol;

public class Sample {
    public int modeA;
    public int stateA;
    public float gainA;
    public int modeB;
    public int stateB;
    public float gainB;
    public float gainC;
}
