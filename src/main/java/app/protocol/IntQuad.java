package app.protocol;

public class IntQuad {
    public int left;
    public int top;
    public int right;
    public int bottom;

    /**
     * The four edges are stored as given, and no ordering between them is enforced.
     */
    public IntQuad(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
