/*
 * Exposes one USB accessory as a byte link: startConnect asks UsbManager to open the accessory
 * and, when a descriptor comes back, builds an input and an output stream on the same file
 * descriptor. read and write go straight to those streams and throw IllegalStateException before a
 * successful start or after stopConnect. stopConnect closes the descriptor and streams and nulls
 * them, so isOpen turns false again.
 */
package app.aoa;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import app.connection.ConnectionListener2;

import com.selrevio.imagetransmission.log.Logcat;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * startConnect opens the link and stopConnect closes it; open and close do nothing.
 */
public class AoaConnection implements ConnectionListener2 {

    private static final String TAG = "AoaConnection";

    private UsbManager usbManager;
    private UsbAccessory accessory;

    private ParcelFileDescriptor parcelDescriptor;
    private FileInputStream inputStream;
    private FileOutputStream outputStream;

    public AoaConnection(UsbManager usbManager, UsbAccessory accessory) {
        this.usbManager = usbManager;
        this.accessory = accessory;
    }

    @Override
    public void open(UsbDeviceConnection connection) {

    }

    private int readData(byte[] buffer, int offset) {
        Logcat.d(TAG, "readData.....");
        // The streams exist only after startConnect has opened the accessory and before
        // stopConnect closes it.
        if (inputStream == null) {
            throw new IllegalStateException("mFileInputStream should not been null");
        }
        try {
            // Fills the buffer from its start and returns the byte count, or -1 at end of stream;
            // an IOException is printed and also comes back as -1, so callers see the same value
            // for a failure and for end of stream.
            return inputStream.read(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int read(byte[] into, int offset) {
        return readData(into, offset);
    }

    @Override
    public void configure(int wireProtocol, int clockrate, int offset, int mode) {

    }

    @Override
    public void close() {

    }

    @Override
    public void stopConnect() {
        //stopConnect
        Logcat.d(TAG, "stopConnect....");
        try {
            if (parcelDescriptor != null) {
                parcelDescriptor.close();
                parcelDescriptor = null;
            }
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
                outputStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void writeData(byte[] buffer) throws IOException {
        if (outputStream == null) {
            throw new IllegalStateException("mFileOutputStream should not been null");
        }
        try {
            // Each write is flushed at once; an IOException is printed and then rethrown so the
            // caller still sees the failure.
            outputStream.write(buffer);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public int write(byte[] buffer, int length) throws IOException {
        writeData(buffer);
        // Returns 0 whatever was written; success is shown only by the absence of an exception.
        return 0;
    }

    /** True once startConnect has opened the accessory, until stopConnect closes it. */
    public boolean isOpen() {
        return parcelDescriptor != null;
    }

    @Override
    public void startConnect() {
        //startConnect
        parcelDescriptor = usbManager.openAccessory(accessory);
        // On a null descriptor both streams stay null, so isOpen reports false and AoaClient drops
        // the connection.
        if (parcelDescriptor != null) {
            FileDescriptor fileDescriptor = parcelDescriptor.getFileDescriptor();
            inputStream = new FileInputStream(fileDescriptor);
            outputStream = new FileOutputStream(fileDescriptor);
        } else {
            Logcat.d(TAG, "startConnect, fileDescriptor is null...");
        }
    }
}
