/*
 * A ByteTransform stage that gathers every written chunk in memory; finish returns the joined
 * bytes, ignores its argument and starts a new empty buffer for the next round.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class ByteCollector extends ByteTransform {
    ByteArrayOutputStream buffer;

    public ByteCollector(ByteTransform handler) {
        super(handler);
        this.buffer = new ByteArrayOutputStream();
    }

    @Override
    public final void write(byte[] data) {
        try {
            this.buffer.write(data);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    protected final byte[] finish(byte[] data) {
        byte[] collected = this.buffer.toByteArray();

        try {
            this.buffer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.buffer = new ByteArrayOutputStream();
        return collected;
    }
}
