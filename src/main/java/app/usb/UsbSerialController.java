/*
 * Runs a polled exchange over a USB serial port. start opens the device and launches a reader
 * thread. Each pass of that thread writes one frame, either the next queued chunk or an idle
 * frame, then reads once and hands any valid 512-byte response to the ReadListener by its type
 * byte. enqueueData can run on other threads and touches writeQueue only under its lock, while the
 * volatile port, running and readListener fields let stop, called from another thread, reach the
 * loop.
 */
package app.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.shenyaocn.android.OpenH264.CircularByteBuffer;

import app.logging.LogConfig;
import app.yuv.HexUtils;
import app.serial.UsbSerialPort;
import app.serial.UsbSerialProber;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

public class UsbSerialController {

    private Context context;
    private volatile UsbSerialPort port;
    private volatile boolean running;
    private volatile ReadListener readListener;
    private ReadThread readThread;
    /**
     * This buffer is owned by the reader thread and reused on every pass. onFrame receives this
     * very array, so a listener that keeps frame data past the callback must copy it.
     */
    private byte[] readBuffer = new byte[2048];

    /**
     * LinkedList is not thread-safe, so every offer and poll holds this queue's lock.
     */
    private Queue<byte[]> writeQueue = new LinkedList<>();

    public UsbSerialController(Context context) {
        this.context = context;
    }

    public void setReadListener(ReadListener listener) {
        this.readListener = listener;
    }

    /**
     * Clearing running ends the loop after the current pass, and closing the port makes a pending
     * read or write fail. A pass already under way holds its own copies of port and listener, so
     * one last callback can still arrive.
     */
    public void stop() {
        running = false;
        readListener = null;
        if (port != null) {
            port.close();
            port = null;
        }
        if (readThread != null) {
            readThread.interrupt();
            readThread = null;
        }
    }

    public void start(UsbDevice usbDevice) {
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbSerialPort port = UsbSerialProber.open(usb, usbDevice);
        port.open();
        // Baud rate 4000000
        port.setParameters(4000000, 8, 1, 0);
        // The fields are set only after open and setParameters return, so an exception from either
        // leaves port and running unchanged and starts no thread.
        this.port = port;

        running = true;

        readThread = new ReadThread();
        readThread.start();
    }

    // Splits the data into chunks of at most 250 bytes, each prefixed with the control byte.
    public void enqueueData(byte control, byte[] data) {
        // The capacity is at least the payload size, so all of it fits before chunking. For
        // example, 600 bytes give chunks of 250, 250 and 100, queued as arrays of 251, 251 and 101
        // bytes. Arrays.copyOf gives each chunk its own array, so temp can be reused.
        CircularByteBuffer cb = new CircularByteBuffer(Math.max(data.length, 256));
        cb.put(data);
        byte[] temp = new byte[251];
        int len = 0;
        while ((len = cb.get(temp, 1, 250)) > 0) {
            temp[0] = control;
            synchronized (writeQueue) {
                writeQueue.offer(Arrays.copyOf(temp, len + 1));
            }
        }
    }

    public interface ReadListener {
        void onFrame(byte[] frame, int imgLen);
        void onStatus(byte[] frame);
        void onReply(byte[] frame);
        void onData(byte[] frame);
    }

    class ReadThread extends Thread {

        // Sends one queued chunk (or an idle frame) and reads one reply.
        private void readOnce() throws IOException {
            // The volatile field is read once, so stop setting it to null mid-pass cannot cause a
            // null dereference below.
            final UsbSerialPort port = UsbSerialController.this.port;
            if (port == null) return;

            // This is the five-byte header. The casts keep only the low byte, so 0x0200 becomes
            // 0x00. Byte 4 is the length slot filled in below.
            byte[] command = new byte[]{(byte) 0xFF, 0x0002, (byte) 0x0200, 0x0055, 0x00};


            byte[] commandData = null;
            synchronized (writeQueue) {
                commandData = writeQueue.poll();
            }

            // The idle frame is the header with length 0 followed by the single byte 0xA5, six
            // bytes in all.
            if (commandData == null) {
                byte[] temp = new byte[6];
                System.arraycopy(command, 0, temp, 0, 5);
                temp[5] = (byte) 0xA5;
                port.write(temp, 1000);

                if (LogConfig.getInstance().getEnabled()) {
                    Log.d(LogConfig.getInstance().getTag(), "MessageQueue=> hex: " + HexUtils.toHex(temp));
                }

            } else {
                // The length excludes the control byte. A 251-byte chunk writes 250, which fits in
                // one unsigned byte because chunks never exceed 251 bytes.
                command[4] = (byte) (commandData.length - 1);
                byte[] temp = new byte[commandData.length + 5];
                System.arraycopy(command, 0, temp, 0, 5);
                System.arraycopy(commandData, 0, temp, 5, commandData.length);
                port.write(temp, 1000);
                if (LogConfig.getInstance().getEnabled()) {
                    Log.d(LogConfig.getInstance().getTag(), "MessageQueue=> hex: " + HexUtils.toHex(temp));
                }
            }

            long ts = System.currentTimeMillis();
            int size = port.read(readBuffer, 20);

            // Only a full 512-byte read that starts with 0xFF counts. Any other read is dropped,
            // and the thread sleeps out the rest of a 20 ms slot.
            if (size == 512 && readBuffer[0] == (byte) 0xFF) {

                // The length is read big-endian from bytes 1 and 2, with masks to stop sign
                // extension. It is capped at 508 so a copy from offset 4 stays inside 512 bytes:
                // 0x01,0xF4 gives 500, while 0x02,0x00 gives 512 and is cut to 508.
                int length = (readBuffer[1] & 0xFF) << 8 | (readBuffer[2] & 0xFF);
                if (length > 508) {
                    length = 508;
                }

                final ReadListener readListener = UsbSerialController.this.readListener;
                if (readListener != null) {
                    // Type 0xA5 passes the whole buffer and the length without copying. Other
                    // types get a copy of the payload, and a type with no case below is dropped.
                    if (readBuffer[3] == (byte) 0xA5) {
                        readListener.onFrame(readBuffer, length);
                    } else {
                        byte[] temp = new byte[length];
                        System.arraycopy(readBuffer, 4, temp, 0, length);

                        switch (readBuffer[3]) {
                            case (byte) 0xA1: // Status
                                readListener.onStatus(temp);
                                break;
                            case (byte) 0xA3: // Reply
                                readListener.onReply(temp);
                                break;
                            case (byte) 0xA7: // Data
                                readListener.onData(temp);
                                break;
                        }
                    }
                }
            } else {
                // Time spent in the read counts toward the 20 ms, so a failed read that took 15 ms
                // sleeps only 5 more.
                long usedTime = System.currentTimeMillis() - ts;
                long sleepTime = 20;
                if (usedTime < sleepTime) {
                    try {
                        Thread.sleep(sleepTime - usedTime);
                    } catch (Exception e) {
                    }
                }
            }

        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            // Any exception clears running, so the thread ends for good and only a new call to
            // start resumes polling.
            while (!isInterrupted() && running) {
                try {
                    readOnce();
                } catch (Exception e) {
                    e.printStackTrace();
                    running = false;
                }
            }
        }
    }
}
