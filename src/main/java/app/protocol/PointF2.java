/*
 * Mutable float x/y point with public fields and no logic.
 */
package app.protocol;

public class PointF2 {
    public float x;
    public float y;
}
