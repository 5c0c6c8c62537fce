/*
 * Converts between in-memory records and the byte bodies of a binary message protocol, in both
 * directions. parseBody receives a message id and a reader. The id picks one private decoder,
 * which reads fields in wire order and rescales fixed-point integers: coordinates ×1e7, and others
 * in tenths, hundredths or thousandths. It returns null for unlisted ids, unknown device codes, or
 * coordinates that isValidCoord rejects. Encoders fill a buffer from allocBuffer in the order the
 * matching decoder reads, then close it with finish or finishWithType under a message id.
 * buildDataPacket builds its own frame with a header, a per-instance sequence number and a
 * checksum. mapType and mapSubtype split raw device codes into a type and a number, and
 * mapCommandId maps a type and number back to the code.
 */
package app.protocol;

import android.util.Log;

import app.data.ByteCodec;
import app.util.Checksum;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The only mutable state is packetSeq, which only buildPacket reads and advances. Every other
 * method works only on the reader or writer it is given.
 */
public final class PacketCodec extends Protocol {
    /**
     * Sequence number for the next framed packet. It starts at 0 and is post-incremented once per
     * buildPacket call, so short arithmetic wraps it from 32767 to -32768.
     */
    private short packetSeq = 0;

    public PacketCodec(int type) {
        super(type);
    }

    @Override
    Object parseBody(ByteCodec.ByteReader r, int bodySize, byte msgId) {
        switch (msgId) {
            case -106: {
                AckPacket packet = readDataDown(r);
                // The logged declared length and actual payload length can differ, because
                // readDataDown reads the int length field separately from the byte-sized payload
                // count.
                Log.e("VKProtocol", String.format("DATADOWN %d %d %d", Integer.valueOf(packet.channel), Integer.valueOf(packet.length), Integer.valueOf(packet.payload.length)));
                return packet;
            }
            case -105:
                return readVersionInfo(r);
            case -102:
                return readRangeInfo(r);
            case -101:
                return readDataChunk(r);
            case -57:
                // This is the only decoder that also gets bodySize, and it stores that size
                // instead of reading it from the wire.
                return readFixedRecord(r, bodySize);
            case -43:
                return readEntryList(r);
            case 1:
                return readTicket(r);
            case 3:
                return readExtendedStatus(r);
            case 7:
                return readChannelMap(r);
            case 8:
                return readMessageBody(r);
            case 9:
                return readLocation(r);
            case 10:
                return readGeoPoint(r);
            case 11:
                return readCoordinates(r);
            case 12:
                return readAreaInfo(r);
            case 13:
                return readRoutePlan(r);
            case 14:
                return readMeasurement(r);
            case 15:
                return readSettings(r);
            case 16:
                return readTimestamp(r);
            case 17:
                return readByteTables(r);
            case 18:
                return readRouteBundle(r);
            case 19:
                return readRouteList(r);
            case 20:
                return readMark(r);
            case 21:
                return readDeviceLink(r);
            case 24:
                return readBoundsBox(r);
            case 26:
                return readDeviceInfo(r);
            case 27:
                return readFrame(r);
            case 30:
                return readParamList(r);
            case 31:
                return readVertexList(r);
            case 32:
                return readAck(r);
            case 33:
                return readPair(r);
            case 35:
                return readNamedSetting(r);
            case 36:
                return readSortieTime(r);
            case 37:
                return readCalibration(r);
            case 39:
                return readFloatList(r);
            case 41:
                return readScaledValues(r);
            case 46:
                return readCoordinateSet(r);
            case 48:
                return readOrientation(r);
            case 51:
                return readNamedCount(r);
            case 52:
                return readRawPacket(r);
            case 113:
                return readFlagRecord(r);
            default:
                Log.d("VKProtocol", "Unsupport MSG_ID " + msgId);
                return null;
        }
    }

