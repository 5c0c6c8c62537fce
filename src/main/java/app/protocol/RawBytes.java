/*
 * Holds one byte array in a field visible only within app.protocol.
 */
package app.protocol;

public class RawBytes {
    byte[] bytes;
}
