package app.protocol;

public class Waypoint {
    public int flags;
    public float weight;
    public int index;

    public Waypoint(int index, int flags) {
        this.index = index;
        this.flags = flags;
        // Without an explicit weight, the weight equals flags converted to float.
        this.weight = flags;
    }

    public Waypoint(int index, int flags, float weight) {
        this.index = index;
        this.flags = flags;
        this.weight = weight;
    }
}
