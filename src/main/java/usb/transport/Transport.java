/*
 * Declares byte-level write and read calls, each taking a buffer and a length.
 */
package usb.transport;

import java.io.IOException;

/**
 * Raw byte transport.
 */
public interface Transport {

    int write(byte[] out, int length) throws IOException;

    int read(byte[] input, int length) throws IOException;
}
