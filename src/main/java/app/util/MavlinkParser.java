/*
 * Frames and unframes MAVLink 2 packets. parseBytes runs a byte-by-byte state machine: it looks
 * for the 0xFD start byte, works out from the length and incompatibility-flag bytes how many bytes
 * remain, copies the rest into one shared 320-byte buffer, then checks the CRC and hands the frame
 * to the listener. buildPacket writes unsigned frames with a rolling sequence number, and both
 * directions fold each message's CRC extra from the constructor map into the checksum.
 */
package app.util;

import android.util.Log;
import android.util.SparseIntArray;

import java.util.Map;

public class MavlinkParser {
    private final byte[] buffer = new byte[320];
    private final PacketListener listener;
    private final SparseIntArray crcExtras = new SparseIntArray();
    private int bufferPos = 0;
    private int parseState = 0;
    private int payloadRemaining = 0;
    private byte sequence = 0;
    private final byte[] singleByte = new byte[1];

    public MavlinkParser(PacketListener listener, Map<Integer, Integer> crcMap) {
        this.listener = listener;
        for (int msgId : crcMap.keySet()) {
            crcExtras.append(msgId, crcMap.get(msgId));
        }
    }

    private boolean checkCrc() {
        // Drops the 13-byte signature when the incompatibility flag is 1, so end points just past
        // the little-endian checksum, and the CRC covers the bytes from index 1 up to just before
        // it.
        int end = this.bufferPos - (this.buffer[2] == 1 ? 13 : 0);
        int checksum = ((this.buffer[end - 1] & 255) << 8) + (this.buffer[end - 2] & 255);
        int crc = Checksum.calculate(this.buffer, 1, end - 3);
        Integer crcExtra = this.crcExtras.get(MavlinkParser.parseMsgId(this.buffer));
        if (crcExtra != null) {
            this.singleByte[0] = (byte) crcExtra.intValue();
            crc = Checksum.update(crc, this.singleByte, 0, 1);
        }
        return checksum == crc;
    }

    public static int parseMsgId(byte[] packet) {
        // The message id is 24-bit little-endian in bytes 7 to 9, so the bytes 0x21, 0x00, 0x00
        // give 33.
        return (packet[7] & 255) + ((packet[8] & 255) << 8) + ((packet[9] & 255) << 16);
    }

    public void parseBytes(byte[] data, int length) {
        int offset = 0;
        while (length > 0) {
            int value = data[offset];
            switch (this.parseState) {
                default: {
                    break;
                }
                case 0: {
                    // -3 is 0xFD as a signed byte, and any other byte seen before a start byte is
                    // discarded.
                    if (value != -3) break;
                    this.buffer[this.bufferPos++] = (byte) value;
                    this.parseState = 1;
                    break;
                }
                case 1: {
                    // This count is provisional. A frame is payload + 12 bytes and three are read
                    // by the end of the next state, which settles it at payload + 9, or payload +
                    // 22 when signed. A 5-byte payload leaves 14.
                    this.payloadRemaining = (value & 255) + 10;
                    this.buffer[this.bufferPos++] = (byte) value;
                    this.parseState = 2;
                    break;
                }
                case 2: {
                    this.buffer[this.bufferPos++] = (byte) value;
                    // a set incompatibility flag adds the 13-byte signature
                    this.payloadRemaining = value != 1 ? (this.payloadRemaining -= 1) : (this.payloadRemaining += 12);
                    this.parseState = 3;
                    break;
                }
                case 3: {
                    // Copies as much of the frame as this chunk holds, so a frame can span several
                    // calls. The minus-one steps offset the shared increment at the end of the
                    // loop.
                    value = Math.min(this.payloadRemaining, length);
                    System.arraycopy(data, offset, this.buffer, this.bufferPos, value);
                    offset += value - 1;
                    length -= value - 1;
                    this.bufferPos += value;
                    this.payloadRemaining -= value;
                    if (this.payloadRemaining != 0) break;
                    if (this.checkCrc()) {
                        if (this.listener != null) {
                            // The listener receives the shared buffer itself, which stays valid
                            // only until more bytes are parsed; the length includes any signature.
                            this.listener.onPacket(this.buffer, this.bufferPos);
                        }
                    } else {
                        Log.e("devtag", "mavlink: crc error");
                    }
                    // Resets whether or not the CRC matched, so a bad frame is dropped and the
                    // search restarts at the next byte.
                    this.bufferPos = 0;
                    this.parseState = 0;
                }
            }
            ++offset;
            --length;
        }
    }

    public byte[] buildPacket(int msgId, byte[] payload) {
        byte[] packet = new byte[payload.length + 12];
        int size = payload.length;
        packet[0] = -3;
        // Only the low byte of the length is stored, so payloads should be at most 255 bytes.
        packet[1] = (byte) size;
        packet[2] = 0;
        packet[3] = 0;
        packet[4] = this.sequence;
        // Wraps after 255 through the byte cast.
        this.sequence = (byte)(this.sequence + 1);
        packet[5] = 0;
        packet[6] = 0;
        packet[7] = (byte)(msgId & 255);
        packet[8] = (byte)(msgId >> 8 & 255);
        packet[9] = (byte)(msgId >> 16 & 255);
        if (size > 0) {
            System.arraycopy(payload, 0, packet, 10, size);
        }

        // the CRC extra byte is placed temporarily where the checksum goes so it is included in the calculation
        Integer crcExtra = this.crcExtras.get(msgId);
        packet[size + 10] = (byte)(crcExtra != null ? crcExtra : 0);
        int checksum = Checksum.calculate(packet, 1, size + 10);

        packet[size + 10] = (byte) (checksum & 255);
        packet[size + 11] = (byte) (checksum >> 8);
        return packet;
    }

    public interface PacketListener {
        void onPacket(byte[] data, int length);
    }
}
