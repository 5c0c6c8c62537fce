/*
 * Holds four int values, set in argument order by its constructor.
 */
package app.protocol;

public class QuadRecord {
    public int first;
    public int second;
    public int third;
    public int fourth;

    public QuadRecord(int first, int second, int third, int fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
}
