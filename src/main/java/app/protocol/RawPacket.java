/*
 * Binary data tagged with an id, whose offset and size stay 0 unless set later.
 */
package app.protocol;

public class RawPacket {
    public int id;
    public byte[] data;
    public int offset;
    public int size;

    public RawPacket(int id, byte[] data) {
        this.id = id;
        this.data = data;
    }
}
