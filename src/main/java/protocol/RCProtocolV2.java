package protocol;

import com.selrevio.imagetransmission.log.Logcat;

import util.ByteUtils;

/**
 * V2 frame: 7-byte header, 3-byte command, 4-byte head checksum, optional payload, 4-byte frame
 * checksum; minimum 18 bytes.
 */
public class RCProtocolV2 extends RCProtocol {

    public RCProtocolV2() {
        header = new ProtocolHeaderV2();
    }

    /**
     * Validate the head and frame checksum codes of a v2 frame.
     * 0x55 0x66 -- 2 bytes
     * 0xaa 0xbb -- 2 bytes
     * flag -- 1 byte
     * sequence number -- 2 bytes
     * cmd id(2 bytes)
     * cmd type(1 byte)
     * head check sum code(4 bytes)
     * data(if any)
     * frame check sum(4 bytes)
     * @return
     *  -1 checksum error.
     *  1 pass.
     */
    public static int validateFrame(byte[] buffer) {
        // Caller must pass a whole frame of at least 18 bytes.
        int checkResult = 0;
        int dataEntry = 0;
        int i = 0; // offset used for frame content;

        // Bytes 0 to 9 are checksummed; bytes 10 to 13 hold that checksum little-endian.
        final int FRAME_HEAD_LENGTH = 14;

        byte[] headBuffer = ByteUtils.subBytes(buffer, i, FRAME_HEAD_LENGTH - 4);
        dataEntry = checksum32(headBuffer, headBuffer.length);

        // Masks drop sign extension from shifted bytes, e.g. byte 0x80 shifted by 16 gives
        // 0xFF800000, masked to 0x00800000.
        int checkValue = ((buffer[FRAME_HEAD_LENGTH - 1] << 24) &0xffffff00) |
                ((buffer[FRAME_HEAD_LENGTH - 2] << 16) &0xffff00) |
                ((buffer[FRAME_HEAD_LENGTH - 3] << 8) &0xff00) |
                (buffer[FRAME_HEAD_LENGTH - 4] & 0xff);

        if (dataEntry != checkValue) {
            checkResult = -1;

            Logcat.e("RCProtocolV2", "head check sum(" + checkValue + ") not equals to calculated(" + dataEntry + ")");

            return checkResult;
        }

        // check frame checksum
        final int FRAME_TAIL_LENGTH = 4;
        byte[] tailBuffer = ByteUtils.subBytes(buffer, buffer.length - FRAME_TAIL_LENGTH, FRAME_TAIL_LENGTH);
        int tailCheckValue = ((tailBuffer[FRAME_TAIL_LENGTH - 1] << 24) & 0xffffff00) |
                ((tailBuffer[FRAME_TAIL_LENGTH - 2] << 16) & 0xffff00) |
                ((tailBuffer[FRAME_TAIL_LENGTH - 3] << 8) & 0xff00) |
                (tailBuffer[FRAME_TAIL_LENGTH - 4] & 0xff);
        // Covers everything before the last 4 bytes, including the head checksum and payload.
        int tailDataEntry = checksum32(buffer, buffer.length - FRAME_TAIL_LENGTH);
        if (tailCheckValue != tailDataEntry) {
            checkResult = -1;
            Logcat.e("RCProtocolV2", "dataEntry from protocol not equal: " + tailCheckValue + ", calculate value: " +
                    tailDataEntry + ", buffer: " + ByteUtils.bytesToString(buffer));
            return checkResult;
        }

        return 1;
    }

    public static boolean hasAckFlag(byte[] buffer) {
        if (buffer == null) {
            return false;
        }

        // 18 is the smallest V2 frame; the flag byte sits at index 4.
        return buffer.length >= 18 && (buffer[4] & 0x01) == 0x01;
    }

    /**
     * Wrap the frame with head, frame content and checksum code.
     * The checksum code is 4 bytes long.
     * @param header Protocol header
     * @param command Command content
     * @param payload Payload, data
     * @return A full protocol frame.
     */
    private byte[] buildFrame(ProtocolHeader header, ProtocolCommand command, byte[] payload) {
        byte[] headerBytes = header.toBytes();
        byte[] commandBytes = command.toBytes();
        byte[] frame;

        if (payload != null) {
            frame = new byte[headerBytes.length + commandBytes.length + payload.length + 8];
            // Payload starts at offset 14, after the 4-byte head checksum.
            System.arraycopy(payload, 0, frame, headerBytes.length + commandBytes.length + 4, payload.length);
        } else {
            // No payload
            frame = new byte[headerBytes.length + commandBytes.length + 8];
        }

        // The head checksum covers only header plus command, 10 bytes; validateFrame reads it back
        // little-endian, so intToBytes must produce that order.
        byte[] headCommand = new byte[headerBytes.length + commandBytes.length];
        System.arraycopy(headerBytes, 0, headCommand, 0, headerBytes.length);
        System.arraycopy(commandBytes, 0, headCommand, headerBytes.length, commandBytes.length);

        // head check sum
        byte[] headCheckSum = ByteUtils.intToBytes(checksum32(headCommand, headCommand.length));
        // Build header and command parts
        System.arraycopy(headCommand, 0, frame, 0, headCommand.length);
        // The frame checksum below covers these bytes, so they must be copied first.
        System.arraycopy(headCheckSum, 0, frame, headCommand.length, headCheckSum.length);

        // frame check sum
        final int frameCheckSum = checksum32(frame, frame.length - 4);
        // Stored little-endian, matching how validateFrame reads the last 4 bytes.
        frame[frame.length - 4] = (byte)(frameCheckSum & 0xff);
        frame[frame.length - 3] = (byte)((frameCheckSum >>> 8) & 0xff);
        frame[frame.length - 2] = (byte)((frameCheckSum >>> 16) & 0xff);
        frame[frame.length - 1] = (byte)((frameCheckSum >>> 24) & 0xff);

        return frame;
    }

    public static boolean isEncryptedFrame(byte[] buffer) {
        if (buffer == null) {
            return false;
        }

        return buffer.length >= 18 && (((buffer[4]>>>1) & 0x01) == 0x01);
    }

    @Override
    public byte[] toBytes() {
        return buildFrame(header, command, payload);
    }

    /**
     * Same rule as RCProtocol: the header's ack flag, or false without a header.
     */
    @Override
    public boolean isAcknowledged() {
        if (header != null) {
            return header.isAckRequired();
        }
        return false;
    }

    public static class ProtocolHeaderV2 extends ProtocolHeader {
        @Override
        public byte[] toBytes() {
            // v2 frame header
            byte[] tmp = new byte[7];

            // stx 0x55 0x66
            tmp[0] = 0x55;
            tmp[1] = 0x66;

            // V2 adds AA BB after the 55 66 start, which moves the flag to index 4.
            tmp[2] = (byte)0xAA;
            tmp[3] = (byte)0xBB;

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

            tmp[4] = (byte)(flag & 0xff);

            // sequence
            tmp[5] = (byte)(sequence & 0xff);
            tmp[6] = (byte)((sequence >>> 8) & 0xff);

            return tmp;
        }
    }
}
