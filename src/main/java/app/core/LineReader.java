package app.core;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * A buffered line reader that uses a predefined character set and a modified
 * readLine() method.
 */
public final class LineReader implements Closeable {
    /** The only supported character set */
    public static final Charset US_ASCII = Charset.forName("US-ASCII");
    /** The Stream */
    private final InputStream in;
    /** The buffer */
    private byte[] buf;
    /** Current buffer position */
    private int pos;
    /** End of buffer */
    private int end;
    /** The character set */
    private final Charset charset;
    
    /**
     * Construct a LineReader wrapped around some InputStream.
     */
    public LineReader(InputStream in, Charset charset) {
        this(in, charset, (byte)0);
    }

    /**
     * Rejects any Charset other than US_ASCII.
     */
    private LineReader(InputStream in, Charset charset, byte dummy) {
        if (in == null || charset == null) throw null;
        if (!charset.equals(US_ASCII)) throw new IllegalArgumentException("Unsupported encoding");
        this.in = in;
        this.charset = charset;

        // 8k buffer
        this.buf = new byte[8192];
    }

    /**
     * Reads data from the InputStream into the local buffer
     */
    private void fillBuffer() throws IOException {
        int result = in.read(buf, 0, buf.length);
        if (result == -1) {
            throw new EOFException();
        }

        pos = 0;
        end = result;
    }

    /**
     * Closes and releases the resources associated with the underlying InputStream
     */
    @Override
    public final void close() throws IOException {
        synchronized (in) {
            if (buf != null) {
                buf = null;
                in.close();
            }
        }
    }

    /**
     * Reads and returns a line from this LineReader.  Line terminators are not returned.
     * End of file throws an EOFException.
     */
    public final String readLine() throws IOException {
        synchronized (in) {
            // Open or not?
            if (buf == null) throw new IOException("LineReader is closed");

            // Fill the buffer if needed
            if (pos >= end) fillBuffer();

            // Try to find LF in the buffer
            for (int i = pos; i != end; ++i) {
                if (buf[i] == (byte) '\n') {
                    int length = (i != pos && buf[i - 1] == '\r') ? i - 1: i;
                    String res = new String(buf, this.pos, length - pos, charset.name());
                    pos = i + 1;
                    return res;
                }
            }

            // Let's anticipate up to 80 characters on top of those already read.
            ByteArrayOutputStream out = new ByteArrayOutputStream(end - pos + 80) {
                @Override
                public final String toString() {
                    int length = (count > 0 && buf[count - 1] == '\r') ? count - 1 : count;
                    try {
                        return new String(buf, 0, length, charset.name());
                    }
                    catch (UnsupportedEncodingException e) {
                        throw new AssertionError(e); // Can't happen.
                    }
                }
            };

            loop: while (true) {
                out.write(buf, pos, end - pos);
                // Mark unfilled.
                end = -1;
                fillBuffer();
                // Try to find LF in the buffer
                for (int i = pos; i != end; ++i) {
                    if (buf[i] == (byte) '\n') {
                        if (i != pos) out.write(buf, pos, i - pos);
                        pos = i + 1;
                        break loop;
                    }
                }
            }
            return out.toString();
        }
    }
}
