/*
 * Builds and checks version 1 frames. A frame is a five-byte header (0x55 0x66, a flag byte, then
 * a little-endian sequence), the three command bytes, the optional payload, and a trailing
 * two-byte CRC-16 stored low byte first. toBytes passes the shared header, command and payload to
 * buildFrame. The static helpers inspect raw received buffers without needing an instance.
 */
package protocol;

import com.selrevio.imagetransmission.log.Logcat;

import util.ByteUtils;

public class RCProtocolV1 extends RCProtocol {
    /**
     * Installs the V1 header so the base-class code that dereferences header finds it set.
     */
    public RCProtocolV1() {
        header = new ProtocolHeaderV1();
    }

    public static class ProtocolHeaderV1 extends ProtocolHeader {

        @Override
        public byte[] toBytes() {
            byte[] tmp = new byte[5];

            // stx 0x55 0x66
            tmp[0] = 0x55;
            tmp[1] = 0x66;

            // flag
            // bit 0: ack required
            // bit 1: encrypted
            int flag = 0x00;
            if (ackRequired) {
                flag = flag | 0x01;
            }
            if (encrypted) {
                flag = flag | 0x02;
            }

            tmp[2] = (byte)(flag & 0xff);

            // sequence
            tmp[3] = (byte)(sequence & 0xff);
            tmp[4] = (byte)((sequence >>> 8) & 0xff);

            return tmp;
        }
    }

    /**
     * Wrap the frame with head, frame content and checksum code.
     * The checksum code is 2 bytes long.
     * @param header Protocol header
     * @param command Command content
     * @param payload Payload, data
     * @return A full protocol frame.
     */
    private static byte[] buildFrame(ProtocolHeader header, ProtocolCommand command, byte[] payload) {
        final byte[] headerBytes = header.toBytes();
        final byte[] commandBytes = command.toBytes();
        byte[] frame;

        // The payload goes after header and command at offset 8 (5 + 3). For example, a one-byte
        // payload gives an 11-byte frame: 5 + 3 + 1 + 2.
        if (payload != null) {
            frame = new byte[headerBytes.length + commandBytes.length + payload.length + 2];
            System.arraycopy(payload, 0, frame, headerBytes.length + commandBytes.length, payload.length);
        } else {
            // No payload
            frame = new byte[headerBytes.length + commandBytes.length + 2];
        }


        // The last two bytes stay zero until the checksum below is written into them.
        System.arraycopy(headerBytes, 0, frame, 0, headerBytes.length);
        System.arraycopy(commandBytes, 0, frame, headerBytes.length, commandBytes.length);

        // The CRC covers every byte except the final two, which are then filled low byte first.
        final int checksum = checksum16(frame, frame.length - 2);
        frame[frame.length - 2] = (byte)(checksum & 0xff);
        frame[frame.length - 1] = (byte)((checksum >>> 8) & 0xff);

        return frame;
    }

    /**
     * Recomputes the CRC over all but the last two bytes and compares it with those bytes read
     * little-endian. Returns 1 on a match and -1 on a mismatch, logging the whole buffer.
     */
    public static int validateChecksum(byte[] buffer) {
        byte[] segment = ByteUtils.subBytes(buffer, buffer.length - 2, 2);
        int dataEntry = (((segment[1] << 8) & 0xff00) | (segment[0] & 0xff));
        int calc_value = checksum16(buffer, buffer.length - 2);
        if (dataEntry != calc_value) {
            Logcat.e("RCProtocol", "dataEntry from protocol not equal: " + dataEntry + ", calculate value: " +
                    calc_value + ", buffer: " + ByteUtils.bytesToString(buffer));
            return -1;
        }

        return 1;
    }

    public static boolean hasAckFlag(byte[] buffer) {
        if (buffer == null) {
            return false;
        }

        // Ten bytes is the smallest V1 frame (5 header + 3 command + 2 CRC), so shorter buffers
        // give false. Bit 0 of the flag byte at index 2 is the ack flag.
        return buffer.length >= 10 &&
                ((buffer[2] & 0x01) == 0x01);
    }

    public static boolean isEncryptedFrame(byte[] buffer) {
        if (buffer == null) {
            return false;
        }

        // Bit 1 of the same flag byte at index 2 marks encryption.
        return buffer.length >= 10 &&
                (((buffer[2]>>>1) & 0x01) == 0x01);
    }

    @Override
    public byte[] toBytes() {
        // Wrap the frame with head and data content and checksum code
        return buildFrame(header, command, payload);
    }
}
