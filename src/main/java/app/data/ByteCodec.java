/*
 * Converts byte arrays to uppercase hex text and reads or writes fixed-width integers and floats
 * at given offsets, mostly little-endian. ByteReader wraps a buffer with a moving position and
 * limit, and builds its typed reads on the LittleEndian helpers. Its numeric reads return zero
 * when too few bytes remain but still advance the position, so a short buffer yields zeros rather
 * than exceptions, and later reads keep the expected layout.
 */
package app.data;

public class ByteCodec {
    /**
     * Lookup table indexed by a 4-bit value from 0 to 15.
     */
    private static char[] hexDigits = "0123456789ABCDEF".toCharArray();
    public static String toHex(byte[] bytes) {
        return toHexRange(bytes, 0, bytes.length);
    }
    public static String toSpacedHex(byte[] bytes) {
        return toSpacedHexRange(bytes, 0, bytes.length);
    }
    /**
     * Writes two digits per byte for len bytes from offs. Only the array's own bounds are checked,
     * so a span past the end throws.
     */
    public static String toHexRange(byte[] bytes, int offs, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; ++i) {
            // Masking turns a negative byte into 0 to 255 before the nibble split, so byte -1
            // becomes 255 and prints as "FF".
            int value = bytes[offs++] & 0xFF;
            sb.append(hexDigits[value >> 4]);
            sb.append(hexDigits[value & 0x0F]);
        }
        return sb.toString();
    }
    public static String toSpacedHexRange(byte[] bytes, int offs, int len) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (int i = 0; i < len; ++i) {
            // The space goes between pairs only, never before the first, so {1, 2} gives "01 02".
            if (first) first = false;
            else sb.append(' ');
            int value = bytes[offs++] & 0xFF;
            sb.append(hexDigits[value >> 4]);
            sb.append(hexDigits[value & 0x0F]);
        }
        return sb.toString();
    }
    public static class BigEndian {
        public static short readShort(byte[] bytes, int offs) {
            // The high byte keeps its sign and the low byte is masked, so {0x12, 0x34} gives
            // 0x1234.
            return (short)((bytes[offs] << 8) + (bytes[offs + 1] & 0xFF));
        }
    }
    public static class LittleEndian {
        public static int readInt(byte[] bytes, int offs) {
            int value = 0;
            for (int i = 0; i < 4; ++i) {
                // Byte i fills bits 8i to 8i+7, lowest byte first, so {0x01, 0x02, 0, 0} gives
                // 0x0201 = 513. Each byte is masked, so the addition never carries into a
                // neighbour.
                value += (bytes[offs++] & 0xFF) << (i * 8);
            }
            return value;
        }
        public static void writeFloat(byte[] bytes, int offs, float value) {
            // Stores the IEEE bit pattern through writeInt, the mirror of readFloat.
            writeInt(bytes, offs, Float.floatToIntBits(value));
        }
        public static long readLong(byte[] bytes, int offs) {
            long value = 0;
            for (int i = 0; i < 8; ++i) {
                // The cast to long comes before the shift, because an int shift distance is taken
                // mod 32 and bytes 4 to 7 would land in the wrong bits.
                value += ((long)(bytes[offs++] & 0xFF)) << (i * 8);
            }
            return value;
        }
        public static void writeShort(byte[] bytes, int offs, short value) {
            bytes[offs] = (byte)value;
            bytes[offs + 1] = (byte)(value >> 8);
        }
        public static short readShort(byte[] bytes, int offs) {
            // The low byte is masked and the high byte is sign-extended, then the cast keeps 16
            // bits.
            return (short)((bytes[offs] & 0xFF) + (bytes[offs + 1] << 8));
        }
        public static void writeInt(byte[] bytes, int offs, int value) {
            for (int i = 0; i < 4; ++i) {
                // The byte cast keeps the low 8 bits and the shift brings the next byte down, so
                // the least significant byte is written first.
                bytes[offs++] = (byte)value;
                value >>= 8;
            }
        }
        public static double readDouble(byte[] bytes, int offs) {
            return Double.longBitsToDouble(readLong(bytes, offs));
        }
        public static float readFloat(byte[] bytes, int offs) {
            return Float.intBitsToFloat(readInt(bytes, offs));
        }
    }
    /**
     * Cursor over buffer from position up to the absolute index limit. With the no-argument
     * constructor, buffer stays null until reset is called.
     */
    public static class ByteReader {
        private int position, limit;
        private byte[] buffer;
        public ByteReader() { }
        public ByteReader(byte[] input, int offset, int length) {
            reset(input, offset, length);
        }
        public long readUnsignedInt() {
            long value = 0;
            // With fewer than four bytes left the value stays 0, yet the position still moves by
            // four.
            if (position + 4 <= limit)
                value = LittleEndian.readInt(buffer, position);
            position += 4;
            // Reinterprets the signed int as 0 to 2^32-1, so -1 becomes 4294967295.
            return value & 0xFFFFFFFFL;
        }
        public double readDouble() {
            double value = 0;
            if (position + 8 <= limit)
                value = LittleEndian.readDouble(buffer, position);
            position += 8;
            return value;
        }
        public int readUnsignedShort() {
            short value = 0;
            if (position + 2 <= limit)
                value = LittleEndian.readShort(buffer, position);
            position += 2;
            // Masks the sign-extended short into 0 to 65535, so -1 becomes 65535.
            return value & 0xFFFF;
        }
        public String readString(int len) {
            // Unlike the numeric reads, a short buffer gives an empty string and leaves the
            // position where it was.
            if (position + len > limit) return "";
            String value = new String(buffer, position, len);
            position += len;
            return value;
        }
        public short readUnsignedByte() {
            short value = 0;
            if (position < limit)
                value = (short)buffer[position];
            position++;
            // Masking maps byte -1 to 255.
            return (short)(value & 0xFF);
        }
        public void rewind(int amount) {
            // Clamped at zero, not at the offset given to reset.
            position -= amount;
            if (position < 0)
                position = 0;
        }
        public float readFloat() {
            float value = 0;
            if (position + 4 <= limit)
                value = LittleEndian.readFloat(buffer, position);
            position += 4;
            return value;
        }
        // Reads a zero-terminated string from a fixed-size field of maxLen bytes
        public String readCString(int maxLen) {
            if (position + maxLen > limit) return "";
            int end = position;
            int len = 0;
            // Scans at most maxLen bytes for the terminator, and the range check above keeps the
            // scan inside the limit.
            while (len < maxLen && buffer[end] != '\0') {
                end++;
                len++;
            }
            String value = new String(buffer, position, len);
            // Advances by the whole field width, not the text length, so a 16-byte field holding
            // "abc" and a zero returns "abc" and moves 16.
            position += maxLen;
            return value;
        }
        public byte readByte() {
            byte value = 0;
            if (position < limit)
                value = buffer[position];
            position++;
            return value;
        }
        public int readInt() {
            int value = 0;
            if (position + 4 <= limit)
                value = LittleEndian.readInt(buffer, position);
            position += 4;
            return value;
        }
        public void reset(byte[] input, int offset, int length) {
            buffer = input;
            position = offset;
            // Limit is absolute, so reset(buf, 10, 4) allows positions 10 to 13.
            limit = offset + length;
        }
        public byte[] readRemaining() {
            int len = limit - position;
            // Nothing left, including a position pushed past limit by earlier reads, yields null
            // rather than an empty array.
            if (len <= 0) return null;
            byte[] result = new byte[len];
            System.arraycopy(buffer, position, result, 0, len);
            position += len;
            return result;
        }
        public void skip(int len) {
            // Unchecked. A position past limit makes later numeric reads return zeros and
            // hasAvailable return false.
            position += len;
        }
        public short readShort() {
            short value = 0;
            if (position + 2 <= limit)
                value = LittleEndian.readShort(buffer, position);
            position += 2;
            return value;
        }
        public boolean hasAvailable(int len) {
            return position + len <= limit;
        }
        public byte[] readBytes(int len) {
            // Too few bytes returns null without moving.
            if (position + len > limit) return null;
            byte[] result = new byte[len];
            System.arraycopy(buffer, position, result, 0, len);
            position += len;
            return result;
        }
    }
}
