package app.protocol;

public class QuadRecord {
    public int first;
    public int second;
    public int third;
    public int fourth;

    /**
     * Stores the four values in argument order as first to fourth.
     */
    public QuadRecord(int v1, int v2, int v3, int v4) {
        this.first = v1;
        this.second = v2;
        this.third = v3;
        this.fourth = v4;
    }
}
