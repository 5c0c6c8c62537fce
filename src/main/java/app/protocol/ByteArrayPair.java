/*
 * Mutable holder for two byte arrays, named first and second.
 */
package app.protocol;

public class ByteArrayPair {
    public byte[] first;
    public byte[] second;
}
