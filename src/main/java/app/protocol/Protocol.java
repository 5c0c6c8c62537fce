package app.protocol;

import android.util.Log;

import app.data.ByteCodec;
import app.data.LogFile;
import app.util.Checksum;

import java.util.List;

/**
 * Frame builder and incremental parser for 0xFE-prefixed frames.
 *
 * <p>Frame layout:
 * <pre>
 *   [0xFE] [payload length] [seq] [0x00] [msg type] [sub type] [payload …] [checksum lo] [checksum hi]
 * </pre>
 * The checksum covers everything before it.
 *
 * <p>Also keeps a 4-slot ring buffer of recent coordinates.
 */
abstract class Protocol {

    /**
     * Holds one frame in progress. The largest frame is 255 + 8 = 263 bytes, so any complete frame
     * fits.
     */
    private final byte[] buffer = new byte[264];
    private final ByteCodec.ByteReader parser = new ByteCodec.ByteReader();
    private final byte msgType;
    /**
     * Counts the bytes of the current frame received so far. 0 means the parser is waiting for a
     * 0xFE start byte.
     */
    private int length = 0;
    /**
     * Outgoing sequence number. It goes up once per built frame and wraps within a byte.
     */
    private byte seq = 0;
    private byte subType = 0;

    // 4-slot ring buffer of (lat, lon) samples
    private final double[] samples = new double[8];
    /**
     * Counts samples stored since reset. The slot is this count mod 4, so the oldest sample gets
     * overwritten.
     */
    private int sampleCount = 0;

    Protocol(int msgType) {
        this.msgType = (byte) msgType;
    }

    /**
     * Bounds are exclusive, so exactly ±90 or ±180 is rejected, and so is NaN.
     */
    static boolean isValidCoord(double lat, double lon) {
        if (lat < 90 && lat > -90 && lon < 180 && lon > -180) {
            return true;
        }
        LogFile.write("invalid coord: " + lat + ", " + lon);
        return false;
    }

    static byte[] buildTemplate() {
        // 17 bytes is a 9-byte payload plus 8 framing bytes, which matches the length byte.
        byte[] f = new byte[17];
        f[0] = (byte) 0xfe;
        f[1] = 0x09;
        f[2] = 0x10;
        f[3] = (byte) 0xff;
        f[4] = (byte) 0xbe;
        f[5] = 0x00;
        f[10] = 0x06;
        f[11] = 0x08;
        f[14] = 0x03;
        f[15] = (byte) 0xff;
        f[16] = (byte) 0x94;
        return f;
    }

    private IdHolder parseLocation(ByteCodec.ByteReader r) {
        IdHolder d = new IdHolder();
        r.skip(4);
        // Integer maths truncates toward zero. For example, a raw value of 22 gives (22 - 12) * 6
        // / 5 = 12.
        d.id = (r.readInt() - 12) * 6 / 5;
        return d;
    }

    // ── Feed-loop helpers ─────────────────────────────────────────────────────

    private boolean isChecksumValid() {
        if (length < 2) return false;
        // The checksum covers the header and payload, which is every byte except the last two.
        return (Checksum.calculate(buffer, 0, length - 2) & 0xffff) == (ByteCodec.LittleEndian.readShort(buffer, length - 2) & 0xffff);
    }

    private void storeSample(double lat, double lon) {
        // & 3 equals mod 4 and stays within 0..3 even after the counter overflows.
        int idx = (sampleCount & 3) * 2;   // (n % 4) * 2
        samples[idx] = lat;
        samples[idx + 1] = lon;
        sampleCount++;
    }

    /**
     * Finds the stored sample nearest to the centroid of the four stored samples
     * and checks whether {@code (lat, lon)} is within 0.01 Manhattan distance of it.
     */
    private boolean isNearStored(double lat, double lon) {
        // 1. Compute centroid of stored samples
        double latSum = 0, lonSum = 0;
        // Only called once four samples exist, so all eight slots hold real values.
        for (int i = 0; i < 8; i += 2) {
            latSum += samples[i];
            lonSum += samples[i + 1];
        }
        double latMid = latSum / 4.0;
        double lonMid = lonSum / 4.0;

        // 2. Find the sample nearest to the centroid
        double nearLat = samples[0], nearLon = samples[1];
        // This starts above any Manhattan distance between valid coordinates (at most 180 + 360).
        // Because the test is strict, the first of equally near samples wins.
        double bestDist = 10000.0;
        for (int i = 0; i < 8; i += 2) {
            double d = distance(samples[i], samples[i + 1], latMid, lonMid);
            if (d < bestDist) {
                bestDist = d;
                nearLat = samples[i];
                nearLon = samples[i + 1];
            }
        }

        // 3. Return true if the new coordinate is close to that nearest sample
        return distance(lat, lon, nearLat, nearLon) < 0.01;
    }

