/*
 * Mutable holder for a single integer id.
 */
package app.protocol;

public class IdHolder2 {
    public int id;
}
