/*
 * Speaks a framed command protocol over a Transport. Packets start with the big-endian magic
 * 0x5566AABB, carry a four-byte little-endian length at offsets 5 to 8 and add 20 bytes of
 * overhead, all supplied as BaseRCWrapper hooks. Each request method takes a reusable message from
 * pollMessage, has a TcpCommands factory fill it and queues it. The constructor also starts a
 * heartbeat with interval 1000, and every queued frame is logged in hex.
 */
package app.transport;

import com.selrevio.imagetransmission.contract.parser.BaseParser;
import com.selrevio.imagetransmission.contract.wrapper.BaseRCWrapper;
import com.selrevio.imagetransmission.log.Logcat;

import java.util.Calendar;

import protocol.ParseResult;
import tcp.TcpCommands;
import usb.transport.Transport;
import util.ByteUtils;
import app.data.ByteCodec;

public class TcpWrapper extends BaseRCWrapper {
    public TcpWrapper(BaseParser parser, Transport connection) {
        super(parser, connection);
        // The heartbeat starts with construction, interval 1000.
        startHeartbeat(1000);
    }

    private int findHeaderIndex(byte[] buffer) {
        if (buffer != null) {
            // Steps by one, so every offset is checked for 0x5566AABB.
            for (int i = 0, headMark = 0x5566AABB, count = buffer.length; i <= count - 4; i++) {
                int head = (buffer[i] << 24 & 0xFF000000) |
                        (buffer[i + 1]<<16 & 0x00FF0000) |
                        (buffer[i + 2]<<8 & 0x0000FF00) |
                        ((buffer[i + 3]) & 0x000000FF);
                if (head == headMark) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public void enqueue(ParseResult frame) {
        // Logs the encoded bytes before handing the frame on, so frame must be non-null or toBytes
        // throws.
        Logcat.d("TcpWrapper", "write: " + ByteCodec.toHex(frame.toBytes()));
        super.enqueue(frame);
    }
    public void requestInfo() {
        // The cast requires pollMessage to yield a TcpCommands; newMessage supplies those, and
        // anything else would throw ClassCastException. Each request method below repeats this
        // pattern.
        TcpCommands info = (TcpCommands) pollMessage();
        enqueue(TcpCommands.info(info));
    }

    public void requestSettings() {
        TcpCommands status = (TcpCommands) pollMessage();
        enqueue(TcpCommands.settings(status));
    }

    public void requestPlayback() {
        TcpCommands playback = (TcpCommands) pollMessage();
        enqueue(TcpCommands.playback(playback));
    }

    /** Requests the camera work mode. */
    public void requestWorkMode() {
        Logcat.d("TcpWrapper", "requestCameraWorkMode");
        TcpCommands workMode = (TcpCommands) pollMessage();
        enqueue(TcpCommands.workMode(workMode));
    }

    public void requestStatus() {
        TcpCommands status = (TcpCommands) pollMessage();
        enqueue(TcpCommands.status(status));
    }

    public void setFlag(boolean enable) {
        TcpCommands flag = (TcpCommands) pollMessage();
        enqueue(TcpCommands.flag(flag, enable));
    }

    public void requestReset() {
        TcpCommands reset = (TcpCommands) pollMessage();
        enqueue(TcpCommands.reset(reset));
    }

    public void setChannel(int channel) {
        TcpCommands channelCmd = (TcpCommands) pollMessage();
        enqueue(TcpCommands.channel(channelCmd, channel));
    }

    public void syncTime() {
        // Reads the current time in the default time zone; MONTH is zero-based, so March reads 2
        // and is sent as 3, while HOUR_OF_DAY ranges 0 to 23.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        TcpCommands syncTime = (TcpCommands) pollMessage();
        enqueue(TcpCommands.syncTime(syncTime, year, month, day, hour, minute, second));
    }

    @Override
    protected boolean isCompletePacket(byte[] buffer) {
        // verify content is valid or not
        int result = TcpCommands.checkFrame(buffer);
        // Only a checkFrame result of exactly 1 counts as complete.
        return result == 1;
    }

    @Override
    protected ParseResult newMessage() {
        return new TcpCommands();
    }

    @Override
    protected int readLengthField(byte[] data) {
        // Low byte first over four bytes: 0x24, 0, 0, 0 give 36, a 56-byte packet after
        // toPacketLength; data[8] of 0x80 or more makes the int negative.
        int byte0 = data[5] & 0xFF;

        int byte1 = (data[6] << 8) & 0xFF00;

        int byte2 = (data[7] << 16) & 0xFF0000;

        int byte3 = (data[8] << 24) & 0xFF000000;

        return byte0 | byte1 | byte2 | byte3;
    }

    @Override
    protected int readMagic(byte[] data) {
        int magicHigh = data[0] << 24 & 0xFF000000;
        int magicMid = data[1] << 16 & 0x00FF0000;
        int magicLow = data[2] << 8 & 0x0000FF00;
        int magicVal = data[3] & 0x000000FF;
        return magicHigh | magicMid | magicLow | magicVal;
    }

    @Override
    protected int getExpectedMagic() { return 0x5566AABB; }

    @Override
    protected int toPacketLength(int payloadLength) { return payloadLength + 20; }

    @Override
    protected int getMinPacketLength() { return 20; }

    /**
     * The first nine bytes take in the magic, one more byte and the four length bytes.
     */
    @Override
    protected byte[] extractPacket(byte[]
                                           data) { return ByteUtils.subBytes(data, 0, 9); }

    @Override
    protected byte[] skipInvalidBytes(byte[] data) {
        if (data == null || data.length == 0) return null;
        // Drops the current four-byte magic so the scan lands on the next header; if none is
        // found, or the input is null or empty, the result is null.
        byte[] bytes = ByteUtils.subBytes(data, 4, data.length - 4);
        int headIndex = findHeaderIndex(bytes);
        Logcat.e("TcpWrapper", "invalid protocol from full data, throw head and find index: " + headIndex);
        if (headIndex != -1) {
            return ByteUtils.subBytes(bytes, headIndex, bytes.length - headIndex);
        }
        return null;
    }

    @Override
    protected byte[] resyncBuffer(byte[] data) {
        // A header already at offset 0 is kept; only bytes before the first magic are dropped.
        int index = findHeaderIndex(data);
        if (index != -1) {
            return ByteUtils.subBytes(data, index, data.length - index);
        }
        return null;
    }

    /**
     * requiresAck is decided by TcpCommands.isReply, and isAckPacket by TcpCommands.isAck.
     */
    @Override
    protected boolean requiresAck(byte[] data) { return TcpCommands.isReply(data); }

    @Override
    protected boolean isAckPacket(byte[] data) { return TcpCommands.isAck(data); }
}
