/*
 * Coordinate values paired with a flag saying whether they are valid.
 */
package app.protocol;

public class Coords {
    public double[] values;
    public boolean valid;
}
