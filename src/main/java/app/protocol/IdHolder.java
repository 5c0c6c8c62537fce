/*
 * Mutable holder for one int id, with no logic.
 */
package app.protocol;

public class IdHolder {
    public int id;
}
