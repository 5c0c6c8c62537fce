package app.util;

/**
 * CRC-16/MCRF4XX (the X.25 polynomial 0x1021 bit-reversed, initial value 0xFFFF, no final XOR),
 * the checksum of MAVLink frames and of the 0xFE and 0x55 0x66 frames.
 */
public final class Checksum {
    private Checksum() {
    }

    public static int calculate(byte[] data, int offset, int length) {
        return update(0xFFFF, data, offset, length);
    }

    /** Continues a checksum over more bytes, e.g. MAVLink's CRC extra byte. */
    public static int update(int crc, byte[] data, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            int tmp = (data[i] ^ crc) & 0xFF;
            tmp = (tmp ^ (tmp << 4)) & 0xFF;
            crc = ((crc >> 8) ^ (tmp << 8) ^ (tmp << 3) ^ (tmp >> 4)) & 0xFFFF;
        }
        return crc;
    }

    /** CRC-32 of length bytes from offset, unsigned in a long. */
    public static long crc32(byte[] data, int offset, int length) {
        return app.data.HashUtils.crc32(data, offset, length);
    }
}
