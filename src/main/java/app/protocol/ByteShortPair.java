/*
 * Mutable holder pairing a kind byte with a short code.
 */
package app.protocol;

public class ByteShortPair {
    public byte kind;
    public short code;
}
