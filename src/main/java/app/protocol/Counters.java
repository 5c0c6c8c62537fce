/*
 * Six independent integer counters, with no behaviour of their own.
 */
package app.protocol;

public class Counters {
    public int countE;
    public int countD;
    public int countF;
    public int countC;
    public int countB;
    public int countA;
}
