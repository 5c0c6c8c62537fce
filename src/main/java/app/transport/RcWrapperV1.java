/*
 * Frames a byte stream whose packets start with the two-byte magic 0x5566 and carry a two-byte
 * little-endian length at offsets 3 and 4, supplying these rules through BaseRCWrapper's
 * overridden hooks. Overhead is 10 bytes, so a packet spans its payload plus 10. The checksum
 * test, the ack flag and ack detection are delegated to RCProtocolV1.
 */
package app.transport;

import com.selrevio.imagetransmission.contract.parser.BaseParser;
import com.selrevio.imagetransmission.contract.wrapper.BaseRCWrapper;
import com.selrevio.imagetransmission.log.Logcat;

import protocol.ParseResult;
import protocol.RCProtocolV1;
import usb.transport.UsbTransport;
import util.ByteUtils;

public class RcWrapperV1 extends BaseRCWrapper {
    public RcWrapperV1(BaseParser parser, UsbTransport connection) {
        super(parser, connection);
    }

    /**
     * Scans every offset for a big-endian 0x5566; returns -1 for null or no match.
     */
    private int findHeaderIndex(byte[] buffer) {
        if (buffer != null) {
            int headMark = 0x5566;
            for (int i = 0, count = buffer.length; i < count - 1; i++) {
                // Masks after shifting so negative bytes do not sign-extend: 0x55 and 0x66 at i
                // and i+1 give 0x5566, and the last start checked is length minus 2.
                int head = (buffer[i]<<8 & 0xFF00) | (buffer[i+1] & 0x00FF);
                if (head == headMark) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Drops the two magic bytes at the front and restarts at the next magic: with magic at offsets
     * 0 and 6 of a 10-byte buffer, the 8-byte remainder finds it at 4 and the 4 bytes from
     * original offset 6 are returned; no later magic gives null.
     */
    @Override
    protected byte[] skipInvalidBytes(byte[] buffer) {
        if (buffer == null || buffer.length == 0) {
            return null;
        }
        // drop the current head bytes
        byte[] bytes = ByteUtils.subBytes(buffer, 2, buffer.length - 2);
        // find index of head protocol
        int headIndex = findHeaderIndex(bytes);
        Logcat.e("RCWrapper", "invalid protocol from full data, throw head and find index: " + headIndex);
        if (headIndex != -1) {
            return ByteUtils.subBytes(bytes, headIndex, bytes.length - headIndex);
        }
        return null;
    }

    @Override
    protected boolean isCompletePacket(byte[] buffer) {
        // verify content is valid or not
        int result = RCProtocolV1.validateChecksum(buffer);
        // Only a validateChecksum result of exactly 1 counts as complete.
        return result == 1;
    }

    @Override
    protected ParseResult newMessage() {
        return new RCProtocolV1();
    }

    @Override
    protected int readLengthField(byte[] data) {
        // Low byte first: data[3] = 0x34 and data[4] = 0x12 read as 0x1234, 4660, which
        // toPacketLength turns into 4670.
        int lengthLow = data[3] & 0xFF;
        int lengthHigh = (data[4] << 8) & 0xFF00;
        return lengthHigh | lengthLow;
    }

    @Override
    protected int readMagic(byte[] data) {
        int magicHigh = (data[0] << 8) & 0xFF00;
        int magicLow = data[1] & 0xFF;
        return magicHigh | magicLow;
    }

    @Override
    protected int getExpectedMagic() { return 0x5566; }

    @Override
    protected int toPacketLength(int payloadLength) { return payloadLength + 10; }

    @Override
    protected int getMinPacketLength() { return 10; }

    /**
     * Returns the first five bytes, which cover the magic, one more byte and both length bytes.
     */
    @Override
    protected byte[] extractPacket(byte[] data) { return ByteUtils.subBytes(data, 0, 5); }

    @Override
    protected byte[] resyncBuffer(byte[] data) {
        // Unlike skipInvalidBytes, a magic already at offset 0 is kept; only bytes before the
        // first magic are dropped, and null means none was found.
        int index = findHeaderIndex(data);
        if (index != -1) {
            return ByteUtils.subBytes(data, index, data.length - index);
        }
        return null;
    }

    @Override
    protected boolean requiresAck(byte[] data) { return RCProtocolV1.hasAckFlag(data); }

    @Override
    protected boolean isAckPacket(byte[] data) { return RCProtocolV1.isEncryptedFrame(data); }
}
