/*
 * Adapts an input and output stream pair to the Transport interface. Reads and writes pass
 * straight to the streams. A SocketException on either side is logged and reported once to an
 * optional Lifecycle listener through onDisconnect. Read data can be dumped to a file on external
 * storage, but only while recording is true, and it is false as initialized. release() closes
 * everything and clears the stream references, so later reads and writes return 0.
 */
package usb.transport;

import android.os.Environment;

import app.rtsp.Lifecycle;
import com.selrevio.imagetransmission.log.Logcat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

public class WirelessPort implements Transport {
    /**
     * While false, the constructor opens no dump file and reads append nothing.
     */
    private boolean recording = false;
    private volatile InputStream input;
    private volatile OutputStream output;
    private Lifecycle listener;
    /**
     * Set after the first onDisconnect and never reset here, so later socket failures are only
     * logged.
     */
    private volatile boolean notified;
    public static final String dumpPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/wireless_raw.data";
    private FileOutputStream dumpStream;

    public WirelessPort(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
        this.notified = false;

        if (recording) {
            openDumpFile();
        }
    }

    /**
     * Writes the whole array, not just the bytes the last read filled.
     */
    private void appendDump(byte[] data) {
        if (recording) {
            if (dumpStream != null) {
                try {
                    dumpStream.write(data);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void openDumpFile() {
        if (recording) {
            final File dump = new File(dumpPath);
            try {
                dumpStream = new FileOutputStream(dump);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If an earlier close throws, the later closes are skipped, but all three references are still
     * cleared.
     */
    public void release() {
        Logcat.d("WirelessPort", "release");
        try {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
            if (dumpStream != null) {
                dumpStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        input = null;
        output = null;
        listener = null;
    }


    public void setListener(Lifecycle lifecycle) {
        listener = lifecycle;
    }

    @Override
    public int write(byte[] buffer, int count) throws IOException {
        // Copies the volatile field once, so a concurrent release() cannot null it between the
        // check and the write.
        final OutputStream out = output;
        if (out == null) {
            return 0;
        }
        try {
            // The whole array is written and count is not used; every path returns 0.
            out.write(buffer);
        } catch (SocketException e) {
            e.printStackTrace();
            Logcat.d("WirelessPort", "failed to write", e);
            if (listener != null && !notified) {
                listener.onDisconnect();
                notified = true;
            } else {
                Logcat.e("WirelessPort", "mWirelessConnectionListener = " + listener + ", mNotifiedListener = " + notified);
            }
        }
        return 0;
    }

    @Override
    public int read(byte[] buffer, int count) throws IOException {
        final InputStream in = input;
        if (in == null) {
            return 0;
        }
        try {
            // Fills up to buffer.length bytes and passes -1 through at end of stream; IOExceptions
            // other than SocketException propagate to the caller.
            int length = in.read(buffer);
            if (recording) {
                appendDump(buffer);
            }
            return length;
        } catch (SocketException e) {
            e.printStackTrace();
            Logcat.d("WirelessPort", "failed to read", e);
            if (listener != null && !notified) {
                listener.onDisconnect();
                notified = true;
            } else {
                Logcat.e("WirelessPort", "mWirelessConnectionListener = " + listener + ", mNotifiedListener = " + notified);
            }
        }
        // Reached only after a SocketException, giving the same 0 as a released port.
        return 0;
    }
}
