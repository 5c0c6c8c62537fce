/*
 * Reassembles an incoming byte stream into frames and turns each frame into callbacks on an
 * IOSDInfoListener. Callers hand chunks to enqueue from any thread. A worker, started when the
 * instance is built, takes the chunks from an unbounded queue in arrival order and passes each to
 * feedBytes, which puts any held-over bytes in front of it. parseBuffer then splits the data into
 * frames, validates them and resynchronises on the sync byte, and parseFullPackage picks a payload
 * decoder by command id. pendingBytes is touched only by the worker and by release, and release
 * stops the worker for good.
 */
package com.selrevio.imagetransmission.contract.parser;

import android.text.TextUtils;

import com.selrevio.imagetransmission.contract.protocol.osd.GlobalPosition;
import com.selrevio.imagetransmission.contract.protocol.osd.IOSDInfoListener;
import com.selrevio.imagetransmission.contract.protocol.osd.RcChannel;
import com.selrevio.imagetransmission.log.Logcat;

import is.PacketChecks;
import util.ByteUtils;
import app.data.ByteCodec;
import util.ThreadHub;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stream OSD parser with simple reassembly and packet validation.
 *
 * Feed raw bytes via {@link #enqueue(byte[])}; it will keep leftover bytes between calls
 * and dispatch decoded callbacks to {@link IOSDInfoListener}.
 */
public class OsdStreamParser {

    private static final String TAG = "OSDParser";

    /**
     * Unbounded, so put in enqueue does not block. release sets it to null, so later enqueue calls
     * are dropped.
     */
    private BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    /**
     * Submitted while the instance is being built, so the loop runs from construction on.
     * cancel(true) in release interrupts it.
     */
    private Future<?> worker = ThreadHub.getInstance().getExecutor().submit(new ReceiveLoop());

    /**
     * Tail of the stream that cannot yet form a whole frame: either fewer than getMinLength bytes,
     * or a frame shorter than its header announces. feedBytes joins it in front of the next chunk.
     */
    private byte[] pendingBytes = null;
    /**
     * May be null; every decoder checks it before calling, and all decoders run on the worker
     * thread.
     */
    private IOSDInfoListener listener;

    /**
     * Worker body: blocks on take and processes chunks one at a time in arrival order, so all
     * parsing and all pendingBytes use stay on this single thread. The interrupt from release
     * makes take throw, which ends the loop.
     */
    private class ReceiveLoop implements Runnable {
        @Override
        public void run() {
            try {
                while (true) {
                    byte[] bytes = queue.take();
                    feedBytes(bytes);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void feedBytes(byte[] buff) {
        if (buff == null) {
            Logcat.d(TAG, "buff = null !!! ");
            return;
        }

        // 先把之前的剩余包添加到前面，在经过完整包检查
        byte[] fullData = buff;
        // Example: a 16-byte frame arrives split into 9 and 7 bytes. parseBuffer caches the first
        // 9 because the header asks for 16, and here they are joined with the next 7 to form the
        // whole frame.
        if (pendingBytes != null) {
            fullData = ByteUtils.concat(pendingBytes, buff);
            // Cleared before parsing; parseBuffer sets it again if the joined data is still
            // incomplete.
            pendingBytes = null;
        }
        parseBuffer(fullData);
    }

    /**
     * Consumes buff from its start. When buff holds several frames, it handles the first and
     * recurses on the bytes after each valid frame. A bad frame is skipped through resync, and an
     * incomplete tail ends up in pendingBytes.
     */
    private void parseBuffer(byte[] buff) {
        // With fewer than getMinLength bytes (7 in the base class) the header and command id
        // cannot be read, so the bytes wait for more data whatever they contain.
        if (buff.length < getMinLength()) {
            // 长度过短，先缓存
            pendingBytes = buff;
            return;
        }

        // 验证帧头是否正确
        byte[] head = readHeader(buff);
        int type = readFrameType(head);
        // The first byte must equal the sync byte; otherwise control goes to trimToSync in the
        // else branch.
        if (type == getSyncByte()) {
            // Example: header CC 0A 00 gives payloadLength 10 and, in the base class, packLen 3 +
            // 10 + 3 = 16.
            int payloadLength = getPayloadLength(head);
            int packLen = getFrameLength(payloadLength);

            // Exactly one frame. After it is handled, control falls through to the reset at the
            // end of the method.
            if (buff.length == packLen) {
                // 数据刚好是一个包，那么校验
                if (isCrcValid(buff)) {
                    parseFullPackage(buff);
                } else {
                    // A frame that fails the check is dropped by skipping its sync byte and
                    // rescanning. If no later sync byte exists, the whole buffer is discarded by
                    // the reset at the end.
                    byte[] rest = resync(buff);
                    if (rest != null) {
                        parseBuffer(rest);
                        return;
                    }
                }
            } else if (buff.length < packLen) {
                // 不是一个完整包，保存起来，下一个包在做解析
                Logcat.e(TAG, "data not enough, cache them....");
                pendingBytes = buff;
                return;
            } else if (packLen < 0) {
                // 不是一个正常包，那么跳过帧头， 找到下一个帧头
                Logcat.e(TAG, "invalid data len " + ByteCodec.toHex(head));

                // Reached only when getFrameLength gives a negative value, since neither length
                // check above can hold then. The bytes are rescanned from the next sync byte; if
                // there is none, the method returns without touching pendingBytes.
                byte[] rest = resync(buff);
                if (rest != null) {
                    parseBuffer(rest);
                }
                return;
            } else {
                // 一个完整包，那么先处理这个包，然后递归到后面的包
                byte[] one = ByteUtils.subBytes(buff, 0, packLen);
                if (isCrcValid(one)) {
                    // The first frame is dispatched before the rest is parsed, so callbacks follow
                    // stream order.
                    parseFullPackage(one);
                    byte[] rest = ByteUtils.subBytes(buff, packLen, buff.length - packLen);
                    parseBuffer(rest);
                } else {
                    // The rescan covers the whole buffer, not just the first frame, so later
                    // frames are still found.
                    byte[] rest = resync(buff);
                    if (rest != null) {
                        parseBuffer(rest);
                    }
                }
                return;
            }
        } else {
            // 校验失败，整个包不正确，重新分析整个包，定位到固定帧头之后的包
            byte[] full = trimToSync(buff);
            if (full != null) {
                parseBuffer(full);
                return;
            }
        }
        // 正确处理完包之后，清空缓存
        pendingBytes = null;
    }

    /**
     * Overridable. Reads the first header byte unsigned, so 0xCC compares as 204 against
     * getSyncByte.
     */
    protected int readFrameType(byte[] head) {
        return head[0] & 0xff;
    }

    /**
     * Returns the part of data starting at its first 0xCC byte, or null when data has none.
     */
    protected byte[] trimToSync(byte[] data) {
        int idx = indexOfSyncByte(data);
        if (idx != -1) {
            return ByteUtils.subBytes(data, idx, data.length - idx);
        }
        return null;
    }

    /**
     * Drops the first byte, which in every caller here is the rejected frame's sync byte, so the
     * scan cannot match it again. Returns the rest from the next 0xCC byte, or null for null,
     * empty or sync-free input. Example: CC 01 CC 05 gives CC 05.
     */
    protected byte[] resync(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        // 只保留帧头之后的数据
        byte[] buff = ByteUtils.subBytes(data, 1, data.length - 1);
        // 查找下一个可能的包帧头
        int idx = indexOfSyncByte(buff);
        Logcat.e(TAG, "invalid protocol from full data, throw head and find index: " + idx);

        if (idx != -1) {
            return ByteUtils.subBytes(buff, idx, buff.length - idx);
        }
        return null;
    }

    /**
     * 以下方法可由子类覆盖，方便实现新的协议
     */
    protected int getSyncByte() {
        // Compared in parseBuffer against the first header byte; the scan in indexOfSyncByte uses
        // the literal 0xCC instead.
        return 0xCC;
    }

    protected int getMinLength() {
        // Seven bytes, which covers at least the three header bytes and the command id at offset 4
        // that parseFullPackage reads.
        return 3 + 4;
    }

    protected int getFrameLength(int payloadLen) {
        // Three header bytes, the announced payload length, and three more bytes. parseFullPackage
        // takes the payload from offset 5, so two of the extra bytes (offsets 3 and 4) come before
        // the payload and one comes after it.
        return 3 + payloadLen + 3;
    }

    protected int getPayloadLength(byte[] head) {
        // Little-endian unsigned 16-bit length from header bytes 1 and 2. Masking after the shift
        // removes the sign extension of a negative byte, so the result lies in 0 to 65535.
        int len = head[1] & 0xff;
        int len1 = head[2] << 8 & 0xff00;
        len = len | len1;
        return len;
    }

    protected byte[] readHeader(byte[] buff) {
        return ByteUtils.subBytes(buff, 0, 3);
    }

    /**
     * A frame counts as valid only when PacketChecks classifies the whole frame, header included,
     * as type 1.
     */
    protected boolean isCrcValid(byte[] fullBuff) {
        return PacketChecks.getPacketType(fullBuff) == 1;
    }


    /**
     * Linear scan for the first 0xCC byte. Returns -1 for null input or when the byte is absent.
     */
    private int indexOfSyncByte(byte[] data) {
        if (data != null) {
            int len = data.length;
            for (int i = 0; i < len; i++) {
                int b = data[i] & 0xff;
                if (b == 0xCC) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * A first byte equal to 1 sets the heartbeat flag. The remaining bytes are decoded with the
     * platform default charset and trimmed to form the version string.
     */
    private void parseHeartbeat(byte[] payload) {
        if (ByteUtils.isEmpty(payload)) {
            return;
        }

        boolean heartbeat = payload[0] == 1;

        String version = new String(ByteUtils.subBytes(payload, 1, payload.length - 1));
        if (!TextUtils.isEmpty(version)) {
            version = version.trim();
        }

        if (listener != null) {
            listener.onHeartbeat(heartbeat, version);
        }
    }

    /**
     * Sixteen little-endian unsigned 16-bit channels at even offsets 0 to 30, then an unsigned
     * RSSI byte at offset 32. A field is set only when all its bytes are present, so a short
     * payload leaves the later fields unset. Example: bytes DC 05 at offsets 0 and 1 give 0x05DC =
     * 1500 for roll.
     */
    private void parseRcChannels(byte[] payload) {
        if (ByteUtils.isEmpty(payload)) {
            return;
        }

        RcChannel channel = new RcChannel();
        int len = payload.length;
        if (len > 1) {
            int ch1 = (payload[0] & 0xff) | (payload[1] << 8 & 0xff00);
            channel.setControlRoll(ch1);
        }

        if (len > 3) {
            int ch2 = (payload[2] & 0xff) | (payload[3] << 8 & 0xff00);
            channel.setControlPitch(ch2);
        }

        if (len > 5) {
            int ch3 = (payload[4] & 0xff) | (payload[5] << 8 & 0xff00);
            channel.setControlThrottle(ch3);
        }

        if (len > 7) {
            int ch4 = (payload[6] & 0xff) | (payload[7] << 8 & 0xff00);
            channel.setControlYaw(ch4);
        }

        if (len > 9) {
            int rc5 = (payload[8] & 0xff) | (payload[9] << 8 & 0xff00);
            channel.setRcChannel5(rc5);
        }

        if (len > 11) {
            int rc6 = (payload[10] & 0xff) | (payload[11] << 8 & 0xff00);
            channel.setRcChannel6(rc6);
        }

        if (len > 13) {
            int rc7 = (payload[12] & 0xff) | (payload[13] << 8 & 0xff00);
            channel.setRcChannel7(rc7);
        }

        if (len > 15) {
            int rc8 = (payload[14] & 0xff) | (payload[15] << 8 & 0xff00);
            channel.setRcChannel8(rc8);
        }

        if (len > 17) {
            int rc9 = (payload[16] & 0xff) | (payload[17] << 8 & 0xff00);
            channel.setRcChannel9(rc9);
        }

        if (len > 19) {
            int rc10 = (payload[18] & 0xff) | (payload[19] << 8 & 0xff00);
            channel.setRcChannel10(rc10);
        }

        if (len > 21) {
            int rc11 = (payload[20] & 0xff) | (payload[21] << 8 & 0xff00);
            channel.setRcChannel11(rc11);
        }

        if (len > 23) {
            int rc12 = (payload[22] & 0xff) | (payload[23] << 8 & 0xff00);
            channel.setRcChannel12(rc12);
        }

        if (len > 25) {
            int rc13 = (payload[24] & 0xff) | (payload[25] << 8 & 0xff00);
            channel.setRcChannel13(rc13);
        }

        if (len > 27) {
            int rc14 = (payload[26] & 0xff) | (payload[27] << 8 & 0xff00);
            channel.setRcChannel14(rc14);
        }

        if (len > 29) {
            int rc15 = (payload[28] & 0xff) | (payload[29] << 8 & 0xff00);
            channel.setRcChannel15(rc15);
        }

        if (len > 31) {
            int rc16 = (payload[30] & 0xff) | (payload[31] << 8 & 0xff00);
            channel.setRcChannel16(rc16);
        }

        if (len > 32) {
            int rssi = payload[32] & 0xff;
            channel.setRcRssi(rssi);
        }

        if (listener != null) {
            listener.onRcChannels(channel);
        }
    }

    /**
     * Fixed little-endian fields in order: latitude and longitude as signed 32-bit values divided
     * by 1e7; boot time as unsigned 32-bit; relative and MSL altitude as signed 32-bit values
     * divided by 10; heading as unsigned 16-bit; home course as signed 16-bit; home heading as
     * unsigned 16-bit; home and flight distance as unsigned 32-bit values held in longs. Each
     * field is set only when its last byte lies within the payload.
     */
    private void parseGlobalPosition(byte[] payload) {
        if (ByteUtils.isEmpty(payload)) {
            return;
        }

        int len = payload.length;
        GlobalPosition position = new GlobalPosition();
        if (len > 3) {
            int b0 = payload[0] & 0xff;
            int b1 = (payload[1] & 0xff) << 8 & (0xff00);
            int b2 = (payload[2] & 0xff) << 16 & (0xff0000);
            // The top byte is shifted without masking, so its sign becomes the sign of the 32-bit
            // value. Example: raw 1234567890 gives about 123.456789 after the division, within
            // float precision.
            int b3 = (payload[3] << 24);
            float lat = (b0 | b1 | b2 | b3) / 1e7f;

            position.setLat(lat);
        }

        if (len > 7) {
            int b0 = payload[4] & 0xff;
            int b1 = (payload[5] & 0xff) << 8 & 0xff00;
            int b2 = (payload[6] & 0xff) << 16 & (0xff0000);
            int b3 = (payload[7] << 24);
            float lon = (b0 | b1 | b2 | b3) / 1e7f;

            position.setLon(lon);
        }

        if (len > 11) {
            long b0 = payload[8] & 0xff;
            long b1 = (payload[9] & 0xff) << 8 & 0xff00;
            long b2 = (payload[10] & 0xff) << 16 & 0xff0000;
            // Masking with 0xffL keeps the top byte unsigned in a long, so values at or above 2^31
            // stay positive.
            long b3 = (payload[11] & 0xffL) << 24 & 0xff000000L;
            long bootTime = b0 | b1 | b2 | b3;
            position.setBootTime(bootTime);
        }

        if (len > 15) {
            int b0 = payload[12] & 0xff;
            int b1 = (payload[13] & 0xff) << 8 & 0xff00;
            int b2 = (payload[14] & 0xff) << 16 & 0xff0000;
            int b3 = (payload[15] << 24);
            float altRel = (b0 | b1 | b2 | b3) / 10.0f;

            position.setAltRel(altRel);
        }

        if (len > 19) {
            int b0 = payload[16] & 0xff;
            int b1 = (payload[17] & 0xff) << 8 & 0xff00;
            int b2 = (payload[18] & 0xff) << 16 & 0xff0000;
            int b3 = (payload[19] << 24);
            float altMsl = (b0 | b1 | b2 | b3) / 10.0f;
            position.setAltMsl(altMsl);
        }

        if (len > 21) {
            int b0 = payload[20] & 0xff;
            int b1 = (payload[21] & 0xff) << 8 & 0xff00;
            int hdg = b0 | b1;
            position.setHdg(hdg);
        }

        if (len > 23) {
            int b0 = payload[22] & 0xff;
            int b1 = payload[23] << 8;
            // The short cast makes this field signed, unlike the hdg and home heading fields on
            // either side of it.
            short homeCourse = (short) (b0 | b1);
            position.setHomeCourse(homeCourse);
        }

        if (len > 25) {
            int b0 = payload[24] & 0xff;
            int b1 = (payload[25] & 0xff) << 8 & 0xff00;
            int heading = b0 | b1;
            position.setHomeHeading(heading);
        }

        if (len > 29) {
            long b0 = payload[26] & 0xff;
            long b1 = (payload[27] & 0xff) << 8 & 0xff00;
            long b2 = (payload[28] & 0xff) << 16 & 0xff0000;
            long b3 = (payload[29] & 0xffL) << 24 & 0xff000000L;
            long distance = b0 | b1 | b2 | b3;
            position.setHomeDistance(distance);
        }

        if (len > 33) {
            long b0 = payload[30] & 0xff;
            long b1 = (payload[31] & 0xff) << 8 & 0xff00;
            long b2 = (payload[32] & 0xff) << 16 & 0xff0000;
            long b3 = (payload[33] & 0xffL) << 24 & 0xff000000L;
            long flightDistance = b0 | b1 | b2 | b3;
            position.setFlightDistance(flightDistance);
        }

        if (listener != null) {
            listener.onGlobalPosition(position);
        }
    }

    /**
     * Two signed little-endian 16-bit values in tenths, yaw then roll; the unmasked high byte
     * carries the sign. Example: bytes 9C FF give -100, reported as -10.0. A missing field is
     * reported as 0.
     */
    private void parseAttitude(byte[] payload) {
        if (ByteUtils.isEmpty(payload)) {
            return;
        }

        int len = payload.length;

        float yawRelative = 0;
        if (len > 1) {
            int yawRel = payload[1] << 8 | (payload[0] & 0xff);
            yawRelative = yawRel / 10.0f;
        }

        float roll = 0;
        if (len > 3) {
            int rawRoll = payload[3] << 8 | (payload[2] & 0xff);
            roll = rawRoll / 10.0f;
        }

        if (listener != null) {
            listener.onAttitude(yawRelative, roll);
        }
    }

    /**
     * Signed 16-bit value in tenths from the first two bytes. Nothing is reported for a one-byte
     * payload.
     */
    private void parsePressureTemperature(byte[] payload) {
        if (ByteUtils.isEmpty(payload)) {
            return;
        }

        int len = payload.length;

        if (len > 1) {
            int pres = payload[1] << 8 | (payload[0] & 0xff);
            float pressAbs = pres / 10.0f;
            if (listener != null) {
                listener.onPressureTemperature(pressAbs);
            }
        }
    }

    /**
     * Same layout and scaling as parsePressureTemperature, reported as the IMU temperature.
     */
    private void parseImuTemperature(byte[] payload) {
        if (ByteUtils.isEmpty(payload)) {
            return;
        }

        int len = payload.length;

        if (len > 1) {
            int rawTemp = payload[1] << 8 | (payload[0] & 0xff);
            float temp = rawTemp / 10.0f;
            if (listener != null) {
                listener.onIMUTemperature(temp);
            }
        }
    }

    /**
     * Passes only the first byte, as a signed Java byte; any further bytes are ignored.
     */
    private void parseChannelRaw(byte[] payload) {
        if (ByteUtils.isEmpty(payload)) {
            return;
        }

        byte channel = payload[0];
        if (listener != null) {
            listener.onChannelRaw(channel);
        }
    }

    /**
     * An unsigned heading byte, then speed, climb and thrust as signed 16-bit values in tenths.
     * pos advances only past a field that was read. The fields are consecutive, so once one is
     * missing every later one is missing too and is reported as 0.
     */
    private void parseHud(byte[] payload) {
        if (ByteUtils.isEmpty(payload)) {
            return;
        }

        int pos = 0;
        int len = payload.length;

        int heading = payload[pos] & 0xff;
        pos += 1;

        float speed = 0;
        if (len > pos + 1) {
            short rawSpeed = (short) (payload[pos + 1] << 8 | (payload[pos] & 0xff));
            speed = rawSpeed / 10.0f;
            pos += 2;
        }

        float climb = 0;
        if (len > pos + 1) {
            short rawClimb = (short) (payload[pos + 1] << 8 | (payload[pos] & 0xff));
            climb = rawClimb / 10.0f;
            pos += 2;
        }

        float thrust = 0;
        if (len > pos + 1) {
            short rawThrust = (short) (payload[pos + 1] << 8 | (payload[pos] & 0xff));
            thrust = rawThrust / 10.0f;
        }

        if (listener != null) {
            listener.onHud(heading, speed, climb, thrust);
        }
    }

    /**
     * The first byte is the flight mode; the rest is decoded as UTF-8 and trimmed.
     */
    private void parseStatus(byte[] payload) {
        if (ByteUtils.isEmpty(payload)) {
            return;
        }

        int len = payload.length;

        byte flightMode = payload[0];
        String message = new String(ByteUtils.subBytes(payload, 1, len - 1), StandardCharsets.UTF_8);
        if (!TextUtils.isEmpty(message)) {
            message = message.trim();
        }
        if (listener != null) {
            listener.onStatus(flightMode, message);
        }
    }

    /**
     * An unsigned 32-bit little-endian timestamp, divided by 1000 with truncation, then an
     * unsigned frame-rate byte at offset 4. pos moves past the timestamp even when it is absent,
     * so the frame-rate offset stays fixed. Example: raw 123456 gives 123.
     */
    private void parseVideoInfo(byte[] payload) {
        if (ByteUtils.isEmpty(payload)) {
            return;
        }
        int pos = 0;
        int len = payload.length;

        long ts = 0;
        if (len > pos + 3) {
            int b0 = payload[pos] & 0xff;
            int b1 = (payload[pos + 1] & 0xff) << 8 & (0xff00);
            int b2 = (payload[pos + 2] & 0xff) << 16 & (0xff0000);
            // Only the top byte is widened to long; OR-ing the masked int bytes into it gives the
            // unsigned 32-bit value.
            long b3 = (long) (payload[pos + 3] & 0xff) << 24 & (0xff000000L);
            ts = b0 | b1 | b2 | b3;
            ts = ts / 1000;
        }
        pos += 4;

        int framerate = 0;
        if (len > pos) {
            framerate = payload[pos] & 0xff;
        }

        if (listener != null) {
            listener.onVideoInfo(ts, framerate);
        }
    }

    /**
     * Unsigned 32-bit lifetime at offset 0 and unsigned temperature byte at offset 4, each 0 when
     * absent. The offsets are fixed because pos always advances.
     */
    private void parseBatteryStatus(byte[] payload) {
        if (ByteUtils.isEmpty(payload)) {
            return;
        }

        int pos = 0;
        int len = payload.length;

        long lifetime = 0;
        if (len > pos + 3) {
            int b0 = payload[pos] & 0xff;
            int b1 = (payload[pos + 1] & 0xff) << 8 & (0xff00);
            int b2 = (payload[pos + 2] & 0xff) << 16 & (0xff0000);
            long b3 = (long) (payload[pos + 3] & 0xff) << 24 & (0xff000000L);
            lifetime = b0 | b1 | b2 | b3;
        }
        pos += 4;

        int temper = 0;
        if (len > pos) {
            temper = payload[pos] & 0xff;
        }

        if (listener != null) {
            listener.onBatteryStatus(lifetime, temper);
        }
    }

    /**
     * Fixed offsets: current and voltage as unsigned 16-bit values in tenths at 0 and 2, the level
     * byte at 4, and remaining seconds as unsigned 16-bit at 5. Example: voltage bytes 7E 00 give
     * 126, reported as 12.6.
     */
    private void parseBatteryInfo(byte[] payload) {
        if (ByteUtils.isEmpty(payload)) {
            return;
        }

        int pos = 0;
        int len = payload.length;

        float current = 0;
        if (len > pos + 1) {
            int cur = (payload[pos + 1] & 0xff) << 8 | (payload[pos] & 0xff);
            current = cur / 10.0f;
        }
        pos += 2;

        float voltage = 0;
        if (len > pos + 1) {
            int vol = (payload[pos + 1] & 0xff) << 8 | (payload[pos] & 0xff);
            voltage = vol / 10.0f;
        }
        pos += 2;

        // Reported as 100 when the payload ends before this byte.
        int level = 100;
        if (len > pos) {
            level = payload[pos] & 0xff;
        }
        pos += 1;

        int recommandedSec = 0;
        if (len > pos + 1) {
            recommandedSec = (payload[pos + 1] & 0xff) << 8 | (payload[pos] & 0xff);
        }

        if (listener != null) {
            listener.onBatteryInfo(current, voltage, level, recommandedSec);
        }
    }

    /**
     * Unsigned 16-bit range-finder distance in tenths, then unsigned 16-bit air speed. pos
     * advances only when the distance was read, and air speed needs both of its bytes after that
     * point, so any payload shorter than 4 bytes reports an air speed of 0.
     */
    private void parseMisc(byte[] payload) {
        if (ByteUtils.isEmpty(payload)) {
            return;
        }

        int pos = 0;
        int len = payload.length;

        float rngfndDistance = 0;
        if (len > pos + 1) {
            int rawDistance = (payload[pos + 1] & 0xff) << 8 | (payload[pos] & 0xff);
            rngfndDistance = rawDistance / 10.0f;
            pos += 2;
        }

        int airSpeed = 0;
        if (len > pos + 1) {
            airSpeed = (payload[pos + 1] & 0xff) << 8 | (payload[pos] & 0xff);
        }

        if (listener != null) {
            listener.onMisc(rngfndDistance, airSpeed);
        }
    }

    /**
     * Fix type byte at offset 0, unsigned 16-bit HDOP in tenths at offset 1, and satellite count
     * byte at offset 3. Absent fields report 0.
     */
    private void parseGpsRaw(byte[] payload) {
        if (ByteUtils.isEmpty(payload)) {
            return;
        }

        int pos = 0;
        int len = payload.length;

        int fixtype = payload[pos] & 0xff;
        pos += 1;

        float hdop = 0;
        if (len > pos + 1) {
            int rawHdop = (payload[pos] & 0xff) | (payload[pos + 1] & 0xff) << 8;
            hdop = rawHdop / 10.0f;
        }
        pos += 2;

        // 按 uint8 处理
        int satellite = 0;
        if (len > pos) {
            satellite = payload[pos] & 0xff;
        }

        if (listener != null) {
            listener.onGPSRaw(fixtype, hdop, satellite);
        }
    }

    /**
     * Direction and speed are unsigned 16-bit little-endian values, with speed in tenths. Shift
     * binds before & and & before |, so only the shifted high byte is masked to 16 bits.
     */
    private void parseWindInfo(byte[] payload) {
        if (ByteUtils.isEmpty(payload)) {
            return;
        }

        int pos = 0;
        int len = payload.length;

        int windDirection = 0;
        if (len > pos + 1) {
            windDirection = (payload[pos] & 0xff) | payload[pos + 1] << 8 & 0xffff;
            pos += 2;
        }

        float windSpeed = 0;
        if (len > pos + 1) {
            int rawSpeed = (payload[pos] & 0xff) | payload[pos + 1] << 8 & 0xffff;
            windSpeed = rawSpeed / 10.f;
        }

        if (listener != null) {
            listener.onWindInfo(windDirection, windSpeed);
        }
    }

    /**
     * Longitude then latitude, each signed 32-bit little-endian divided by 1e7, then unsigned
     * 16-bit height at offset 8. Longitude comes first here, unlike parseGlobalPosition, where
     * latitude does.
     */
    private void parseHomePosition(byte[] payload) {
        if (ByteUtils.isEmpty(payload)) {
            return;
        }

        int pos = 0;
        int len = payload.length;

        float homelng = 0;
        if (len > pos + 3) {
            int b0 = payload[pos] & 0xff;
            int b1 = (payload[pos + 1] & 0xff) << 8 & (0xff00);
            int b2 = (payload[pos + 2] & 0xff) << 16 & (0xff0000);
            // Shifting the masked top byte by 24 still sets the int sign bit, so the value is
            // signed 32-bit, as in parseGlobalPosition.
            int b3 = (payload[pos + 3] & 0xff) << 24;
            int rawLng = b0 | b1 | b2 | b3;
            homelng = rawLng / 1e7f;
        }
        pos += 4;

        float homelat = 0;
        if (len > pos + 3) {
            int b0 = payload[pos] & 0xff;
            int b1 = (payload[pos + 1] & 0xff) << 8 & (0xff00);
            int b2 = (payload[pos + 2] & 0xff) << 16 & (0xff0000);
            int b3 = (payload[pos + 3] & 0xff) << 24;
            int rawLat = b0 | b1 | b2 | b3;
            homelat = rawLat / 1e7f;
        }
        pos += 4;

        int homeHeight = 0;
        if (len > pos + 1) {
            homeHeight = (payload[pos] & 0xff) | (payload[pos + 1] << 8 & 0xff00);
        }

        if (listener != null) {
            listener.onHomePosition(homelng, homelat, homeHeight);
        }
    }

    /**
     * 解析一个完整有效的数据包
     */
    private void parseFullPackage(byte[] pack) {
        // The command id sits at offset 4. The length is re-read from header bytes 1 and 2 exactly
        // as getPayloadLength reads it.
        int cmdid = (pack[4] & 0xff);
        Logcat.d(TAG, "parseOneFullPackage, cmd id: " + cmdid + ", protocol: " + ByteCodec.toHex(pack));

        int len = (pack[1] & 0xff) | (pack[2] << 8 & 0xff00);
        // The payload starts at offset 5 and is len bytes long. The base-class frame length of len
        // + 6 guarantees those bytes exist.
        byte[] payload = ByteUtils.subBytes(pack, 5, len);
        switch (cmdid) {
            case 0x01:
                parseHeartbeat(payload);
                break;
            case 0x02:
                parseBatteryInfo(payload);
                break;
            case 0x03:
                parseGpsRaw(payload);
                break;
            case 0x04:
                parseImuTemperature(payload);
                break;
            case 0x05:
                parsePressureTemperature(payload);
                break;
            case 0x06:
                parseAttitude(payload);
                break;
            case 0x07:
                parseGlobalPosition(payload);
                break;
            case 0x08:
                parseChannelRaw(payload);
                break;
            case 0x09:
                parseRcChannels(payload);
                break;
            case 0x0A:
                parseHud(payload);
                break;
            case 0x0B:
                parseWindInfo(payload);
                break;
            case 0x0C:
                parseBatteryStatus(payload);
                break;
            case 0x0D:
                parseHomePosition(payload);
                break;
            case 0x0E:
                parseVideoInfo(payload);
                break;
            case 0x0F:
                parseStatus(payload);
                break;
            case 0x10:
                parseMisc(payload);
                break;
            // Unknown command ids are dropped after the log line above.
            default:
                break;
        }
    }

    /**
     * Read on the worker thread by every decoder; null suppresses all callbacks.
     */
    public void setListener(IOSDInfoListener listener) {
        this.listener = listener;
    }

    /**
     * cancel(true) interrupts the worker, so its take throws and the loop exits. Nulling the queue
     * makes later enqueue calls no-ops. Nothing restarts the worker, so the instance cannot be
     * reused.
     */
    public void release() {
        if (worker != null) {
            worker.cancel(true);
        }
        if (queue != null) {
            queue.clear();
        }
        queue = null;
        pendingBytes = null;
        listener = null;
    }

    /**
     * Queues the array itself, not a copy, for later parsing on the worker, so the caller should
     * not change it afterwards. Null data and calls made after release are ignored.
     */
    public void enqueue(byte[] data) {
        if (data != null && queue != null) {
            try {
                queue.put(data);
            } catch (InterruptedException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    }
}
