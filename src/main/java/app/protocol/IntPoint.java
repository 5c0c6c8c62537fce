/*
 * Mutable integer x/y point with public fields and no logic.
 */
package app.protocol;

public class IntPoint {
    public int x;
    public int y;
}
