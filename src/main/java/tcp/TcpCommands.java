package tcp;

import app.data.HashUtils;

import protocol.ParseResult;

/**
 * One frame of the camera's TCP link, both ways:
 * bytes 0-3 magic 55 66 AA BB, 4 flags (bit 0: the receiver acks it, bit 1: this is an ack),
 * 5-8 payload length (little-endian), 9-10 sequence (little-endian), 11 command id,
 * 12-15 CRC-32 of bytes 0-11, payload from 16, then the CRC-32 of everything before (4 bytes);
 * 20 bytes of framing in all. Replies carry the id of the request they answer.
 */
public class TcpCommands extends ParseResult {
    public static final int FLAG_ACK_REQUIRED = 0x01;
    public static final int FLAG_ACK = 0x02;
    public static final int HEADER_LENGTH = 16;

    /** Command ids of the mobile side. */
    public static class MobileLink {
        public static final int GET_CAMERA_RECORD_STATUS = 128;
        public static final int GET_STREAM_PARAMS = 131;
        public static final int GET_WORK_MODE = 146;
        public static final int GET_CAMERA_VERSION = 148;
        public static final int GET_TRIPOD_HEAD_CONFIG = 165;
        public static final int PLAYBACK = 190;
        public static final int SET_FLAG = 191;
        public static final int RESET = 192;
        public static final int SET_CHANNEL = 193;
        public static final int SYNC_TIME = 194;
    }

    private int flags;
    private int sequence;
    private int commandId;
    private byte[] payload = new byte[0];

    private static TcpCommands request(TcpCommands cmd, int commandId, byte[] payload) {
        cmd.flags = FLAG_ACK_REQUIRED;
        cmd.commandId = commandId;
        cmd.payload = payload == null ? new byte[0] : payload;
        return cmd;
    }

    public static TcpCommands info(TcpCommands cmd) {
        return request(cmd, MobileLink.GET_CAMERA_VERSION, null);
    }

    public static TcpCommands settings(TcpCommands cmd) {
        return request(cmd, MobileLink.GET_STREAM_PARAMS, null);
    }

    public static TcpCommands playback(TcpCommands cmd) {
        return request(cmd, MobileLink.PLAYBACK, null);
    }

    public static TcpCommands workMode(TcpCommands cmd) {
        return request(cmd, MobileLink.GET_WORK_MODE, null);
    }

    public static TcpCommands status(TcpCommands cmd) {
        return request(cmd, MobileLink.GET_CAMERA_RECORD_STATUS, null);
    }

    public static TcpCommands flag(TcpCommands cmd, boolean enable) {
        return request(cmd, MobileLink.SET_FLAG, new byte[]{(byte) (enable ? 1 : 0)});
    }

    public static TcpCommands reset(TcpCommands cmd) {
        return request(cmd, MobileLink.RESET, null);
    }

    public static TcpCommands channel(TcpCommands cmd, int channel) {
        return request(cmd, MobileLink.SET_CHANNEL, new byte[]{(byte) channel});
    }

    public static TcpCommands syncTime(TcpCommands cmd, int year, int month, int day, int hour, int minute, int second) {
        return request(cmd, MobileLink.SYNC_TIME, new byte[]{(byte) year, (byte) (year >>> 8),
                (byte) month, (byte) day, (byte) hour, (byte) minute, (byte) second});
    }

    /**
     * 1 when the buffer is one whole frame with both checksums right, -1 otherwise.
     */
    public static int checkFrame(byte[] buffer) {
        if (buffer == null || buffer.length < HEADER_LENGTH + 4) return -1;
        if ((buffer[0] & 0xff) != 0x55 || (buffer[1] & 0xff) != 0x66
                || (buffer[2] & 0xff) != 0xaa || (buffer[3] & 0xff) != 0xbb) return -1;
        int length = readInt(buffer, 5);
        if (length < 0 || length + HEADER_LENGTH + 4 != buffer.length) return -1;
        if (readInt(buffer, 12) != crc(buffer, 0, 12)) return -1;
        return readInt(buffer, buffer.length - 4) == crc(buffer, 0, buffer.length - 4) ? 1 : -1;
    }

    /** A frame the other side wants acked. */
    public static boolean isReply(byte[] data) {
        return data != null && data.length > 4 && (data[4] & FLAG_ACK_REQUIRED) != 0;
    }

    public static boolean isAck(byte[] data) {
        return data != null && data.length > 4 && (data[4] & FLAG_ACK) != 0;
    }

    private static int readInt(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    private static void writeInt(byte[] b, int at, int value) {
        b[at] = (byte) value;
        b[at + 1] = (byte) (value >>> 8);
        b[at + 2] = (byte) (value >>> 16);
        b[at + 3] = (byte) (value >>> 24);
    }

    private static int crc(byte[] b, int offset, int length) {
        return (int) HashUtils.crc32(b, offset, length);
    }

    @Override
    public boolean isAcknowledged() {
        return (flags & FLAG_ACK_REQUIRED) != 0;
    }

    @Override
    public void setCommandId(int commandId) {
        // the write loop numbers each frame it sends
        this.sequence = commandId;
    }

    /**
     * The keep-alive and the ack are the same frame: this command id, flagged as an ack.
     */
    @Override
    public ParseResult createAck(ParseResult parent) {
        TcpCommands ack = new TcpCommands();
        ack.flags = FLAG_ACK;
        ack.commandId = parent instanceof TcpCommands ? ((TcpCommands) parent).commandId : 0;
        return ack;
    }

    @Override
    public byte[] toBytes() {
        byte[] frame = new byte[HEADER_LENGTH + payload.length + 4];
        frame[0] = 0x55;
        frame[1] = 0x66;
        frame[2] = (byte) 0xaa;
        frame[3] = (byte) 0xbb;
        frame[4] = (byte) flags;
        writeInt(frame, 5, payload.length);
        frame[9] = (byte) sequence;
        frame[10] = (byte) (sequence >>> 8);
        frame[11] = (byte) commandId;
        writeInt(frame, 12, crc(frame, 0, 12));
        System.arraycopy(payload, 0, frame, HEADER_LENGTH, payload.length);
        writeInt(frame, frame.length - 4, crc(frame, 0, frame.length - 4));
        return frame;
    }
}
