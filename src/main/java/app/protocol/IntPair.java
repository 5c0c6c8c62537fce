package app.protocol;

/**
 * Plain holder of two ints, both zero until they are assigned.
 */
public class IntPair {
    public int second;
    public int first;

    // The branches' error bits (device type 17), as the device pages read them.
    public int getFlags() { return second; }
}
