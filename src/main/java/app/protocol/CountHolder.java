/*
 * Holds a single mutable int count, set by the constructor.
 */
package app.protocol;

public class CountHolder {
    public int count;

    public CountHolder(int count) {
        this.count = count;
    }
}
