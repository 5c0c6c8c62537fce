/*
 * Payload slice described by offset, length and count, with a completion flag.
 */
package app.protocol;

public class Segment {
    public boolean complete;
    public int count;
    public int offset;
    public int length;
    public byte[] payload;
}
