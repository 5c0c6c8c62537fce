package app.protocol;

public class IntQuad {
    public int code;
    public int command;
    public int right;
    public int bottom;

    /**
     * The four values are stored as given, and no ordering between them is enforced.
     */
    public IntQuad(int code, int command, int right, int bottom) {
        this.code = code;
        this.command = command;
        this.right = right;
        this.bottom = bottom;
    }
}
