/*
 * Wraps an Android SerialPort opened with settings gathered by a Builder. One thread drains a
 * queue of outgoing byte arrays to the output stream, and another reads the input stream into a
 * reused buffer for a SerialListener. Callers build, optionally set a listener, call open, and
 * then send; send only queues while the running flag is set. close clears the flag, the listener
 * and the queue, interrupts both threads, and closes the streams and the port. The write thread
 * calls close itself if it exits while still the current writer.
 */
package serial;

import android.serialport.SerialPort;
import android.util.Log;

import app.logging.LogConfig;
import app.data.ByteCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

public class SerialConnection {

    private String devicePath;
    private int baudRate;
    private int dataBits;
    private int stopBits;
    private int parity;
    private int flags;
    private int flowControl;
    private int fifoSize;

    /** Serial Port I/O Stream */
    private SerialPort serialPort;
    private InputStream inputStream;
    private OutputStream outputStream;

    /** Read Thread */
    private ReadThread readThread;

    /** State Listener */
    private SerialListener listener;

    /** Read Buffer Setting */
    private int readBufferSize = 2048;


    /** Write Thread & Message Queue */
    private Thread writeThread;
    /**
     * A LinkedBlockingQueue created without a capacity is bounded only by Integer.MAX_VALUE, so
     * offer in send practically always succeeds.
     */
    private final LinkedBlockingQueue<byte[]> writeQueue = new LinkedBlockingQueue<>();

    /** Flag */
    private volatile boolean running;


    /**
     * ===== Send Task =====
     */
    private final Runnable writeTask = new Runnable() {
        @Override
        public void run() {
            try {
                // take() blocks until data arrives. close() interrupts it, which exits through
                // InterruptedException. The call in finally runs only while this thread is still
                // the current writer, so it never releases a later open.
                while (running) {
                    byte[] data = writeQueue.take();
                    // A null array or missing stream is skipped, and the loop waits for the next
                    // item.
                    if (outputStream != null && data != null) {
                        try {
                            // A failed write is printed and the loop continues with the next
                            // queued array.
                            outputStream.write(data);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (LogConfig.getInstance().getEnabled()) {
                            Log.d(LogConfig.getInstance().getTag(), "MessageQueue=> hex: " + ByteCodec.toHex(data));
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (writeThread == Thread.currentThread()) {
                        close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * ===== Constructor =====
     */
    private SerialConnection(String devicePath, int baudRate, int dataBits, int parity,
                             int stopBits, int flowControl, int fifoSize, int readBufferSize, int flags) {
        this.devicePath = devicePath;
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
        this.flags = flags;
        this.flowControl = flowControl;
        this.fifoSize = fifoSize;
        this.readBufferSize = readBufferSize;
    }

    // ===== Dispatch Method =====
    private void dispatchReceived(byte[] buffer, int size) {
        if (listener != null) {
            listener.onDataReceived(buffer, size);
        }
    }

    /**
     * Only devicePath and baudRate are required. Every other setting starts at the Builder
     * defaults.
     */
    public static Builder builder(String devicePath, int baudRate) {
        return new Builder(devicePath, baudRate);
    }

    /**
     * ===== External Send =====
     */
    public void send(byte[] data) {
        // Data sent before open, after close, or as null is dropped without any signal to the
        // caller.
        if (data != null && running) {
            boolean offer = writeQueue.offer(data); // Queue Insert Failure
            if (!offer) {
                if (LogConfig.getInstance().getEnabled()) {
                    Log.d(LogConfig.getInstance().getTag(), "Unable to send mavlink packet. Packet queue is full!");
                }
            }
        }
    }

    /**
     * ===== Set Callback =====
     */
    public void setListener(SerialListener listener) {
        this.listener = listener;
    }

    /**
     * ===== Close =====
     */
    public void close() throws IOException {
        // Clearing the flag first makes send refuse new data while the teardown below runs.
        running = false;
        // Stops further dispatch and onOpened calls. A later open needs setListener again to
        // notify anyone.
        listener = null;

        if (writeQueue != null) {
            // Queued data that has not been written yet is discarded, not flushed.
            writeQueue.clear();
        }

        // The interrupt unblocks take() in the write task, which then ends without closing again.
        if (writeThread != null && writeThread.isAlive()) {
            writeThread.interrupt();
            // Cleared right after the interrupt, so when the write task reaches its finally block
            // it no longer sees itself as writeThread and skips a second close.
            writeThread = null;
        }

        if (readThread != null) {
            // ReadThread checks its interrupt flag only between reads. A read already in progress
            // ends through the IOException path once the input stream is closed below.
            readThread.interrupt();
            readThread = null;
        }


        // If a close here throws, the remaining streams and the port are left open and the
        // exception reaches the caller.
        if (outputStream != null) {
            outputStream.close();
            outputStream = null;
        }

        if (inputStream != null) {
            inputStream.close();
            inputStream = null;
        }

        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }
    }

    /**
     * ===== Open / Initialize =====
     */
    public void open() {


        serialPort = SerialPort.newBuilder(devicePath, baudRate)
                .flags(flags)
                .parity(parity)
                .dataBits(dataBits)
                .stopBits(stopBits)
                .flowCon(flowControl)
                .fifoSize(fifoSize)
                .build();
        inputStream = serialPort.getInputStream();
        outputStream = serialPort.getOutputStream();

        // Start Send Thread
        running = true;
        writeThread = new Thread(writeTask);
        writeThread.start();

        // Reading is started only when the port supplied an input stream. Without one, no data is
        // ever dispatched.
        if (inputStream != null) {
            readThread = new ReadThread();
            readThread.start();
        }

        // Fires only for a listener set before open, and only once the threads are running.
        if (listener != null) {
            listener.onOpened();
        }
    }

    class ReadThread extends Thread {
        @Override
        public void run() {
            // One buffer is reused for every read. The listener sees the same array each time,
            // with only the first size bytes valid, and must copy them if it keeps them.
            byte[] buffer = new byte[readBufferSize];
            while (!isInterrupted()) {
                try {
                    // Stops reading once close has cleared the stream.
                    if (inputStream == null) return;
                    int size = inputStream.read(buffer);
                    // Reads that return zero or less (-1 at end of stream) are not dispatched. The
                    // loop tries again unless interrupted.
                    if (size > 0) {
                        dispatchReceived(buffer, size);
                    }
                } catch (IOException e) {
                    // A failed read (the device removed, or the stream closed by close()) ends
                    // reading; retrying would only fail again.
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * ===== Interface =====
     */
    public interface SerialListener {
        void onOpened();

        void onDataReceived(byte[] buffer, int size);
    }


    /** Builder */
    public static final class Builder {
        private String devicePath;
        private int baudRate;
        private int dataBits = 8;
        private int stopBits = 1;
        private int parity = 0;
        private int flags = 0;
        private int flowControl = 0;
        private int fifoSize = -1;
        private int readBufferSize = 2048;


        private Builder(String devicePath, int baudRate) {
            this.devicePath = devicePath;
            this.baudRate = baudRate;
        }



        public Builder setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        public Builder fifoSize(int fifoSize) {
            this.fifoSize = fifoSize;
            return this;
        }

        /**
         * Only stores the settings; the port is not opened until open is called.
         */
        public SerialConnection build() {
            return new SerialConnection(this.devicePath, this.baudRate, this.dataBits, this.parity,
                    this.stopBits, this.flowControl, this.fifoSize, this.readBufferSize, this.flags);
        }
    }
}
