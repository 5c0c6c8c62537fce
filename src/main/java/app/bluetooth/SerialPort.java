package app.bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serial device (a UART under /dev) at the given baud rate, read and written as a stream channel.
 */
public class SerialPort extends StreamChannel
{
    public SerialPort(String path, int baudRate) {
        this.path = path;
        this.baudRate = baudRate;
    }

    public void open(StreamListener listener) {
        start(listener, false);
    }

    public boolean write(byte[] data) {
        return writeAll(data);
    }

    @Override
    protected void connect() throws IOException {
        port = android.serialport.SerialPort.newBuilder(path, baudRate).build();
        if (port.getInputStream() == null) {
            throw new IOException("cannot open " + path);
        }
    }

    @Override
    protected InputStream openInputStream() {
        return port.getInputStream();
    }

    @Override
    protected OutputStream openOutputStream() {
        return port.getOutputStream();
    }

    @Override
    protected void closeSocket() {
        // close() can come before connect() has opened the port.
        if (port != null) {
            port.close();
        }
    }

    private final String path;
    private final int baudRate;
    private android.serialport.SerialPort port;
}