    private void writeFrame(byte msgType, byte[] buf, byte subType, int payloadBytesRemaining) {
        buf[0] = (byte) 0xfe;
        // The payload length has to be 0..255 to fit in this single byte.
        buf[1] = (byte) payloadBytesRemaining;
        buf[2] = seq++;
        buf[3] = 0x00;
        buf[4] = msgType;
        buf[5] = subType;
        // Six header bytes plus two checksum bytes. For example, a 162-byte payload gives a
        // 170-byte frame.
        int total = payloadBytesRemaining + 8;
        int crc = Checksum.calculate(buf, 0, total - 2);
        // The checksum is stored low byte first, matching the frame layout.
        buf[total - 2] = (byte) (crc & 0xff);
        buf[total - 1] = (byte) ((crc >> 8) & 0xff);

    }

    private double distance(double lat1, double lon1, double lat2, double lon2) {
        return Math.abs(lat1 - lat2) + Math.abs(lon1 - lon2);
    }

    /**
     * Feed raw bytes into the frame parser.
     * Frames with sub-type 0x6d go to {@link ParseListener#onPacket}.
     * Other frames with a valid checksum are parsed by {@link #parseBody};
     * a non-null result goes to {@link ParseListener#onEvent}.
     */
    public void feed(byte[] incoming, ParseListener listener) {
        for (byte b : incoming) {
            // Resets instead of overrunning the buffer. The byte that hit the limit is dropped.
            if (length >= buffer.length) {
                Log.v("VKBase", "array index out of bounds exception");
                LogFile.write("array index out of bounds exception");
                length = 0;
                continue;
            }

            if (length == 0) {
                // Bytes before a 0xFE start byte are discarded, which resynchronises the stream.
                if (b == (byte) 0xfe) {
                    buffer[length++] = b;
                }
            } else if (length < 6) {
                if (length == 3) {
                    subType = b;
                }
                buffer[length++] = b;
            } else {
                buffer[length++] = b;
                // A frame is complete at payload length + 8 bytes. buffer[1] is read as unsigned.
                if (length == (buffer[1] & 0xff) + 8) {
                    if (buffer[5] == 0x6d || isChecksumValid()) {
                        byte sub = buffer[5];
                        // The reader sees only the payload, starting after the six header bytes.
                        parser.reset(buffer, 6, buffer[1] & 0xff);
                        Object result;
                        if (sub == 0x6d) {
                            // continue skips the shared reset below, so length has to be cleared
                            // here.
                            listener.onPacket((byte) 0x6d, parseLocation(parser));
                            length = 0;
                            continue;
                        } else {
                            result = parseBody(parser, buffer[4] & 0xff, sub);
                        }

                        if (result != null) {
                            listener.onEvent(buffer[5], result);
                        }
                    } else {
                        // A bad frame is logged and dropped. Scanning resumes at the next 0xFE
                        // byte.
                        Log.v("VKBase", "crc error (" + length + ") " + ByteCodec.toHexRange(buffer, 0, length));
                    }
                    length = 0;
                }
            }
        }
    }

    interface ParseListener {
        void onEvent(byte subType, Object result);

        void onPacket(byte subType, Object result);
    }

    /** Sub-type dispatch: parse payload into a typed object, or return null. */
    abstract Object parseBody(ByteCodec.ByteReader r, int msgCode, byte subType);

    /**
     * Allocate a payload buffer and wrap it in a {@link PacketWriter}.
     */
    protected PacketWriter allocBuffer(int payloadSize) {
        // Eight extra bytes leave room for the six-byte header and the two-byte checksum.
        byte[] buf = new byte[payloadSize + 8];
        return new PacketWriter(buf, 6, payloadSize);
    }

