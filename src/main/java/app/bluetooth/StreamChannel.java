/*
 * Runs a byte-stream connection on its own thread. start() launches ReadLoop, which calls the
 * subclass's connect(), reports onConnected, passes each chunk read to onData until end of stream
 * or an IOException, then calls onClosed. Subclasses supply connecting, the two streams and
 * closing, while writes run on the caller's thread.
 */
package app.bluetooth;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamChannel
{
    public interface StreamListener {
        void onConnected();
        void onData(byte[] bytes, int len);
        void onClosed();
    }

    public void start(StreamListener listener, boolean autoReconnect) {
        this.listener = listener;
        this.autoReconnect = autoReconnect;
        closed = false;
        new Thread(new ReadLoop()).start();
    }

    /**
     * Returns false instead of throwing. The NullPointerException catch covers a subclass whose
     * socket has not been created yet.
     */
    public boolean write(byte[] data, int len) {
        try {
            OutputStream os = openOutputStream();
            os.write(data, 0, len);
            return true;
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean writeAll(byte[] data) {
        return write(data, data.length);
    }

    /**
     * The flag is set before closing, so a read thread still blocked in connect() sees it once
     * connect returns.
     */
    public void close() {
        try {
            closed = true;
            closeSocket();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // abstract

    protected abstract void connect() throws IOException;

    protected abstract InputStream openInputStream() throws IOException;

    protected abstract OutputStream openOutputStream() throws IOException;

    protected abstract void closeSocket() throws IOException;

    // private

    private class ReadLoop implements Runnable {
        @Override
        public void run() {
            try {
                byte[] buffer = new byte[1024];
                connect();
                // If close() ran during connect(), the socket is closed again and the IOException
                // path is taken, so the listener gets onClosed without onConnected.
                if (closed) {
                    closeSocket();
                    throw new IOException("Channel closed");
                }
                InputStream is = openInputStream();
                listener.onConnected();
                for (;;) {
                    // The same buffer is reused on every pass, so onData's bytes are valid only
                    // during the call; a read of 300 fills indices 0 to 299.
                    int len = is.read(buffer);
                    if (len < 0) {
                        closeSocket();
                        break;
                    }
                    else if (len > 0) {
                        listener.onData(buffer, len);
                    }
                }
            } catch (IOException e) {
                Log.e("StreamChannel", "Connection Lost");
                e.printStackTrace();
            }
            listener.onClosed();
        }
    }

    protected StreamListener listener;
    protected boolean autoReconnect;
    /**
     * Volatile because close() writes it on the caller's thread while ReadLoop reads it on its own
     * thread.
     */
    protected volatile boolean closed = false;
}
