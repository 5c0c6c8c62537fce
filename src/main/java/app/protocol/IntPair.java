package app.protocol;

/**
 * Plain holder of two ints, both zero until they are assigned.
 */
public class IntPair {
    public int second;
    public int first;
}
