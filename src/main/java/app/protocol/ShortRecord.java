/*
 * Plain holder of seven short values interleaved with three byte kind fields.
 */
package app.protocol;

public class ShortRecord {
    public short valueA;
    public short valueB;
    public byte kindA;
    public short valueC;
    public byte kindB;
    public short valueD;
    public byte kindC;
    public short valueE;
    public short valueF;
    public short valueG;
}
