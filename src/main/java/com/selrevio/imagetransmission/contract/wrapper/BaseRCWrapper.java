/*
 * Rebuilds framed packets from raw byte chunks that arrive from a transport. processData prepends
 * any leftover bytes kept in cachedBuffer, and parsePackets then checks the minimum length, magic
 * value and declared length. It splits off each complete packet, recursing on the rest, and caches
 * a partial tail for the next call. parseOneFullPackage wakes a thread waiting on lock when an ack
 * arrives, sends every packet to the parser, and queues the parser's reply when the packet asks
 * for an ack. Subclasses supply every framing detail through the abstract methods.
 */
package com.selrevio.imagetransmission.contract.wrapper;

import com.selrevio.imagetransmission.contract.parser.BaseParser;
import com.selrevio.imagetransmission.log.Logcat;

import app.transport.BaseWrapper;
import protocol.ParseResult;
import usb.transport.Transport;
import util.ByteUtils;
import app.data.ByteCodec;

public abstract class BaseRCWrapper extends BaseWrapper {
    /**
     * Holds incomplete bytes between processData calls; null means nothing is pending.
     */
    private byte[] cachedBuffer = null;

    protected abstract int getExpectedMagic();

    protected abstract int getMinPacketLength();
    /**
     * Turns the header's length field into the total byte count that is compared against
     * data.length; a negative result is treated as an invalid packet.
     */
    protected abstract int toPacketLength(int lengthField);
    protected abstract int readLengthField(byte[] data);
    protected abstract int readMagic(byte[] data);

    protected abstract boolean isCompletePacket(byte[] data);
    protected abstract byte[] extractPacket(byte[] data);

    protected abstract boolean requiresAck(byte[] data);
    protected abstract boolean isAckPacket(byte[] data);

    /**
     * Called when the magic does not match; returns the bytes to parse next, or null.
     */
    protected abstract byte[] resyncBuffer(byte[] data);

    /**
     * Called when the packet at the head of data is invalid; returns the bytes to parse next, or null.
     */
    protected abstract byte[] skipInvalidBytes(byte[] data);
    public BaseRCWrapper(BaseParser parser, Transport transport) {
        super(parser, transport);
        // Registers this wrapper with the parser so the parser can refer back to it.
        parser.setWrapper(this);
    }

    @Override
    protected void processData(byte[] buff) {
        if (buff == null){
            Logcat.d("BaseRCWrapper", "buff = null !!! ");
            return;
        }
        // For example, a cached 4-byte tail plus a new 10-byte chunk gives a 14-byte buffer that
        // is parsed from its start.
        if (cachedBuffer != null){
            buff = ByteUtils.concat(cachedBuffer, buff);
            cachedBuffer = null;
        }
        parsePackets(buff);
    }

    private void parsePackets(byte[] data) {
        // 不足最小包头长度
        if (data.length < getMinPacketLength()){
            // Too short even for a header, so the bytes wait for the next chunk.
            cachedBuffer = data;
            return;
        }

        // The extracted packet is only used to read the magic and length; splitting is always done
        // on the full data.
        byte[] packet = extractPacket(data);
        int magic = readMagic(packet);
        int expectedMagic = getExpectedMagic();
        // magic信息不匹配，定位下一个headLeg
        if (magic != expectedMagic) {
            // When resync finds nothing, the current bytes are dropped along with the cache.
            byte[] resyncBuffer = resyncBuffer(data);
            if (resyncBuffer != null) {
                parsePackets(resyncBuffer);
            } else {
                cachedBuffer = null;
            }
            return;
        }

        // The return value is discarded here; the ack decision is made again in
        // parseOneFullPackage.
        requiresAck(packet);
        int lengthField = readLengthField(packet);
        int totalLen = toPacketLength(lengthField);
        if (data.length == totalLen) {
            if (isCompletePacket(data)) {
                parseOneFullPackage(data);
            } else {
                // If skipInvalidBytes returns null, control falls through to clear the cache, so
                // these bytes are dropped.
                byte[] skipbyte = skipInvalidBytes(data);
                if (skipbyte != null) {
                    parsePackets(skipbyte);
                    return;
                }
            }
        } else if (data.length > totalLen) {
            // A negative total also lands in this branch because any data.length is greater than
            // it.
            if (totalLen < 0){
                Logcat.e("BaseRCWrapper", "invalid data len " + ByteCodec.toSpacedHex(packet));
                byte[] skipbyte = skipInvalidBytes(data);
                if (skipbyte != null) {
                    parsePackets(skipbyte);
                }
                return;
            }

            // For example, with 30 bytes of data and totalLen 12, bytes 0 to 11 are parsed and the
            // other 18 bytes go through parsePackets again.
            byte[] firstPack = ByteUtils.subArray(data, 0, totalLen);
            if (isCompletePacket(firstPack)){
                parseOneFullPackage(firstPack);
                parsePackets(ByteUtils.subArray(data, totalLen, data.length - totalLen));
            }else {
                byte[] skipbyte = skipInvalidBytes(data);
                if (skipbyte != null) {
                    parsePackets(skipbyte);
                }
            }
            return;
        } else {
            Logcat.e("BaseRCWrapper", "data not enough, cache them....");
            // The buffer holds less than one full packet, so all of it is kept and joined with the
            // next chunk.
            cachedBuffer = data;
            return;
        }
        // Reached only after the exact-length case, which either consumed the packet or found
        // nothing to skip to.
        cachedBuffer = null;
    }

    private void parseOneFullPackage(byte[] data) {
        if (isAckPacket(data)) {
            Logcat.d("BaseRCWrapper", "parseOneFullPackage, this is ack package: " + ByteCodec.toSpacedHex(data));
            // Wakes one thread blocked on lock and sets ackReceived under the same monitor so the
            // waiter sees it; the ack packet still goes on to the parser below.
            synchronized (lock) {
                ackReceived = true;
                lock.notify();
            }
        }
        boolean hasAck = requiresAck(data);
        ParseResult out = mBaseParser.parse(data);
        // A reply is queued only when the incoming packet needs an ack and the parser returned a
        // result.
        if (hasAck) {
            if (out != null) {
                Logcat.d("BaseRCWrapper", "parseOneFullPackage, write a ack protocol: " + ByteCodec.toSpacedHex(out.toBytes()));
                enqueue(out);
            } else {
                Logcat.e("BaseRCWrapper", "parseOneFullPackage, wrong akc protocol!!!");
            }
        }
    }
}
