/*
 * Decodes fixed 28-byte frames from a byte stream that may arrive in pieces, keeping a partial
 * frame in a 256-byte buffer between calls. parseFrames copies input into the buffer's free space
 * and calls parseBuffered after each copy. parseBuffered finds the two-byte marker, reads each
 * complete frame into a FrameRecord, and shifts the leftover bytes to the front.
 */
package app.protocol;

import app.data.ByteCodec;
import java.util.ArrayList;
import java.util.List;

public class FrameParser {
    private final byte[] buffer;
    private int bufferLength;
    private final int minFrameSize;
    private int offset;

    public FrameParser(int offset) {
        this.buffer = new byte[256];
        this.bufferLength = 0;
        this.offset = offset;
        this.minFrameSize = 28;
    }

    List<FrameRecord> parseFrames(byte[] data, int offset, int length) {
        List<FrameRecord> frames = new ArrayList<>();
        int consumed = 0;
        while (consumed < length) {
            // Copies no more than the free space at a time; each parseBuffered pass leaves fewer
            // than 28 bytes, so the next copy always has room.
            int chunk = Math.min(length - consumed, buffer.length - bufferLength);
            System.arraycopy(data, offset + consumed, buffer, bufferLength, chunk);
            bufferLength += chunk;
            consumed += chunk;
            parseBuffered(frames);
        }
        return frames;
    }

    private void parseBuffered(List<FrameRecord> frames) {
        int index = 0;
        // A frame is read only when all 28 bytes are present: a 2-byte marker, 1 type byte, two
        // 4-byte ints, seven 2-byte shorts, 1 valid byte and a final short.
        while (index + minFrameSize <= bufferLength) {
            // each frame starts with the marker bytes "ZZ"
            if (buffer[index++] != 'Z') {
                continue;
            }
            if (buffer[index++] != 'Z') {
                continue;
            }
            FrameRecord frame = new FrameRecord();
            frame.type = buffer[index++];
            // Ints are divided by 1e7 and shorts by 10, so a raw short of 3600 gives 360.0; the
            // masked fields read as unsigned and range from 0 to 6553.5.
            frame.lat = ByteCodec.LittleEndian.readInt(buffer, index) / 1e7;
            index = index + 4;
            frame.timeSec = ByteCodec.LittleEndian.readInt(buffer, index) / 1e7;
            index = index + 4;
            frame.accel = ByteCodec.LittleEndian.readShort(buffer, index) / 10.0f;
            index = index + 2;
            frame.rollDeg = (ByteCodec.LittleEndian.readShort(buffer, index) & 0xFFFF) / 10.0f;
            index = index + 2;
            frame.speedN = (ByteCodec.LittleEndian.readShort(buffer, index) & 0xFFFF) / 10.0f;
            index = index + 2;
            frame.headingDeg = (ByteCodec.LittleEndian.readShort(buffer, index) & 0xFFFF) / 10.0f;
            index = index + 2;
            frame.pitchDeg = ByteCodec.LittleEndian.readShort(buffer, index) / 10.0f;
            index = index + 2;
            frame.yawDeg = ByteCodec.LittleEndian.readShort(buffer, index) / 10.0f;
            index = index + 2;
            frame.speedE = ByteCodec.LittleEndian.readShort(buffer, index) / 10.0f;
            index = index + 2;
            frame.valid = buffer[index++] == 1;
            frame.heightM = ByteCodec.LittleEndian.readShort(buffer, index) / 10.0f;
            index = index + 2;
            frames.add(frame);
        }
        // keep the unconsumed remainder at the start of the buffer
        System.arraycopy(buffer, index, buffer, 0, bufferLength - index);
        bufferLength -= index;
    }
}
