// Stand-in for the android-serialport library's SerialPort (a JNI serial port, not on Maven Central).
package android.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the device file for reading and writing; the line settings are kept but not applied.
 * Where the device file cannot be opened both streams are null.
 */
public class SerialPort {
    private InputStream inputStream;
    private OutputStream outputStream;

    private SerialPort(File device) {
        try {
            inputStream = new FileInputStream(device);
            outputStream = new FileOutputStream(device);
        } catch (IOException | SecurityException e) {
            inputStream = null;
            outputStream = null;
        }
    }

    public static Builder newBuilder(String devicePath, int baudRate) {
        return new Builder(devicePath, baudRate);
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void close() {
        try {
            if (inputStream != null) inputStream.close();
            if (outputStream != null) outputStream.close();
        } catch (IOException ignored) {
        }
    }

    public static final class Builder {
        private final String devicePath;

        private Builder(String devicePath, int baudRate) {
            this.devicePath = devicePath;
        }

        public Builder flags(int flags) { return this; }

        public Builder parity(int parity) { return this; }

        public Builder dataBits(int dataBits) { return this; }

        public Builder stopBits(int stopBits) { return this; }

        public Builder flowCon(int flowCon) { return this; }

        public Builder fifoSize(int fifoSize) { return this; }

        public SerialPort build() {
            return new SerialPort(new File(devicePath));
        }
    }
}
