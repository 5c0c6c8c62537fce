/*
 * Plain record of width, height, count, ratio, scale and rate values.
 */
package app.protocol;

public class MixedRecord2 {
    public int width;
    public int height;
    public int count;
    public float ratio;
    public float scale;
    public int rate;
}
