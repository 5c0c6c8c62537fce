/*
 * Mutable holder of four short values named first through fourth.
 */
package app.protocol;

public class ShortQuad {
    public short first;
    public short second;
    public short third;
    public short fourth;
}
