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

    // Used by settings
    // The seeder page reads this frame's maker code as its name row and countA as the rate.
    public String getManufacture_name() { return String.valueOf(countB); }
    public int getRate() { return countA; }
}
