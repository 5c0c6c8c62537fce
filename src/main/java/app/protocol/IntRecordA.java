package app.protocol;

/**
 * Plain mutable holder of six ints, with no validation or behaviour.
 */
public class IntRecordA {
    public int fieldA;
    public int fieldB;
    public int fieldC;
    public int fieldD;
    public int fieldE;
    public int fieldF;
}
