package app.protocol;

/**
 * Mutable holder of a label and five ints; label starts null.
 */
public class StringIntRecord {
    public String label;
    public int countA;
    public int countB;
    public int countC;
    public int countD;
    public int countE;
}
