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
}