    /** Build a complete frame for a sub-type with a command code and two raw byte blocks. */
    public byte[] buildPacket(byte subType, short cmdCode, byte[] templateBytes, byte[] configBytes) {
        // 0xA2 = 162 payload bytes: 2 for cmdCode, then both blocks. A block that does not fit is
        // dropped, and the unwritten bytes stay zero.
        PacketWriter w = allocBuffer(0x00A2);
        w.writeShort(cmdCode);
        w.writeAll(templateBytes);
        w.writeAll(configBytes);
        return w.finish(subType);
    }

    public void reset() {
        // Old values stay in the array, but four new samples overwrite every slot before any
        // comparison is made.
        sampleCount = 0;
    }

    /**
     * Add a coordinate to the ring buffer.
     *
     * @return {@code true} while fewer than 4 samples are stored, otherwise whether
     *         the coordinate is near the stored samples; the coordinate is always stored.
     */
    public boolean addSample(double lat, double lon) {
        // Until four samples exist there is nothing to compare against, so the coordinate is
        // accepted.
        if (sampleCount < 4) {
            storeSample(lat, lon);
            return true;
        }
        // The new coordinate is compared with the previous four before it replaces the oldest one.
        boolean tooClose = isNearStored(lat, lon);
        storeSample(lat, lon);
        return tooClose;
    }

    /**
     * Typed buffer-writer with a fixed byte limit.
     * Prevents accidental buffer overflows during packet construction.
     */
    public class PacketWriter {
        private final byte[] buf;
        private final int limit;
        private int pos;

        public PacketWriter(byte[] buf, int offset, int size) {
            this.buf = buf;
            this.pos = offset;
            this.limit = offset + size;
        }

        public void writeShort(short v) {
            // An oversized write is dropped and pos is pinned to limit, so every later write is
            // dropped too.
            if (pos + 2 <= limit) {
                ByteCodec.LittleEndian.writeShort(buf, pos, v);
                pos += 2;
            } else {
                pos = limit;
            }
        }

        public void writeByte(byte v) {
            // A byte written at the limit is silently dropped.
            if (pos < limit) buf[pos++] = v;
        }

        public void skip(int n) {
            // Not checked against limit. Skipped bytes keep their prior contents, which is zero in
            // a fresh buffer.
            pos += n;
        }

        public void writeBytes(byte[] src, int off, int len) {
            if (pos + len <= limit) {
                System.arraycopy(src, off, buf, pos, len);
                pos += len;
            } else {
                pos = limit;
            }
        }

        /** Writes the frame header and checksum into the buffer.
         * @return the same underlying byte[] */
        public byte[] finish(byte subType) {
            // The length byte is the full declared payload size, limit - 6, however much was
            // actually written.
            writeFrame(msgType, buf, subType, limit - 6);
            return buf;
        }

        public void writeAll(byte[] bytes) {
            writeBytes(bytes, 0, bytes.length);
        }

        public void writeFloat(float v) {
            if (pos + 4 <= limit) {
                ByteCodec.LittleEndian.writeFloat(buf, pos, v);
                pos += 4;
            } else {
                pos = limit;
            }
        }

        /**
         * Same as finish, but with an explicit message type instead of the instance's own.
         */
        public byte[] finishWithType(byte msgType, byte subType) {
            Protocol.this.writeFrame(msgType, buf, subType, limit - 6);
            return buf;
        }

        public void writeInt(int v) {
            if (pos + 4 <= limit) {
                ByteCodec.LittleEndian.writeInt(buf, pos, v);
                pos += 4;
            } else {
                pos = limit;
            }
        }
    }

    /** Length and payload pair. */
    static class Frame {
        int length;
        byte[] payload;

        Frame(int len, byte[] payload) {
            this.length = len;
            this.payload = payload;
        }
    }

    /** Base class for point tables. */
    static class PointTable {
        public List<Waypoint> points;

        public int intValueAt(int pos) {
            // pos is 1-based and must be at least 1. Positions past the end return 0.
            return pos <= points.size() ? points.get(pos - 1).intValue : 0;
        }

        public float floatValueAt(int pos) {
            // Same 1-based lookup as intValueAt, returning 0 past the end.
            return pos <= points.size() ? points.get(pos - 1).floatValue : 0f;
        }
    }

}
