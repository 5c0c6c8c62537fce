// Stand-in for the OpenH264 wrapper's CircularByteBuffer (vendor library, not on Maven Central): a fixed-size byte ring.
package com.shenyaocn.android.OpenH264;

/**
 * put writes as much as fits and drops the rest; get reads up to the requested count and returns
 * how many bytes it read. Safe to use from a writer and a reader thread.
 */
public class CircularByteBuffer {
    private final byte[] buffer;
    private int readPos;
    private int count;

    public CircularByteBuffer(int capacity) {
        buffer = new byte[capacity];
    }

    public synchronized int available() {
        return count;
    }

    public int put(byte[] data) {
        return put(data, 0, data.length);
    }

    public synchronized int put(byte[] data, int offset, int length) {
        int n = Math.min(length, buffer.length - count);
        int writePos = (readPos + count) % buffer.length;
        int first = Math.min(n, buffer.length - writePos);
        System.arraycopy(data, offset, buffer, writePos, first);
        System.arraycopy(data, offset + first, buffer, 0, n - first);
        count += n;
        return n;
    }

    public int get(byte[] dest) {
        return get(dest, 0, dest.length);
    }

    public synchronized int get(byte[] dest, int offset, int length) {
        int n = Math.min(length, count);
        int first = Math.min(n, buffer.length - readPos);
        System.arraycopy(buffer, readPos, dest, offset, first);
        System.arraycopy(buffer, 0, dest, offset + first, n - first);
        readPos = (readPos + n) % buffer.length;
        count -= n;
        return n;
    }
}
