package app.protocol;

/**
 * Mutable holder of eight ints, two floats and a name.
 */
public class FloatIntRecord {
    public int valueA;
    public int valueB;
    public int valueC;
    public int valueD;
    public int valueE;
    public int valueF;
    public int valueG;
    public int valueH;
    public float scale;
    public float ratio;
    public String name;

    // The seed sensor settings (device type 13) as the seed page reads them: the mode byte, then
    // the four sensor factors.
    public int getSensorMode() { return valueF; }
    public float getSensor0K() { return valueB; }
    public float getSensor1K() { return valueE; }
    public float getSensor2K() { return valueG; }
    public float getSensor3K() { return valueH; }
}
