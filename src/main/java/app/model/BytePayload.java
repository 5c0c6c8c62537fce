/*
 * Serializable public byte array, offset and length, starting as null, 0 and 0.
 */
package app.model;

public class BytePayload extends BaseSerializable{
    public byte[] bytes;
    public int offset;
    public int length;
}
