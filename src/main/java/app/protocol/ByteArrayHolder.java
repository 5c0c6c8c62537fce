/*
 * Mutable holder for a single byte array, with no logic.
 */
package app.protocol;

public class ByteArrayHolder {
    public byte[] data;
}
