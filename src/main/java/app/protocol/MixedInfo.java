/*
 * Plain record mixing a text label with integer and float values, none of them validated.
 */
package app.protocol;

public class MixedInfo {
    public String label;
    public float ratioX;
    public int typeCode;
    public int ratioY;
    public int countA;
    public float ratioZ;
    public int flagBits;
    public float rateA;
    public float ratioW;
    public int rateB;
}
