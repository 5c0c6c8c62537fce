package app.protocol;

public class Waypoint {
    public int intValue;
    public float floatValue;
    public int index;

    public Waypoint(int index, int intValue) {
        this.index = index;
        this.intValue = intValue;
        // Without an explicit floatValue, the floatValue equals intValue converted to float.
        this.floatValue = intValue;
    }

    public Waypoint(int index, int intValue, float floatValue) {
        this.index = index;
        this.intValue = intValue;
        this.floatValue = floatValue;
    }
}
