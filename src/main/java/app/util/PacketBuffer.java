/*
 * Collects output bytes for a ByteProcessor. onData lets the subclass's processPacket feed bytes
 * in, then returns them as a new array and empties the buffer, or returns null when none were
 * produced. Stashed bytes are committed only at the next writeByte, writeFirst or reset, and stay
 * pending across onData calls until then.
 */
package app.util;

import app.connection.ConnectionCallbacks;

abstract class PacketBuffer
        implements ConnectionCallbacks.ByteProcessor {
    int tempLength = 0;
    int tempCount = 0;
    protected byte[] buffer = new byte[4096];
    protected int bufferLength = 0;
    byte[] tempBuffer;

    PacketBuffer(int size) {
        this.tempBuffer = new byte[size];
    }

    private void ensureCapacity() {
        // The +1 keeps room for the byte that writeByte appends next. Growth doubles the array and
        // copies only its used part.
        if (this.bufferLength + this.tempLength + 1 > this.buffer.length) {
            this.buffer = this.grow(this.buffer, this.bufferLength);
        }
        if (this.tempLength > 0) {
            System.arraycopy(this.tempBuffer, 0, this.buffer, this.bufferLength, this.tempLength);
            this.bufferLength += this.tempLength;
        }
    }

    private byte[] grow(byte[] source, int used) {
        byte[] grown = new byte[source.length * 2];
        System.arraycopy(source, 0, grown, 0, used);
        return grown;
    }

    void writeByte(byte value) {
        this.ensureCapacity();
        this.tempLength = 0;
        this.buffer[this.bufferLength++] = value;
        this.tempCount = 0;
    }

    void stashByte(byte value) {
        ++this.tempCount;
        this.tempBuffer[this.tempLength++] = value;
    }

    abstract void processPacket(byte[] data);

    void writeFirst(byte value, int count) {
        this.ensureCapacity();
        this.tempLength = 1;
        this.tempBuffer[0] = value;
        // Starts a new stash holding this byte, with the count taken as given rather than from the
        // stash length.
        this.tempCount = count;
    }

    @Override
    public byte[] onData(byte[] latest) {
        this.processPacket(latest);
        if (this.bufferLength > 0) {
            byte[] result = new byte[this.bufferLength];
            System.arraycopy(this.buffer, 0, result, 0, this.bufferLength);
            this.bufferLength = 0;
            return result;
        }
        return null;
    }

    void reset() {
        this.ensureCapacity();
        this.tempLength = 0;
        this.tempCount = 0;
    }
}
