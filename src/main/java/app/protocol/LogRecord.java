package app.protocol;

/**
 * Mutable holder of a ratio, a message, a line number and flags.
 */
public class LogRecord {
    public float ratio;
    public int flagA;
    public int flagB;
    public int flagC;
    public int flagD;
    public String message;
    public int flagE;
    public int flagF;
    public int flagG;
    public int flagH;
    public int flagI;
    public int flagJ;
    public int lineNo;

    /** The seeder's weight in grams: the record's first value. */
    public int getWeight() { return flagA; }

    // Used by settings
    // The seeder page's name row: the text the codec fills (message).
    public String getSeed_name() { return message; }
    // The seeder's rate reading (1000..2000), the first unsigned short after the weight.
    public int getRate() { return flagB; }
}
