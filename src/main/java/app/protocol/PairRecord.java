/*
 * Holds two ints, set in argument order by the constructor.
 */
package app.protocol;

public class PairRecord {
    public int first;
    public int second;

    public PairRecord(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
