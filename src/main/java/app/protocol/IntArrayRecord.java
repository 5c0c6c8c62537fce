/*
 * Holds an id, an int array and a separate count field.
 */
package app.protocol;

public class IntArrayRecord {
    public int id;
    public int[] values;
    public int count;
}