    /**
     * Layout: a version byte, a mode byte, and an unsigned count byte (so at most 255 items), then
     * 14 bytes per item in the order of the assignments below.
     */
    private MeasurementSet readRouteBundle(ByteCodec.ByteReader r) {
        byte version = r.readByte();
        byte mode = r.readByte();
        short count = r.readUnsignedByte();
        ArrayList<Measurement> items = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            Measurement item = new Measurement();
            item.kind = r.readByte();
            item.score = r.readUnsignedShort();
            // The start time comes from a signed byte, so a wire value of 0xFF becomes -1, not
            // 255.
            item.startTime = (short) r.readByte();
            item.endTime = r.readUnsignedShort();
            // Bias and ratio are signed tenths, so a raw -15 becomes -1.5.
            item.bias = ((float) r.readShort()) / 10.0f;
            item.ratio = ((float) r.readShort()) / 10.0f;
            item.maxRate = r.readShort();
            item.minRate = r.readUnsignedShort();
            items.add(item);
        }
        return new MeasurementSet(version, mode, items);
    }

    static class ControlPacket {
        int value;

        ControlPacket() {
        }
    }

    static class AckPacket {
        int channel;
        byte[] payload;
        int length;

        AckPacket() {
        }
    }

    /**
     * Order on the wire: int channel, then an unsigned byte giving the payload size (at most 255),
     * then an int length, then the payload. The length field is stored as read and is not compared
     * with the payload size.
     */
    private AckPacket readDataDown(ByteCodec.ByteReader r) {
        AckPacket packet = new AckPacket();
        packet.channel = r.readInt();
        short payloadSize = r.readUnsignedByte();
        packet.length = r.readInt();
        packet.payload = r.readBytes(payloadSize);
        return packet;
    }

    /**
     * Reuses AckPacket with a 2-byte unsigned channel and all remaining body bytes as payload. The
     * length field stays 0.
     */
    private AckPacket readDataChunk(ByteCodec.ByteReader r) {
        AckPacket packet = new AckPacket();
        packet.channel = r.readUnsignedShort();
        packet.payload = r.readRemaining();
        return packet;
    }

    private ControlPacket readTicket(ByteCodec.ByteReader r) {
        ControlPacket e = new ControlPacket();
        e.value = r.readUnsignedShort();
        return e;
    }

    /**
     * The leading short is a raw device code. mapType turns it into the type that selects the
     * decoder, and mapSubtype gives the device number. For example, raw 9 gives type 6, number 2,
     * and readSensorData. An unknown code returns null before any further bytes are read.
     */
    private DevInfo readFrame(ByteCodec.ByteReader r) {
        DevInfo frame = new DevInfo();
        short rawType = r.readShort();
        if ((frame.devType = mapType(rawType)) == 0) {
            return null;
        }
        frame.devNum = (short) mapSubtype(rawType);
        switch (frame.devType) {
            case 1:
                frame.info = readFlagBytes(r);
                break;
            case 2:
            // Types 2 and 3 carry no further fields, so the frame is returned with info left null.
            case 3:
                return frame;
            case 4:
                frame.info = readRecordHeader(r);
                break;
            case 5:
                frame.info = readSummary(r);
                break;
            case 6:
                frame.info = readSensorData(r);
                break;
            case 7:
                frame.info = readHealth(r);
                break;
            case 8:
                frame.info = readLinkInfo(r);
                break;
            case 9:
                frame.info = readPointPair(r);
                break;
            case 10:
                frame.info = readBattery(r);
                break;
            case 11:
                frame.info = readOffsetRecord(r);
                break;
            case 12:
                frame.info = readPositions(r);
                break;
            case 13:
                frame.info = readLaunchInfo(r);
                break;
            case 14:
                frame.info = readAlarms(r);
                break;
            case 15:
                frame.info = readCounters(r);
                break;
            case 16:
                frame.info = readTimerSet(r);
                break;
            case 17:
                frame.info = readSimpleCount(r);
                break;
            case 18:
                frame.info = readSegment(r);
                break;
            default:
                return null;
        }
        return frame;
    }

    /**
     * Builds a 41-byte body: 2+1+1+2+2 bytes, six ints, two floats and one byte. This is the same
     * order readRoutePlan reads under message id 13. Each double is scaled by 1e7 and rounded, so
     * 0.5 becomes 5000000. Beyond about ±214.7 the scaled value no longer fits the int cast.
     */
    byte[] encodeRoutePlan(ImuSample param) {
        PacketWriter w = allocBuffer(41);
        w.writeShort(param.seq);
        w.writeByte(param.type);
        w.writeByte(param.source);
        w.writeShort(param.count);
        w.writeShort(param.flags);
        w.writeInt((int) Math.round(param.gyroX * 1.0E7d));
        w.writeInt((int) Math.round(param.gyroY * 1.0E7d));
        w.writeInt((int) Math.round(param.temperature * 1.0E7d));
        w.writeInt((int) Math.round(param.gyroZ * 1.0E7d));
        w.writeInt((int) Math.round(param.accelZ * 1.0E7d));
        w.writeInt((int) Math.round(param.time * 1.0E7d));
        w.writeFloat(param.accelX);
        w.writeFloat(param.accelY);
        w.writeByte(param.mode);
        return w.finish((byte) 13);
    }

    /**
     * x does not come from the wire; it is the body size passed in by parseBody. Only one unsigned
     * byte is read, into y, and anything after it stays unread.
     */
    private IntPoint readFixedRecord(ByteCodec.ByteReader r, int bodySize) {
        IntPoint out = new IntPoint();
        out.x = bodySize;
        out.y = r.readUnsignedByte();
        return out;
    }

    // Frame layout: 0x55 0x66 0x01, payload length, sequence, command, payload, checksum.
    private byte[] buildPacket(int cmd, byte[] payloadBuf, int payloadOffset, int payloadLen) {
        // The frame adds 10 bytes to the payload: 3 marker bytes, 2 length bytes, 2 sequence
        // bytes, 1 command byte, and 2 checksum bytes at the end. A 20-byte payload gives a
        // 30-byte frame.
        int frameLen = payloadLen + 10;
        byte[] frame = new byte[frameLen];
        frame[0] = 85;
        frame[1] = 102;
        frame[2] = 1;
        // The payload length is stored in the frame as a little-endian short, so only its low 16
        // bits are kept.
        ByteCodec.LittleEndian.writeShort(frame, 3, (short) payloadLen);
        // The current value is read before the increment, so the first frame from a new instance
        // carries 0 and the next carries 1.
        short seq = this.packetSeq;
        this.packetSeq = (short) (seq + 1);
        ByteCodec.LittleEndian.writeShort(frame, 5, seq);
        frame[7] = (byte) cmd;
        // With an empty payload nothing is copied, and payloadBuf and payloadOffset go unused.
        if (payloadLen > 0) {
            System.arraycopy(payloadBuf, payloadOffset, frame, 8, payloadLen);
        }
        // The checksum covers every byte before it, header and payload. For a 20-byte payload it
        // covers bytes 0 to 27 and is stored at 28 to 29.
        int checksumOffset = payloadLen + 8;
        ByteCodec.LittleEndian.writeShort(frame, checksumOffset, (short) Checksum.calculate(frame, 0, checksumOffset));
        return frame;
    }

    /**
     * Copies a slice of src unchanged as the whole body under cmd. The buffer is sized exactly to
     * length.
     */
    private byte[] writeEncoded(byte cmd, byte[] src, int start, int length) {
        PacketWriter w = allocBuffer(length);
        w.writeBytes(src, start, length);
        return w.finish(cmd);
    }

    /**
     * A single 4-byte int body. Unlike the finish-based encoders, it closes through finishWithType
     * with cmd and the fixed second argument -56.
     */
    byte[] encodeShortCommand(byte cmd, int value) {
        PacketWriter w = allocBuffer(4);
        w.writeInt(value);
        return w.finishWithType(cmd, (byte) -56);
    }

    /**
     * A 7-byte body (cmd byte, short, int) under id 20. This is the same shape encodeModeFlag
     * produces.
     */
    byte[] encodeTripleCommand(byte cmd, int shortValue, int intValue) {
        PacketWriter w = allocBuffer(7);
        w.writeByte(cmd);
        w.writeShort((short) shortValue);
        w.writeInt(intValue);
        return w.finish((byte) 20);
    }

    /**
     * The body is 132 bytes: 2 for index, 2 for total, and a 128-byte window of arr starting at
     * offset. Each int keeps only its low 8 bits, so 300 is sent as 44.
     */
    byte[] encodeIntArrayPacket(int index, int total, int[] arr, int offset) {
        PacketWriter w = allocBuffer(132);
        w.writeShort((short) index);
        w.writeShort((short) total);
        int written = 0;
        // offset is a local copy, so the caller's position is not advanced. For example, a
        // 200-element array at offset 128 writes 72 values followed by 56 zero bytes from the next
        // loop.
        while (written < 128 && offset < arr.length) {
            w.writeByte((byte) arr[offset]);
            written++;
            offset++;
        }
        while (written < 128) {
            w.writeByte((byte) 0);
            written++;
        }
        return w.finish((byte) 43);
    }

    /**
     * coords must hold at least 8 values forming four pairs. The four header bytes end with 0 when
     * invert is set and 1 otherwise. readOrientation reads that fourth byte and treats 0 as valid.
     */
    byte[] encodeAverageCoords(double[] coords, boolean invert) {
        PacketWriter w = allocBuffer(44);
        w.writeByte((byte) 1);
        w.writeByte((byte) 4);
        w.writeByte((byte) 1);
        w.writeByte((byte) (invert ? 0 : 1));
        // Sums the first and second element of each pair separately and divides each sum by 4. For
        // example, first elements 1, 2, 3 and 4 average 2.5, which is sent as 25000000.
        double sumX = 0.0d;
        double sumY = 0.0d;
        int i = 0;
        while (i < 8) {
            sumX += coords[i];
            sumY += coords[i + 1];
            i += 2;
        }
        // The averaged second element is written before the first. readOrientation skips these 8
        // bytes.
        w.writeInt((int) Math.round((sumY / 4.0d) * 1.0E7d));
        w.writeInt((int) Math.round((sumX / 4.0d) * 1.0E7d));
        // Each pair is written second element first. readOrientation stores the second int of a
        // pair in the even slot, which puts the values back in their original order.
        for (int i2 = 0; i2 < 8; i2 += 2) {
            w.writeInt((int) Math.round(coords[i2 + 1] * 1.0E7d));
            w.writeInt((int) Math.round(coords[i2] * 1.0E7d));
        }
        return w.finish((byte) 48);
    }

    /**
     * A 2-byte sequence number followed by all of data, closed through finishWithType with the
     * fixed second argument -55.
     */
    byte[] encodeDataBlock(byte type, short seq, byte[] data) {
        PacketWriter w = allocBuffer(130);
        w.writeShort(seq);
        w.writeAll(data);
        return w.finishWithType(type, (byte) -55);
    }

    /**
     * The buffer is sized to exactly one type byte plus data, so the body is data.length + 1 bytes
     * under id 52.
     */
    byte[] encodeBytesPayload(int type, byte[] data) {
        PacketWriter w = allocBuffer(data.length + 1);
        w.writeByte((byte) type);
        w.writeAll(data);
        return w.finish((byte) 52);
    }

    /**
     * Eight bytes, longitude before latitude, each scaled by 1e7 and rounded. For example,
     * 30.1234567 is sent as 301234567.
     */
    byte[] encodeLatLon(double latDeg, double lonDeg) {
        PacketWriter w = allocBuffer(8);
        w.writeInt((int) Math.round(lonDeg * 1.0E7d));
        w.writeInt((int) Math.round(latDeg * 1.0E7d));
        return w.finish((byte) -44);
    }

    byte[] encodeLocationCmd(int kind, double latDeg, double lonDeg) {
        // The layout readCoordinates parses under the same message id 11: the kind byte, then
        // longitude before latitude.
        PacketWriter w = allocBuffer(9);
        w.writeByte((byte) kind);
        w.writeInt((int) Math.round(lonDeg * 1.0E7d));
        w.writeInt((int) Math.round(latDeg * 1.0E7d));
        return w.finish((byte) 11);
    }

    /**
     * Byte, short and int under id 21. This matches the first seven bytes readDeviceLink reads
     * under the same id.
     */
    byte[] encodeStatus(byte param, short shortParam, int intParam) {
        PacketWriter w = allocBuffer(7);
        w.writeByte(param);
        w.writeShort(shortParam);
        w.writeInt(intParam);
        return w.finish((byte) 21);
    }

    /**
     * Writes the fixed selector byte -105, then the low 16 bits of value, under the same id 20 as
     * the other selector-byte commands.
     */
    byte[] encodeVolatileCmd(int value) {
        PacketWriter w = allocBuffer(7);
        w.writeByte((byte) -105);
        w.writeShort((short) value);
        return w.finish((byte) 20);
    }

    /**
     * Five bytes: a code and two shorts. Each int keeps only its low 16 bits, so 70000 is sent as
     * 4464.
     */
    byte[] encodeRangeCmd(byte code, int first, int second) {
        PacketWriter w = allocBuffer(5);
        w.writeByte(code);
        w.writeShort((short) first);
        w.writeShort((short) second);
        return w.finish((byte) 23);
    }

    /**
     * Four zero bytes, the start code byte, the climb rate in tenths as one byte, then the height
     * as an int. A climb rate of 2.34 is sent as 23. Above 12.7 the byte wraps, so 13.0 becomes
     * 130, read as -126 when signed.
     */
    byte[] encodeSpeedPacket(int spdStrartCode, float climbRateH, int height_cm) {
        PacketWriter w = allocBuffer(10);
        w.writeInt(0);
        w.writeByte((byte) spdStrartCode);
        w.writeByte((byte) Math.round(climbRateH * 10.0f));
        w.writeInt(height_cm);
        return w.finish((byte) 42);
    }

    byte[] encodeGeoTriple(double latitude, double longitude, double altitude) {
        PacketWriter w = allocBuffer(12);
        // longitude is written first, then latitude, then altitude in thousandths, so 12.5 is sent
        // as 12500.
        w.writeInt((int) Math.round(longitude * 1.0E7d));
        w.writeInt((int) Math.round(latitude * 1.0E7d));
        w.writeInt((int) Math.round(altitude * 1000.0d));
        return w.finish((byte) 48);
    }

    byte[] encodeSyncPayload(byte[] data, int start, int length) {
        return writeEncoded((byte) 113, data, start, length);
    }

    /**
     * The short carries 1 when flag is set and 6 otherwise. The layout is the same 7 bytes under
     * id 20 as encodeTripleCommand.
     */
    byte[] encodeModeFlag(byte mode, boolean flag, int extra) {
        PacketWriter w = allocBuffer(7);
        w.writeByte(mode);
        w.writeShort(flag ? (short) 1 : (short) 6);
        w.writeInt(extra);
        return w.finish((byte) 20);
    }

    /**
     * Three bytes under id 23, where encodeRangeCmd sends five bytes under the same id.
     */
    byte[] encodeSwitchCmd(byte param, int channel) {
        PacketWriter w = allocBuffer(3);
        w.writeByte(param);
        w.writeShort((short) channel);
        return w.finish((byte) 23);
    }

    /**
     * Six bytes (byte, int, byte) under id 1.
     */
    byte[] encodeTwoByteCmd(byte fHAchieved, int iVH, byte s_step_VH) {
        PacketWriter w = allocBuffer(6);
        w.writeByte(fHAchieved);
        w.writeInt(iVH);
        w.writeByte(s_step_VH);
        return w.finish((byte) 1);
    }

    /**
     * encodeByteCommand and encodeByteShort produce identical bodies for the same arguments: a
     * byte and the low 16 bits of an int under id 20.
     */
    byte[] encodeByteCommand(byte cmd, int chan) {
        PacketWriter w = allocBuffer(3);
        w.writeByte(cmd);
        w.writeShort((short) chan);
        return w.finish((byte) 20);
    }

    byte[] encodeByteShort(byte param, int val) {
        PacketWriter w = allocBuffer(3);
        w.writeByte(param);
        w.writeShort((short) val);
        return w.finish((byte) 20);
    }

    /**
     * Same three-byte body as encodeByteShort, but under id 22.
     */
    byte[] encodeByteShortB(byte param, int val) {
        PacketWriter w = allocBuffer(3);
        w.writeByte(param);
        w.writeShort((short) val);
        return w.finish((byte) 22);
    }

    /**
     * Interleaves key and value bytes for at most 16 pairs, which is the layout readByteTables
     * splits under id 17. vals must be at least as long as the number of pairs written. Fewer than
     * 16 keys give a shorter body.
     */
    byte[] encodePairedBytes(byte[] keys, byte[] vals) {
        PacketWriter w = allocBuffer(32);
        for (int i = 0; i < keys.length && i < 16; i++) {
            w.writeByte(keys[i]);
            w.writeByte(vals[i]);
        }
        return w.finish((byte) 17);
    }

    /**
     * Two 4-byte floats under id 33, which readPair reads back as x then y.
     */
    byte[] encodePair(float p1, float p2) {
        PacketWriter w = allocBuffer(8);
        w.writeFloat(p1);
        w.writeFloat(p2);
        return w.finish((byte) 33);
    }

    /**
     * An empty body. param is the first argument to finishWithType and -54 is the fixed second.
     */
    byte[] encodeRecord(byte param) {
        return allocBuffer(0).finishWithType(param, (byte) -54);
    }

    /**
     * The message id comes from the tag rather than a constant, so TaggedA goes out as 31 and
     * TaggedB as 30. The body is the short value followed by the int arg.
     */
    byte[] encodeTagged(Tagged tagged) {
        PacketWriter w = allocBuffer(6);
        w.writeShort(tagged.value);
        w.writeInt(tagged.arg);
        return w.finish(tagged.tag);
    }

    /**
     * The 20-byte body is: naviId int, height int, speed short, width short, spray byte, fixed
     * short, spray short, 2 skipped bytes, and a naviType byte. Height, speed and width are
     * hundredths, so a height of 2.5 becomes 250.
     */
    byte[] encodeSprayParams(float height, float speed, float width, float spray, float fixed, int naviId, int naviType) {
        Log.v("DevTrace", "set wl data naviId: " + naviId + " naviType:" + naviType + " height:" + height + " speed:" + speed + " width:" + width + " spray:" + spray + " fixed:" + fixed);
        PacketWriter w = allocBuffer(20);
        w.writeInt(naviId);
        w.writeInt(Math.round(height * 100.0f));
        w.writeShort((short) Math.round(speed * 100.0f));
        w.writeShort((short) Math.round(width * 100.0f));
        // spray is divided by 100 before both uses, so 12000 becomes 120.0.
        float sprayScaled = spray / 100.0f;
        // Capped at 255 before the byte cast. 255 is stored as 0xFF, which a signed Java byte
        // shows as -1.
        w.writeByte((byte) Math.round(!(sprayScaled > 255.0f) ? sprayScaled : 255.0f));
        // fixed is truncated toward zero, so 3.9 is sent as 3.
        w.writeShort((short) (int) fixed);
        // The same scaled spray again, this time as a short without the 255 cap, so 300.0 is sent
        // as 300.
        w.writeShort((short) Math.round(sprayScaled));
        w.skip(2);
        w.writeByte((byte) naviType);
        return w.finish((byte) 41);
    }

    /**
     * The message id is the caller's cmd. Coordinates are rounded after scaling by 1e7, so
     * 114.12345678 becomes 1141234568.
     */
    byte[] encodeMarkPoint(byte cmd, MarkPoint point) {
        PacketWriter w = allocBuffer(29);
        w.writeShort(point.id);
        w.writeInt((int) Math.round(point.longitude * 1.0E7d));
        w.writeInt((int) Math.round(point.latitude * 1.0E7d));
        // Height, speed and elevation are truncated toward zero after scaling, while coordinates
        // are rounded. The layout totals 29 bytes, with elevation as a 4-byte int.
        w.writeInt((int) (point.height * 100.0f));
        w.writeShort((short) (int) (point.speed * 100.0f));
        w.writeByte(point.index);
        w.writeShort(point.groupId);
        w.writeByte(point.level);
        w.writeShort(point.flag);
        w.writeShort(point.code);
        w.writeInt((int) (point.elevation * 100.0f));
        w.writeByte(point.extra);
        return w.finish(cmd);
    }

    byte[] encodeBkInfo(BkInfo info) {
        PacketWriter w = allocBuffer(26);
        // This 26-byte layout is the one readMeasurement parses. Distance is a short here, not an
        // int as elevation is in encodeMarkPoint.
        w.writeShort(info.kind);
        w.writeInt((int) Math.round(info.longitude * 1.0E7d));
        w.writeInt((int) Math.round(info.latitude * 1.0E7d));
        // Speed and heading are truncated hundredths, so 1.239 is sent as 123. index and level are
        // cast down to single bytes.
        w.writeInt((int) (info.speed * 100.0f));
        w.writeShort((short) (int) (info.heading * 100.0f));
        w.writeByte((byte) info.index);
        w.writeShort(info.groupId);
        w.writeByte((byte) info.level);
        w.writeShort(info.flag);
        w.writeShort(info.code);
        w.writeShort((short) (int) (info.distance * 100.0f));
        return w.finish((byte) 14);
    }

    /**
     * Filled by readDeviceLink in the wire order kind, count, total, extra.
     */
    static class StatusPacket {
        byte kind;
        int total;
        short count;
        int extra;

        StatusPacket() {
        }
    }

    /**
     * Eleven bytes: byte, short, int, int. The short count comes before the int total.
     */
    private StatusPacket readDeviceLink(ByteCodec.ByteReader in) {
        StatusPacket rec = new StatusPacket();
        rec.kind = in.readByte();
        rec.count = in.readShort();
        rec.total = in.readInt();
        rec.extra = in.readInt();
        return rec;
    }

    /**
     * Reverses the encodeBkInfo layout. isValidCoord receives latitude first. The whole body is
     * consumed even when the record is then dropped as null.
     */
    private BkInfo readMeasurement(ByteCodec.ByteReader in) {
        BkInfo info = new BkInfo();
        info.kind = in.readShort();
        info.longitude = ((double) in.readInt()) / 1.0E7d;
        info.latitude = ((double) in.readInt()) / 1.0E7d;
        info.speed = ((float) in.readInt()) / 100.0f;
        info.heading = ((float) in.readShort()) / 100.0f;
        // index and level come from signed bytes, so a wire value of 0xC8 becomes -56.
        info.index = (short) in.readByte();
        info.groupId = in.readShort();
        info.level = (short) in.readByte();
        info.flag = in.readShort();
        info.code = in.readShort();
        info.distance = ((float) in.readShort()) / 100.0f;
        return !isValidCoord(info.latitude, info.longitude) ? null : info;
    }

    /**
     * A fixed 40-byte layout. name occupies exactly 8 bytes, and label is the decimal text of an
     * int, so 1234 becomes "1234".
     */
    private SatelliteRecord readLocation(ByteCodec.ByteReader in) {
        SatelliteRecord location = new SatelliteRecord();
        location.status = in.readByte();
        location.time = in.readUnsignedShort();
        location.count = in.readUnsignedShort();
        // elevation is unsigned tenths (0 to 6553.5); snr is signed tenths.
        location.elevation = ((float) in.readUnsignedShort()) / 10.0f;
        location.snr = ((float) in.readShort()) / 10.0f;
        location.id = in.readInt();
        location.index = in.readUnsignedShort();
        location.code = in.readUnsignedShort();
        location.type = in.readByte();
        location.prn = in.readShort();
        location.flags = in.readUnsignedByte();
        location.quality = in.readShort();
        location.channel = in.readShort();
        location.extra = in.readShort();
        location.name = in.readString(8);
        location.label = String.valueOf(in.readInt());
        location.mode = in.readByte();
        return location;
    }

    /**
     * The first int becomes x and is passed to isValidCoord as the longitude argument. Two
     * reserved bytes come before z, which is in tenths, so 1234 becomes 123.4.
     */
    private Vector3 readGeoPoint(ByteCodec.ByteReader in) {
        Vector3 point = new Vector3();
        point.x = ((double) in.readInt()) / 1.0E7d;
        point.y = ((double) in.readInt()) / 1.0E7d;
        point.reserved = in.readShort();
        point.z = ((double) in.readInt()) / 10.0d;
        return !isValidCoord(point.y, point.x) ? null : point;
    }

    /**
     * One leading byte is skipped, then a 12-byte header follows. The point count is read
     * separately, and each point takes 10 bytes.
     */
    private Trajectory readRouteList(ByteCodec.ByteReader in) {
        List<Point3> rawPoints = new ArrayList<>();
        in.skip(1);
        Trajectory trajectory = new Trajectory();
        trajectory.version = in.readUnsignedByte();
        trajectory.speed = ((float) in.readShort()) / 10.0f;
        trajectory.startTime = in.readUnsignedByte();
        trajectory.distance = ((float) in.readShort()) / 10.0f;
        trajectory.flag = in.readByte();
        trajectory.mode = in.readByte();
        trajectory.endTime = in.readShort();
        trajectory.count = in.readShort();
        // The loop count is this unsigned byte (at most 255), not the header's count field. The
        // two are not compared.
        short len = in.readUnsignedByte();
        for (int i = 0; i < len; i++) {
            Point3 p = new Point3();
            p.index = in.readByte();
            p.flags = in.readInt();
            p.groupId = in.readShort();
            // Altitude, accuracy and speed are unsigned tenths from single bytes, so they range
            // from 0 to 25.5.
            p.altitude = ((float) in.readUnsignedByte()) / 10.0f;
            p.accuracy = ((float) in.readUnsignedByte()) / 10.0f;
            p.speed = ((float) in.readUnsignedByte()) / 10.0f;
            rawPoints.add(p);
        }
        trajectory.points = rawPoints;
        return trajectory;
    }

    /**
     * A negative first value is clamped to 0. The body is 3 bytes, used for frame type 17.
     */
    private IntPair readSimpleCount(ByteCodec.ByteReader r) {
        IntPair out = new IntPair();
        int i = r.readUnsignedByte();
        out.first = i < 0 ? 0 : i;
        out.second = r.readUnsignedShort();
        return out;
    }

    /**
     * Eleven bytes: a byte then five unsigned shorts. The wire order is hour, month, day, year,
     * second, minute, not calendar order.
     */
    private Header readCounters(ByteCodec.ByteReader r) {
        Header out = new Header();
        int i = r.readUnsignedByte();
        out.hour = i < 0 ? 0 : i;
        out.month = r.readUnsignedShort();
        out.day = r.readUnsignedShort();
        out.year = r.readUnsignedShort();
        out.second = r.readUnsignedShort();
        out.minute = r.readUnsignedShort();
        return out;
    }

    /**
     * Seventeen bytes: one byte and eight shorts. ratioW and rateA are hundredths, so 1250 becomes
     * 12.5.
     */
    private MixedInfo readTimerSet(ByteCodec.ByteReader r) {
        MixedInfo out = new MixedInfo();
        int i = r.readUnsignedByte();
        out.typeCode = i < 0 ? 0 : i;
        out.ratioX = r.readUnsignedShort();
        out.ratioZ = r.readUnsignedShort();
        out.ratioW = ((float) r.readUnsignedShort()) / 100.0f;
        out.rateA = ((float) r.readUnsignedShort()) / 100.0f;
        out.rateB = r.readUnsignedShort();
        out.ratioY = r.readUnsignedShort();
        out.countA = r.readShort();
        out.flagBits = r.readShort();
        return out;
    }

    private Counters readSegment(ByteCodec.ByteReader r) {
        Counters out = new Counters();
        int i = r.readUnsignedByte();
        out.countB = i < 0 ? 0 : i;
        out.countD = r.readUnsignedShort();
        out.countC = r.readUnsignedShort();
        // The unsigned short is multiplied by 0.01 and rounded to an int, so 1250 becomes 13 and
        // 1249 becomes 12.
        out.countE = Math.round(((float) r.readUnsignedShort()) * 0.01f);
        out.countF = r.readUnsignedShort();
        out.countA = r.readShort();
        return out;
    }

    /**
     * Eleven bytes: a byte clamped at 0, then five unsigned shorts in field order B to F.
     */
    private IntRecordA readAlarms(ByteCodec.ByteReader r) {
        IntRecordA out = new IntRecordA();
        int i = r.readUnsignedByte();
        out.fieldA = i < 0 ? 0 : i;
        out.fieldB = r.readUnsignedShort();
        out.fieldC = r.readUnsignedShort();
        out.fieldD = r.readUnsignedShort();
        out.fieldE = r.readUnsignedShort();
        out.fieldF = r.readUnsignedShort();
        return out;
    }

    /**
     * Seven bytes: byte, byte, short, byte, short. countA is read last even though it is named
     * first.
     */
    private StringIntRecord readPositions(ByteCodec.ByteReader r) {
        StringIntRecord out = new StringIntRecord();
        int i = r.readUnsignedByte();
        out.countB = i < 0 ? 0 : i;
        out.countC = r.readUnsignedByte();
        out.countD = r.readUnsignedShort();
        out.countE = r.readUnsignedByte();
        out.countA = r.readUnsignedShort();
        return out;
    }

    /**
     * Eighteen bytes: two bytes, two hundredths shorts (150 becomes 1.5), four signed shorts and
     * two unsigned shorts.
     */
    private FloatIntRecord readLaunchInfo(ByteCodec.ByteReader r) {
        FloatIntRecord out = new FloatIntRecord();
        int i = r.readUnsignedByte();
        out.valueD = i < 0 ? 0 : i;
        out.valueF = r.readUnsignedByte();
        out.ratio = ((float) r.readUnsignedShort()) / 100.0f;
        out.scale = ((float) r.readUnsignedShort()) / 100.0f;
        out.valueB = r.readShort();
        out.valueE = r.readShort();
        out.valueG = r.readShort();
        out.valueH = r.readShort();
        out.valueA = r.readUnsignedShort();
        out.valueC = r.readUnsignedShort();
        return out;
    }

    /**
     * Thirteen bytes. gainC and gainA are unsigned tenths, and gainC is read before gainA.
     */
    private Sample readOffsetRecord(ByteCodec.ByteReader r) {
        Sample out = new Sample();
        out.modeA = r.readUnsignedShort();
        out.modeB = r.readByte();
        out.stateA = r.readUnsignedShort();
        out.gainC = ((float) r.readUnsignedShort()) / 10.0f;
        out.gainA = ((float) r.readUnsignedShort()) / 10.0f;
        out.gainB = r.readUnsignedShort();
        out.stateB = r.readUnsignedShort();
        return out;
    }

    /**
     * The size is 2 + 2n + 11 bytes, where n is the cell count byte. Each cell value is in
     * thousandths, so 3850 becomes 3.85.
     */
    private VectorInfo readBattery(ByteCodec.ByteReader r) {
        VectorInfo out = new VectorInfo();
        out.kind = r.readByte();
        short cellCount = r.readUnsignedByte();
        out.values = new float[cellCount];
        for (int i = 0; i < cellCount; i++) {
            out.values[i] = ((float) r.readUnsignedShort()) / 1000.0f;
        }
        out.size = r.readShort();
        out.scale = ((float) r.readUnsignedShort()) / 100.0f;
        // offset is signed hundredths, so -250 becomes -2.5. scale and precision are unsigned.
        out.offset = ((float) r.readShort()) / 100.0f;
        out.precision = ((float) r.readUnsignedShort()) / 10.0f;
        out.count = r.readByte();
        out.mode = r.readUnsignedShort();
        return out;
    }

    /**
     * An unknown device code returns null before anything else is read. Otherwise 65 more bytes
     * follow: the flag, which is true only for exactly 1, and three fixed-width strings of 32, 16
     * and 16 bytes. time is the local clock when the record is parsed, not a value from the
     * packet.
     */
    private KeyedRecord readDeviceInfo(ByteCodec.ByteReader in) {
        KeyedRecord e = new KeyedRecord();
        short rawType = in.readShort();
        if ((e.devType = mapType(rawType)) == 0) {
            return null;
        }
        e.devNum = (short) mapSubtype(rawType);
        e.flag = in.readByte() == 1;
        e.hardwareId = in.readString(32);
        e.softwareId = in.readString(16);
        e.manufacturer = in.readString(16);
        e.time = System.currentTimeMillis();
        Log.v("DevTrace", "(" + rawType + ") devType:" + e.devType + " devNum:" + e.devNum + " update:" + e.flag + " 硬件ID:" + e.hardwareId + " 软件ID:" + e.softwareId + " 厂家:" + e.manufacturer + " time:" + e.time);
        return e;
    }

    /**
     * Six bytes: two signed bytes and two signed shorts.
     */
    private TerrainInfo readLinkInfo(ByteCodec.ByteReader r) {
        TerrainInfo out = new TerrainInfo();
        out.status = r.readByte();
        out.id = r.readByte();
        out.height = r.readShort();
        out.warn = r.readShort();
        return out;
    }

    /**
     * Eight bytes: two signed bytes and three signed shorts.
     */
    private RadarInfo readPointPair(ByteCodec.ByteReader r) {
        RadarInfo out = new RadarInfo();
        out.status = r.readByte();
        out.targetId = r.readByte();
        out.distX = r.readShort();
        out.distY = r.readShort();
        out.warn = r.readShort();
        return out;
    }

    /**
     * Twenty-three bytes: eleven single bytes, then three ints. ratio and dirStrength are signed
     * tenths of one byte, so 25 becomes 2.5 and raw values above 127 come out negative. Base
     * coordinates are ×1e7 and base altitude is hundredths.
     */
    private RtkInfo readSummary(ByteCodec.ByteReader r) {
        RtkInfo out = new RtkInfo();
        out.status = r.readByte();
        out.locType = r.readByte();
        out.ratio = ((float) r.readByte()) / 10.0f;
        out.locStrength = r.readByte();
        out.locSourceRaw = r.readByte();
        out.dirType = r.readByte();
        out.dirStrength = ((float) r.readByte()) / 10.0f;
        out.locSource = r.readByte();
        out.dirSource = r.readByte();
        out.ant1 = r.readByte();
        out.ant2 = r.readByte();
        out.baseLon = ((double) r.readInt()) / 1.0E7d;
        out.baseLat = ((double) r.readInt()) / 1.0E7d;
        out.baseAlt = ((float) r.readInt()) / 100.0f;
        return out;
    }

    /**
     * Twenty-seven bytes: six bytes, three ints, three bytes and three shorts. doppler is signed
     * tenths of a byte, carrier and pseudorange are ×1e7, and hdop is hundredths.
     */
    private GnssInfo readSensorData(ByteCodec.ByteReader r) {
        GnssInfo out = new GnssInfo();
        out.status = r.readByte();
        out.typeCode = r.readByte();
        out.doppler = ((float) r.readByte()) / 10.0f;
        out.strengthRaw = r.readByte();
        out.source = r.readByte();
        out.satePrn = r.readByte();
        out.carrier = ((double) r.readInt()) / 1.0E7d;
        out.pseudorange = ((double) r.readInt()) / 1.0E7d;
        out.hdop = ((float) r.readInt()) / 100.0f;
        out.strength = r.readByte();
        out.typeRaw = r.readByte();
        out.sourceRaw = r.readByte();
        out.satesCount = r.readShort();
        out.sateId = r.readShort();
        out.sate = r.readShort();
        return out;
    }

    /**
     * Nine bytes: three signed bytes and three signed shorts.
     */
    private PackedConfig readHealth(ByteCodec.ByteReader r) {
        PackedConfig out = new PackedConfig();
        out.mode = r.readByte();
        out.channel = r.readByte();
        out.priority = r.readByte();
        out.sequence = r.readShort();
        out.retries = r.readShort();
        out.timeout = r.readShort();
        return out;
    }

    private PointF2 readPair(ByteCodec.ByteReader r) {
        PointF2 out = new PointF2();
        out.x = r.readFloat();
        out.y = r.readFloat();
        return out;
    }

    /**
     * Seventeen bytes in three groups, each starting with a kind byte followed by its shorts: (A,
     * E, G, B), (C, C, D, F), (B, A). The field letters do not follow wire order.
     */
    private ShortRecord readRecordHeader(ByteCodec.ByteReader r) {
        ShortRecord out = new ShortRecord();
        out.kindA = r.readByte();
        out.valueE = r.readShort();
        out.valueG = r.readShort();
        out.valueB = r.readShort();
        out.kindC = r.readByte();
        out.valueC = r.readShort();
        out.valueD = r.readShort();
        out.valueF = r.readShort();
        out.kindB = r.readByte();
        out.valueA = r.readShort();
        return out;
    }

    /**
     * Keeps every remaining body byte, unparsed.
     */
    private ByteArrayHolder readFlagRecord(ByteCodec.ByteReader r) {
        ByteArrayHolder out = new ByteArrayHolder();
        out.data = r.readRemaining();
        return out;
    }

    /**
     * Reads exactly nine bytes, used for frame type 1.
     */
    private RawBytes readFlagBytes(ByteCodec.ByteReader r) {
        RawBytes out = new RawBytes();
        out.bytes = new byte[9];
        for (int i = 0; i < 9; i++) {
            out.bytes[i] = r.readByte();
        }
        return out;
    }

    // A "VKZ1" header marks 16-bit entries; without it the 4 bytes are data of 32-bit entries.
    private ArrayPointTable readVertexList(ByteCodec.ByteReader r) {
        if (r.readCString(4).equals("VKZ1")) {
            return readShortIdList(r);
        }
        r.rewind(4);
        return readIntIdList(r);
    }

    /**
     * Entries are numbered from 1 in wire order. The loop stops once fewer than 2 bytes remain, so
     * a trailing odd byte is ignored, and an empty body gives an empty table.
     */
    private ArrayPointTable readShortIdList(ByteCodec.ByteReader r) {
        List<Waypoint> wps = new ArrayList<>();
        int i = 1;
        while (r.hasAvailable(2)) {
            short vid = r.readShort();
            wps.add(new Waypoint(i, vid));
            i++;
        }
        return new ArrayPointTable(wps);
    }

    /**
     * Same as readShortIdList with 4-byte ids. One to three trailing bytes are left unread.
     */
    private ArrayPointTable readIntIdList(ByteCodec.ByteReader r) {
        List<Waypoint> wps = new ArrayList<>();
        int i = 1;
        while (r.hasAvailable(4)) {
            int vid = r.readInt();
            wps.add(new Waypoint(i, vid));
            i++;
        }
        return new ArrayPointTable(wps);
    }

    /**
     * Each float becomes a Waypoint numbered from 1 with an int value of 0. Trailing bytes shorter
     * than a float are ignored.
     */
    private ListPointTable readFloatList(ByteCodec.ByteReader r) {
        List<Waypoint> wps = new ArrayList<>();
        int i = 1;
        while (r.hasAvailable(4)) {
            wps.add(new Waypoint(i, 0, r.readFloat()));
            i++;
        }
        return new ListPointTable(wps);
    }

    // Same "VKZ1" header rule as readVertexList.
    private CalibrationEvent readParamList(ByteCodec.ByteReader r) {
        if (r.readCString(4).equals("VKZ1")) {
            return readShortParams(r);
        }
        r.rewind(4);
        return readIntParams(r);
    }

    /**
     * Keys count up from 1 in wire order, and makeEntry scales some of them. For example, a 7th
     * entry with raw value 125 gets 12.5.
     */
    private CalibrationEvent readShortParams(ByteCodec.ByteReader r) {
        List<Waypoint> params = new ArrayList<>();
        short key = 1;
        while (r.hasAvailable(2)) {
            params.add(makeEntry(key, r.readShort()));
            key++;
        }
        return new CalibrationEvent(params);
    }

    private CalibrationEvent readIntParams(ByteCodec.ByteReader r) {
        List<Waypoint> params = new ArrayList<>();
        short key = 1;
        while (r.hasAvailable(4)) {
            params.add(makeEntry(key, r.readInt()));
            key++;
        }
        return new CalibrationEvent(params);
    }

    /**
     * Twenty-seven bytes: fourteen single bytes, then three shorts, one byte and three shorts.
     * catchRange, finalValue and superValue are unsigned tenths, so 35 becomes 3.5.
     */
    private ParamSet readSettings(ByteCodec.ByteReader r) {
        ParamSet s = new ParamSet();
        s.doMode = r.readByte();
        s.tryMode = r.readUnsignedByte();
        s.elseMode = r.readByte();
        s.gotoTarget = r.readUnsignedByte();
        s.thisMode = r.readUnsignedByte();
        s.brakeLimit = r.readByte();
        s.catchRange = ((float) r.readUnsignedByte()) / 10.0f;
        s.classId = r.readByte();
        s.finalValue = ((float) r.readUnsignedByte()) / 10.0f;
        s.constValue = r.readByte();
        s.superValue = ((float) r.readUnsignedByte()) / 10.0f;
        s.ifMode = r.readByte();
        s.caseMode = r.readUnsignedByte();
        s.forMode = r.readByte();
        s.throwMode = r.readShort();
        s.whileMode = r.readShort();
        s.importId = r.readShort();
        s.newMode = r.readByte();
        s.nativeId = r.readShort();
        s.publicId = r.readShort();
        s.returnMode = r.readShort();
        return s;
    }

    /**
     * A fixed 139-byte layout with runs of 15 and 40 bytes skipped. product is read with
     * readCString while the other strings use readString. protocol is the decimal text of an int.
     */
    private VersionInfo readNamedSetting(ByteCodec.ByteReader r) {
        VersionInfo out = new VersionInfo();
        out.product = r.readCString(10);
        out.protocol = String.valueOf(r.readInt());
        out.revision = r.readInt();
        out.patch = r.readInt();
        r.skip(15);
        out.firmware = r.readString(10);
        out.region = r.readString(10);
        out.year = r.readInt();
        r.skip(40);
        out.serial = r.readString(20);
        out.build = r.readString(10);
        out.minor = r.readInt();
        out.major = r.readInt();
        return out;
    }

    /**
     * Twenty bytes: two shorts and four ints. nanos is read as unsigned, and label is the decimal
     * text of an int.
     */
    private TimeRecord readVersionInfo(ByteCodec.ByteReader r) {
        TimeRecord out = new TimeRecord();
        out.year = r.readShort();
        out.day = r.readShort();
        out.label = String.valueOf(r.readInt());
        out.month = r.readInt();
        out.nanos = r.readUnsignedInt();
        out.hour = r.readInt();
        return out;
    }

    private ExtendedStatus readExtendedStatus(ByteCodec.ByteReader r) {
        ExtendedStatus out = new ExtendedStatus();
        // Attitude, speeds, height and distance are signed tenths, so -123 becomes -12.3. heading
        // and flightTime are raw shorts.
        out.roll = ((float) r.readShort()) / 10.0f;
        out.pitch = ((float) r.readShort()) / 10.0f;
        out.yaw = ((float) r.readShort()) / 10.0f;
        out.groundSpeed = ((float) r.readShort()) / 10.0f;
        out.verticalSpeed = ((float) r.readShort()) / 10.0f;
        out.height = ((float) r.readShort()) / 10.0f;
        out.heading = r.readShort();
        out.distance = ((float) r.readShort()) / 10.0f;
        out.flightTime = r.readShort();
        int flowRaw = r.readUnsignedShort();
        // The top bits of the flow word select how the remaining bits are packed.
        int flowMode = (0xf000 & flowRaw) >> 14;
        out.flowMode = flowMode;
        // Mode 0 gives flowRate in tenths, so 250 becomes 25.0. Mode 1 takes the low 12 bits as
        // flowCount, so 0x4123 gives 291. Mode 2 packs rate and count in 7 bits each, so 0x8294
        // gives rate 20 and count 5. Mode 3 leaves both at their defaults. Bits 12 and 13 of the
        // mask drop out in the shift.
        if (flowMode != 0) {
            if (flowMode != 1) {
                if (flowMode == 2) {
                    out.flowRate = flowRaw & 0x7f;
                    out.flowCount = flowRaw >> 7 & 0x7f;
                }
            } else {
                out.flowCount = flowRaw & 0xfff;
            }
        } else {
            out.flowRate = flowRaw / 10.0f;
        }
        out.flightMode = r.readByte();
        out.armState = r.readByte();
        out.warnings = r.readShort();
        // These status values come from signed bytes, so 0xFF becomes -1.
        out.satellites = (short) r.readByte();
        out.gpsState = (short) r.readByte();
        out.rtkState = (short) r.readByte();
        out.linkQuality = (short) r.readByte();
        out.batteryPercent = (short) r.readByte();
        out.pumpState = (short) r.readByte();
        // Unsigned tenths from one byte, so 0 to 25.5.
        out.batteryVoltage = ((float) r.readUnsignedByte()) / 10.0f;
        out.tankLevel = (short) r.readByte();
        out.longitude = ((double) r.readInt()) / 1.0E7d;
        out.latitude = ((double) r.readInt()) / 1.0E7d;
        out.altitude = r.readShort();
        out.radarState = (short) r.readByte();
        out.terrainState = (short) r.readByte();
        out.obstacleState = (short) r.readByte();
        out.gimbalState = (short) r.readByte();
        // Single bytes on each side of errorCode are skipped.
        r.skip(1);
        out.errorCode = r.readUnsignedByte();
        r.skip(1);
        long areaRaw = r.readUnsignedInt();
        // Values above 31 bits carry the area in hundredths instead of tenths.
        double area;
        double divisor;
        // With the top bit clear, 12345 becomes 1234.5. With it set, 0x80000000 plus 12345 becomes
        // 123.45.
        if ((~0x7fffffffL & areaRaw) == 0L) {
            area = areaRaw;
            divisor = 10.0d;
        } else {
            area = areaRaw & 0x7fffffffL;
            divisor = 100.0d;
        }
        out.area = area / divisor;
        out.volume = ((float) r.readUnsignedShort()) / 10.0f;
        out.taskState = r.readByte();
        out.routeState = r.readByte();
        short levels = r.readUnsignedByte();
        // The high nibble is sprayLevel and the low nibble spreadLevel, so 0x35 gives 3 and 5.
        out.sprayLevel = (levels & 0xf0) >> 4;
        out.spreadLevel = levels & 0xf;
        out.sprayWidth = ((float) r.readUnsignedByte()) / 10.0f;
        out.sprayHeight = ((float) r.readUnsignedByte()) / 10.0f;
        out.lightState = r.readByte();
        out.statusCode = r.readUnsignedByte();
        out.accelX = ((float) r.readShort()) / 100.0f;
        out.accelY = ((float) r.readShort()) / 100.0f;
        out.accelZ = ((float) r.readShort()) / 100.0f;
        // The record is dropped only after the whole body has been read, so the reader ends at the
        // same place either way.
        return !isValidCoord(out.latitude, out.longitude) ? null : out;
    }

    /**
     * The first 12 bytes match the encodeGeoTriple layout: longitude, latitude ×1e7, and altitude
     * in thousandths. Four unsigned bytes follow. No coordinate check is applied.
     */
    private ConfigInfo readCoordinateSet(ByteCodec.ByteReader r) {
        ConfigInfo out = new ConfigInfo();
        out.longitude = ((double) r.readInt()) / 1.0E7d;
        out.latitude = ((double) r.readInt()) / 1.0E7d;
        out.altitude = ((double) r.readInt()) / 1000.0d;
        out.level = r.readUnsignedByte();
        out.typeCode = r.readUnsignedByte();
        out.kindCode = r.readUnsignedByte();
        out.sourceCode = r.readUnsignedByte();
        return out;
    }

    /**
     * Three skipped bytes and a state byte (valid only when it is 0), then 8 skipped bytes, then
     * four int pairs stored with the second int first in each slot pair.
     */
    private Coords readOrientation(ByteCodec.ByteReader r) {
        Coords out = new Coords();
        r.skip(3);
        byte state = r.readByte();
        out.valid = state == 0;
        out.values = new double[8];
        r.skip(8);
        int idx = 0;
        for (int j = 0; j < 4; j++) {
            int lon = r.readInt();
            int lat = r.readInt();
            // A pair of exactly 100 and 100 rejects the whole record at once, leaving the later
            // pairs unread.
            if (lon == 100 && lat == 100) {
                return null;
            }
            out.values[idx] = ((double) lat) / 1.0E7d;
            out.values[idx + 1] = ((double) lon) / 1.0E7d;
            idx += 2;
        }
        return out;
    }

    /**
     * Thirty-two bytes, split alternately into two tables of 16. This reverses encodePairedBytes
     * when it wrote all 16 pairs.
     */
    private ByteArrayPair readByteTables(ByteCodec.ByteReader r) {
        ByteArrayPair out = new ByteArrayPair();
        byte[] a = new byte[16];
        byte[] b = new byte[16];
        for (int i = 0; i < 16; i++) {
            a[i] = r.readByte();
            b[i] = r.readByte();
        }
        out.first = a;
        out.second = b;
        return out;
    }

    /**
     * Sixteen bytes are required. If at least 12 more remain, they fill slots 8 to 15 of the first
     * table and 8 to 11 of the second. Otherwise those slots stay 0.
     */
    private ShortPairs readChannelMap(ByteCodec.ByteReader r) {
        ShortPairs out = new ShortPairs();
        short[] a = new short[16];
        short[] b = new short[12];
        for (int i = 0; i < 8; i++) {
            a[i] = r.readUnsignedByte();
        }
        for (int i = 0; i < 8; i++) {
            b[i] = r.readUnsignedByte();
        }
        if (r.hasAvailable(12)) {
            for (int i = 8; i < 16; i++) {
                a[i] = r.readUnsignedByte();
            }
            for (int i = 8; i < 12; i++) {
                b[i] = r.readUnsignedByte();
            }
        }
        out.shortsA = a;
        out.shortsB = b;
        return out;
    }

    /**
     * Three bytes: a signed byte and a signed short.
     */
    private ByteShortPair readMark(ByteCodec.ByteReader r) {
        ByteShortPair out = new ByteShortPair();
        out.kind = r.readByte();
        out.code = r.readShort();
        return out;
    }

    private RawPacket readRawPacket(ByteCodec.ByteReader r) {
        short raw = r.readUnsignedByte();
        // Java evaluates constructor arguments left to right, so raw is taken before the 18-byte
        // block. The body is 21 bytes in total.
        RawPacket out = new RawPacket(raw, r.readBytes(18));
        out.offset = r.readByte();
        out.size = r.readByte();
        return out;
    }

    /**
     * Thirteen bytes. The last three fields use integer arithmetic: a rate of 250 gives 2, a
     * height byte of 3 gives 300, and a width of 1255 gives 25, while 995 gives 0 because division
     * truncates toward zero.
     */
    private MixedRecord2 readScaledValues(ByteCodec.ByteReader r) {
        MixedRecord2 out = new MixedRecord2();
        out.count = r.readInt();
        out.scale = ((float) r.readInt()) / 100.0f;
        out.ratio = ((float) r.readShort()) / 100.0f;
        out.rate = r.readShort() / 100;
        out.height = r.readByte() * 100;
        out.width = (r.readUnsignedShort() - 1000) / 10;
        return out;
    }

    private LogRecord readNamedCount(ByteCodec.ByteReader r) {
        LogRecord out = new LogRecord();
        // The unsigned 32-bit value is cast to int, so counts of 2^31 or more, such as 3000000000,
        // wrap negative and are then clamped to 0.
        int c = (int) r.readUnsignedInt();
        if (c < 0) {
            c = 0;
        }
        out.flagA = c;
        // The message is the decimal text of the clamped count.
        out.message = String.valueOf(c);
        out.flagG = r.readInt();
        out.flagB = r.readUnsignedShort();
        out.flagJ = r.readUnsignedShort();
        out.ratio = ((float) r.readUnsignedShort()) / 10.0f;
        out.flagF = r.readShort();
        out.flagH = r.readUnsignedShort();
        out.flagI = r.readUnsignedShort();
        out.lineNo = r.readUnsignedShort();
        out.flagC = r.readUnsignedShort();
        out.flagD = r.readUnsignedShort();
        out.flagE = r.readUnsignedByte();
        return out;
    }

    // Bodies of 50 bytes or more are rejected.
    private ImuSample readRoutePlan(ByteCodec.ByteReader r) {
        if (r.hasAvailable(50)) {
            return null;
        }
        // The remaining 41 bytes mirror the encodeRoutePlan layout, with the six scaled ints
        // divided by 1e7.
        ImuSample plan = new ImuSample();
        plan.seq = r.readShort();
        plan.type = r.readByte();
        plan.source = r.readByte();
        plan.count = r.readShort();
        plan.flags = r.readShort();
        plan.gyroX = ((double) r.readInt()) / 1.0E7d;
        plan.gyroY = ((double) r.readInt()) / 1.0E7d;
        plan.temperature = ((double) r.readInt()) / 1.0E7d;
        plan.gyroZ = ((double) r.readInt()) / 1.0E7d;
        plan.accelZ = ((double) r.readInt()) / 1.0E7d;
        plan.time = ((double) r.readInt()) / 1.0E7d;
        plan.accelX = r.readFloat();
        plan.accelY = r.readFloat();
        plan.mode = r.readByte();
        return plan;
    }

    /**
     * Keys 5, 7, 9, 16, 17, 18, 23, 24, 34 and 68 also get a float equal to val / 10, so key 9
     * with 35 carries 3.5. All other keys keep only the int. This key list must match
     * scaleParamValue.
     */
    private static Waypoint makeEntry(int key, int val) {
        if (key == 5 || key == 7 || key == 9 || key == 34 || key == 68 || key == 23 || key == 24) {
            return new Waypoint(key, val, ((float) val) / 10.0f);
        }
        switch (key) {
            case 16:
            case 17:
            case 18:
                return new Waypoint(key, val, ((float) val) / 10.0f);
            default:
                return new Waypoint(key, val);
        }
    }

    /**
     * Reverses makeEntry. The same keys are multiplied by 10 and rounded, so 3.46 becomes 35,
     * while other keys are truncated, so 2.9 becomes 2.
     */
    static int scaleParamValue(int key, float value) {
        if (key == 5 || key == 7 || key == 9 || key == 34 || key == 68 || key == 23 || key == 24) {
            return Math.round(value * 10.0f);
        }
        switch (key) {
            case 16:
            case 17:
            case 18:
                return Math.round(value * 10.0f);
            default:
                return (int) value;
        }
    }

    /**
     * Epoch milliseconds built by readSortieTime.
     */
    static class SortieTime {
        long timestamp;

        SortieTime() {
        }
    }

    private SortieTime readSortieTime(ByteCodec.ByteReader r) {
        // Sixteen leading bytes are skipped, then six unsigned bytes give the year offset, month,
        // day, hour, minute and second.
        r.skip(16);
        int year = r.readUnsignedByte();
        int month = r.readUnsignedByte();
        int day = r.readUnsignedByte();
        int hour = r.readUnsignedByte();
        int minute = r.readUnsignedByte();
        int second = r.readUnsignedByte();
        Log.d("VKProtocol", String.format("sortie: %d/%d/%d %d:%d:%d", new Object[]{Integer.valueOf(year), Integer.valueOf(month), Integer.valueOf(day), Integer.valueOf(hour), Integer.valueOf(minute), Integer.valueOf(second)}));
        SortieTime sortie = new SortieTime();
        // The wire time is taken as UTC+8, so 10:30 on the wire is 02:30 UTC in the stored
        // timestamp.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        // The year byte is added to 2000, and the month is reduced by one because Calendar months
        // start at 0, so 3 becomes 2.
        c.set(year + 2000, month - 1, day, hour, minute, second);
        // Field 14 is Calendar.MILLISECOND. getInstance starts from the current time, so the
        // millisecond part has to be cleared.
        c.set(14, 0);
        sortie.timestamp = c.getTimeInMillis();
        return sortie;
    }

    private ValueData readTimestamp(ByteCodec.ByteReader r) {
        ValueData out = new ValueData();
        out.fixQuality = r.readUnsignedShort();
        short year = r.readUnsignedByte();
        short month = r.readUnsignedByte();
        short day = r.readUnsignedByte();
        short hour = r.readUnsignedByte();
        short minute = r.readUnsignedByte();
        // Seconds arrive as centiseconds: 4567 gives 45 seconds here and 670 milliseconds on the
        // next line.
        int centiSeconds = r.readUnsignedShort();
        // Unlike readSortieTime, this timestamp is read as UTC.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
        c.set(year + 2000, month - 1, day, hour, minute, centiSeconds / 100);
        c.set(14, centiSeconds % 100 * 10);
        out.timestamp = c.getTimeInMillis();
        out.longitude = ((double) r.readInt()) / 1.0E7d;
        out.latitude = ((double) r.readInt()) / 1.0E7d;
        out.hdop = ((float) r.readShort()) / 10.0f;
        out.accuracy = ((float) r.readShort()) / 10.0f;
        out.speed = ((float) r.readShort()) / 10.0f;
        out.heading = ((float) r.readShort()) / 10.0f;
        out.satellites = r.readByte();
        out.pitch = r.readUnsignedShort();
        return !isValidCoord(out.latitude, out.longitude) ? null : out;
    }

    /**
     * Ninety bytes. valid is true only for exactly 1, the four values are thousandths (1500
     * becomes 1.5), and a code byte and two arrays of 20 shorts follow.
     */
    private ByteFloatRecord readCalibration(ByteCodec.ByteReader r) {
        ByteFloatRecord out = new ByteFloatRecord();
        byte enabled = r.readByte();
        out.valid = enabled == 1;
        out.valueA = ((float) r.readUnsignedShort()) / 1000.0f;
        out.valueB = ((float) r.readUnsignedShort()) / 1000.0f;
        out.valueC = ((float) r.readUnsignedShort()) / 1000.0f;
        out.valueD = ((float) r.readUnsignedShort()) / 1000.0f;
        out.code = r.readByte();
        out.shortsA = new short[20];
        for (int i = 0; i < 20; i++) {
            // The unsigned value is cast back to short, so 40000 is stored as -25536.
            out.shortsA[i] = (short) r.readUnsignedShort();
        }
        out.shortsB = new short[20];
        for (int i = 0; i < 20; i++) {
            out.shortsB[i] = (short) r.readUnsignedShort();
        }
        return out;
    }

    /**
     * The entry count is an unsigned byte. Each entry has a 7-byte header (int, length, completion
     * flag, offset) followed by length payload bytes, and complete is true only for 1.
     */
    private SegmentList readEntryList(ByteCodec.ByteReader r) {
        SegmentList list = new SegmentList();
        list.total = r.readUnsignedByte();
        for (int i = 0; i < list.total; i++) {
            Segment item = new Segment();
            item.count = r.readInt();
            item.length = r.readUnsignedByte();
            item.complete = r.readUnsignedByte() == 1;
            item.offset = r.readUnsignedByte();
            item.payload = r.readBytes(item.length);
            list.items.add(item);
        }
        return list;
    }

    private IdHolder2 readAck(ByteCodec.ByteReader r) {
        IdHolder2 out = new IdHolder2();
        out.id = r.readUnsignedByte();
        return out;
    }

    /**
     * Kind byte, then longitude before latitude. valid is false only when both are 0, and
     * isValidCoord can still drop the record.
     */
    private TimedSample readCoordinates(ByteCodec.ByteReader r) {
        TimedSample out = new TimedSample();
        out.count = r.readByte();
        int lon = r.readInt();
        int lat = r.readInt();
        out.valid = lat != 0 || lon != 0;
        out.latitude = ((double) lat) / 1.0E7d;
        out.longitude = ((double) lon) / 1.0E7d;
        return !isValidCoord(out.latitude, out.longitude) ? null : out;
    }

    /**
     * Ten fixed bytes come first. If at least 8 more remain, two tenths ints fill heading and then
     * speed. Otherwise both are set to -1000 as a marker. An unsigned int timestamp is read in
     * either case.
     */
    private PositionRecord readAreaInfo(ByteCodec.ByteReader r) {
        PositionRecord out = new PositionRecord();
        out.satellites = r.readShort();
        out.longitude = ((double) r.readInt()) / 1.0E7d;
        out.latitude = ((double) r.readInt()) / 1.0E7d;
        float height;
        if (r.hasAvailable(8)) {
            out.heading = ((float) r.readInt()) / 10.0f;
            height = ((float) r.readInt()) / 10.0f;
        } else {
            height = -1000.0f;
            out.heading = -1000.0f;
        }
        out.speed = height;
        out.timestamp = r.readUnsignedInt();
        return out;
    }

    /**
     * The first three bytes act as a marker: 86 and 75 followed by 49 or 51 select one of the
     * counted list formats. Any other marker skips a fourth byte and parses a single plain record.
     */
    private BeaconList readMessageBody(ByteCodec.ByteReader r) {
        byte part1 = r.readByte();
        byte part2 = r.readByte();
        byte part3 = r.readByte();
        if (part1 == 86 && part2 == 75) {
            if (part3 == 49) {
                return readVkzListA(r);
            }
            if (part3 == 51) {
                return readVkzListB(r);
            }
        }
        r.skip(1);
        return readPlainList(r);
    }

    /**
     * Produces a one-record list. Distance here is thousandths, where the counted formats use
     * hundredths.
     */
    private BeaconList readPlainList(ByteCodec.ByteReader r) {
        List<BeaconRecord> records = new ArrayList<>();
        BeaconRecord entry = new BeaconRecord();
        entry.id = r.readUnsignedShort();
        entry.distance = ((float) r.readUnsignedShort()) / 1000.0f;
        entry.confidence = ((float) r.readUnsignedShort()) / 10.0f;
        entry.minor = r.readByte();
        entry.flags = r.readUnsignedByte();
        entry.version = r.readUnsignedByte();
        byte extraCount = r.readByte();
        // Fourteen 2-byte coefficient slots are always consumed. A count of 3 reads three and
        // skips eleven. A count of 16 reads fourteen here and the last two after accuracy. A count
        // of 0 or less skips all 28 bytes and leaves coefficients unset.
        if (extraCount > 0) {
            entry.coefficients = new float[extraCount];
            for (int j = 0; j < 14; j++) {
                if (j < extraCount) {
                    entry.coefficients[j] = ((float) r.readUnsignedShort()) / 1000.0f;
                } else {
                    r.skip(2);
                }
            }
        } else {
            r.skip(28);
        }
        entry.name = r.readString(20);
        entry.accuracy = ((float) r.readShort()) / 100.0f;
        if (extraCount > 14) {
            for (int i = 14; i < extraCount; i++) {
                entry.coefficients[i] = ((float) r.readUnsignedShort()) / 1000.0f;
            }
        }
        records.add(entry);
        return new BeaconList(records);
    }

    /**
     * The record count is a signed byte, so raw values above 127 read as negative and produce no
     * records. Each record has a coefficient count byte, the coefficients in thousandths, a
     * 20-byte name, and 11 more bytes.
     */
    private BeaconList readVkzListA(ByteCodec.ByteReader r) {
        List<BeaconRecord> records = new ArrayList<>();
        byte count = r.readByte();
        for (int i = 0; i < count; i++) {
            BeaconRecord entry = new BeaconRecord();
            short coefCount = r.readUnsignedByte();
            entry.coefficients = new float[coefCount];
            for (int j = 0; j < coefCount; j++) {
                entry.coefficients[j] = ((float) r.readUnsignedShort()) / 1000.0f;
            }
            entry.name = r.readString(20);
            entry.id = r.readUnsignedShort();
            // Distance is hundredths in this format, so 1234 becomes 12.34.
            entry.distance = ((float) r.readUnsignedShort()) / 100.0f;
            entry.accuracy = ((float) r.readShort()) / 100.0f;
            entry.confidence = ((float) r.readUnsignedShort()) / 10.0f;
            entry.minor = r.readByte();
            entry.flags = r.readUnsignedByte();
            entry.version = r.readUnsignedByte();
            records.add(entry);
        }
        return new BeaconList(records);
    }

    /**
     * Four shorts, stored in the field order first, third, second, fourth.
     */
    private ShortQuad readBoundsBox(ByteCodec.ByteReader r) {
        ShortQuad out = new ShortQuad();
        out.first = r.readShort();
        out.third = r.readShort();
        out.second = r.readShort();
        out.fourth = r.readShort();
        return out;
    }

    /**
     * The same as readVkzListA except that the name is 32 bytes and five unsigned shorts follow,
     * adding 10 bytes per record.
     */
    private BeaconList readVkzListB(ByteCodec.ByteReader r) {
        List<BeaconRecord> records = new ArrayList<>();
        byte count = r.readByte();
        for (int i = 0; i < count; i++) {
            BeaconRecord entry = new BeaconRecord();
            short coefCount = r.readUnsignedByte();
            entry.coefficients = new float[coefCount];
            for (int j = 0; j < coefCount; j++) {
                entry.coefficients[j] = ((float) r.readUnsignedShort()) / 1000.0f;
            }
            entry.name = r.readString(32);
            entry.id = r.readUnsignedShort();
            entry.distance = ((float) r.readUnsignedShort()) / 100.0f;
            entry.accuracy = ((float) r.readShort()) / 100.0f;
            entry.confidence = ((float) r.readUnsignedShort()) / 10.0f;
            entry.minor = r.readByte();
            entry.flags = r.readUnsignedByte();
            entry.version = r.readUnsignedByte();
            entry.major = r.readUnsignedShort();
            entry.rssi = r.readUnsignedShort();
            entry.txPower = r.readUnsignedShort();
            entry.interval = r.readUnsignedShort();
            entry.uuid = r.readUnsignedShort();
            records.add(entry);
        }
        return new BeaconList(records);
    }

    /**
     * Seventeen bytes. heading and pitch are unsigned tenths, and speed and altitude are unsigned
     * hundredths.
     */
    private FrameBatch readRangeInfo(ByteCodec.ByteReader r) {
        FrameBatch out = new FrameBatch();
        out.timestamp = r.readUnsignedInt();
        out.status = r.readUnsignedShort();
        out.heading = ((float) r.readUnsignedShort()) / 10.0f;
        out.pitch = ((float) r.readUnsignedShort()) / 10.0f;
        out.flags = r.readUnsignedShort();
        out.speed = ((float) r.readUnsignedShort()) / 100.0f;
        out.altitude = ((float) r.readUnsignedShort()) / 100.0f;
        out.satellites = r.readByte();
        return out;
    }

    /**
     * Command 58, framed directly by buildPacket rather than through allocBuffer and finish. Each
     * call consumes one sequence number.
     */
    byte[] buildDataPacket(byte[] data, int offset, int length) {
        return buildPacket(58, data, offset, length);
    }

    // Number of the device within its type, from the raw device code.
    private static int mapSubtype(short code) {
        // Grouped codes subtract one less than the first code of their group, so 5 gives 2 and 20
        // gives 5. A code alone in its type gives 1.
        switch (code) {
            case 4:
            case 5:
            case 6:
                return code - 3;
            case 8:
            case 9:
                return code - 7;
            case 12:
            case 13:
                return code - 11;
            case 14:
            case 15:
                return code - 13;
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                return code - 15;
            default:
                return 1;
        }
    }

    // Device type from the raw device code; 0 means unknown.
    private static short mapType(short code) {
        // Codes 24 and 25, and anything outside 1 to 32, give 0, which readFrame and
        // readDeviceInfo turn into a null record.
        switch (code) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
            case 5:
            case 6:
                return 4;
            case 7:
                return 5;
            case 8:
            case 9:
                return 6;
            case 10:
                return 7;
            case 11:
                return 8;
            case 12:
            case 13:
                return 9;
            case 14:
            case 15:
                return 10;
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                return 11;
            case 26:
                return 12;
            case 27:
                return 13;
            case 28:
                return 14;
            case 29:
                return 15;
            case 30:
                return 16;
            case 31:
                return 17;
            case 32:
                return 18;
            default:
                return 0;
        }
    }

    /**
     * Reverses mapType and mapSubtype. For example, (4, 2) gives 5, which maps back to type 4,
     * number 2, and (11, 8) gives 23. A sub-number outside its group's range, or an unlisted type,
     * gives 0. Types with a single code ignore subCmd.
     */
    static int mapCommandId(short cmd, short subCmd) {
        switch (cmd) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                if (subCmd >= 1 && subCmd <= 3) {
                    return subCmd + 3;
                }
                break;
            case 5:
                return 7;
            case 6:
                if (subCmd >= 1 && subCmd <= 2) {
                    return subCmd + 7;
                }
                break;
            case 7:
                return 10;
            case 8:
                return 11;
            case 9:
                if (subCmd >= 1 && subCmd <= 2) {
                    return subCmd + 11;
                }
                break;
            case 10:
                if (subCmd >= 1 && subCmd <= 2) {
                    return subCmd + 13;
                }
                break;
            case 11:
                if (subCmd >= 1 && subCmd <= 8) {
                    return subCmd + 15;
                }
                break;
            case 12:
                return 26;
            case 13:
                return 27;
            case 14:
                return 28;
            case 15:
                return 29;
            case 16:
                return 30;
            case 17:
                return 31;
            case 18:
                return 32;
        }
        return 0;
    }

    /**
     * Input to encodeMarkPoint. The coordinates are scaled by 1e7 and rounded, while height, speed
     * and elevation are scaled by 100 and truncated.
     */
    static class MarkPoint {
        float elevation;
        byte index;
        short code;
        byte extra;
        short id;
        short groupId;
        double latitude;
        byte level;
        double longitude;
        float height;
        short flag;
        float speed;
    }

    /**
     * The tag becomes the message id in encodeTagged. The body is value as a short followed by arg
     * as an int.
     */
    static class Tagged {
        byte tag;
        int arg;
        short value;

        Tagged(byte t, short v, int a) {
            this.tag = t;
            this.value = v;
            this.arg = a;
        }
    }

    /**
     * Fixes the tag at 31, the same id parseBody hands to readVertexList.
     */
    static class TaggedA extends Tagged {
        TaggedA(short v, int a) {
            super((byte) 31, v, a);
        }
    }

    /**
     * Fixes the tag at 30, the same id parseBody hands to readParamList.
     */
    static class TaggedB extends Tagged {
        TaggedB(short v, int a) {
            super((byte) 30, v, a);
        }
    }
}
