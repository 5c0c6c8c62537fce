/*
 * Frames packets that begin with the four-byte big-endian magic 0x5566AABB and carry a two-byte
 * little-endian payload length at offsets 5 and 6, with 18 bytes of overhead, as overrides of
 * BaseRCWrapper's hooks. Frame validation and ack checks are delegated to RCProtocolV2. The
 * two-argument constructor also requests a heartbeat with interval 500.
 */
package app.transport;

import com.selrevio.imagetransmission.contract.parser.BaseParser;
import com.selrevio.imagetransmission.contract.wrapper.BaseRCWrapper;
import com.selrevio.imagetransmission.log.Logcat;

import protocol.ParseResult;
import protocol.RCProtocolV2;
import usb.transport.Transport;
import util.ByteUtils;

public class RcWrapperV2 extends BaseRCWrapper {
    public RcWrapperV2(BaseParser parser, Transport connection) {
        // needHeartBeat defaults to true here.
        this(parser, connection, true);
    }
    public RcWrapperV2(BaseParser parser, Transport connection, boolean needHeartBeat) {
        super(parser, connection);
        // Passing false leaves the heartbeat off; 500 is the interval handed to startHeartbeat.
        if (needHeartBeat) startHeartbeat(500);
    }


    /**
     * Scans every offset for a big-endian 0x5566AABB; returns -1 for null or no match.
     */
    private int findHeaderIndex(byte[] buffer) {
        if (buffer != null) {
            // The last start checked is length minus 4, so a magic must lie wholly inside the
            // buffer; a buffer under four bytes returns -1.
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
    protected boolean isCompletePacket(byte[] buffer) {
        // verify content is valid or not
        int result = RCProtocolV2.validateFrame(buffer);
        // Only a validateFrame result of exactly 1 counts as complete.
        return result == 1;
    }

    @Override
    protected ParseResult newMessage() {
        return new RCProtocolV2();
    }

    @Override
    protected int readLengthField(byte[] data) {
        // data[5] = 0x00 and data[6] = 0x01 give 0x0100, 256, which toPacketLength turns into 274.
        int lengthLow = data[5] & 0xFF;

        int lengthHigh = (data[6] << 8) & 0xFF00;

        return lengthLow | lengthHigh;
    }

    @Override
    protected int readMagic(byte[] data) {
        // Each byte is shifted into place and masked so sign extension cannot leak into higher
        // bytes; bytes 55 66 AA BB read back as 0x5566AABB, matching getExpectedMagic.
        int magicHigh = data[0] << 24 & 0xFF000000;
        int magicMid = data[1] << 16 & 0x00FF0000;
        int magicLow = data[2] << 8 & 0x0000FF00;
        int magicVal = data[3] & 0x000000FF;
        return magicHigh | magicMid | magicLow | magicVal;
    }

    @Override
    protected int getExpectedMagic() { return 0x5566AABB; }

    @Override
    protected int toPacketLength(int payloadLength) { return payloadLength + 18; }

    @Override
    protected int getMinPacketLength() { return 18; }

    /**
     * The first seven bytes hold the magic, one more byte and the two length bytes.
     */
    @Override
    protected byte[] extractPacket(byte[] data) { return ByteUtils.subBytes(data, 0, 7); }

    @Override
    protected byte[] skipInvalidBytes(byte[] data) {
        if (data == null || data.length == 0) return null;
        // Skips the four magic bytes so the search finds the next header rather than the current
        // one; a 20-byte buffer with headers at 0 and 12 returns its last 8 bytes.
        byte[] bytes = ByteUtils.subBytes(data, 4, data.length - 4);
        int headIndex = findHeaderIndex(bytes);
        Logcat.e("RCWrapperV2", "invalid protocol from full data, throw head and find index: " + headIndex);
        if (headIndex != -1) {
            return ByteUtils.subBytes(bytes, headIndex, bytes.length - headIndex);
        }
        return null;
    }

    @Override
    protected byte[] resyncBuffer(byte[] data) {
        // Keeps a header already at offset 0, dropping only bytes before the first magic; null if
        // there is none.
        int index = findHeaderIndex(data);
        if (index != -1) {
            return ByteUtils.subBytes(data, index, data.length - index);
        }
        return null;
    }

    @Override
    protected boolean requiresAck(byte[] data) { return RCProtocolV2.hasAckFlag(data); }

    @Override
    protected boolean isAckPacket(byte[] data) { return RCProtocolV2.isEncryptedFrame(data); }
}
