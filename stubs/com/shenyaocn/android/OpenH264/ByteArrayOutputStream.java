// Stand-in for the OpenH264 wrapper's ByteArrayOutputStream (vendor library, not on Maven Central): java.io's, with its buffer open to read.
package com.shenyaocn.android.OpenH264;

public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {

    /** The internal buffer; only the first getCount() bytes are written data. */
    public byte[] getBuf() {
        return buf;
    }

    public int getCount() {
        return count;
    }
}
