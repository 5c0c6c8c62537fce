/*
 * Decodes binary packets from the TCP link into video data and camera status callbacks. parse
 * checks for a header of at least 16 bytes, reads the command id from byte 11 and a little-endian
 * payload length from bytes 5 to 8, then dispatches on the id. Command 144 carries video segments;
 * these are reassembled and handed to the StreamFrameDecoder, while the other ids are decoded into
 * values passed to statusListener. Command 131 stores stream parameters in cameraInfo and starts
 * decoding once for the configured stream type, and the thermal and focus commands later use those
 * parameters to scale sensor coordinates to the screen size in displayMetrics. Sequence gaps and
 * broken frames feed a shared loss counter that is also pushed to the decoder, and release clears
 * the decoding and counting state so decoding can start again.
 */
package com.selrevio.imagetransmission.contract.parser;

import android.content.Context;
import android.util.DisplayMetrics;

import com.selrevio.imagetransmission.connection.FrameListener;
import com.selrevio.imagetransmission.contract.protocol.camera.CameraInfo;
import com.selrevio.imagetransmission.decoder.BaseDecoder;
import com.selrevio.imagetransmission.decoder.DecodeConfig;
import com.selrevio.imagetransmission.decoder.StreamFrameDecoder;
import com.selrevio.imagetransmission.log.Logcat;

import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import tcp.TcpCommands;
import app.model3.CameraWorkMode;
import app.model3.GimbalZoomInfo;
import app.model3.PointTempInfo;
import app.model3.RectTempInfo;
import app.model3.TripodConfig;
import protocol.ParseResult;
import util.ByteUtils;
import app.data.ByteCodec;

/**
 * Parses packets received over the TCP link: stream frames go to the decoder,
 * camera status replies go to the camera listener.
 */
public class TcpRcParser extends WirelessRCParser {

    /**
     * Sequence number of the last frame packet, held as an unsigned 32-bit value in a long; 0
     * means none seen yet, so the first packet adds no loss.
     */
    private volatile long lastSeq;
    /**
     * Set once a segment gap has been counted, so further gaps add nothing; only a single-segment
     * packet or release clears it.
     */
    private volatile boolean frameLossCounted = false;
    private final DisplayMetrics displayMetrics;
    /**
     * Payload bytes collected so far for the frame being reassembled, without each segment's
     * 6-byte header; null when no frame is in progress.
     */
    private volatile byte[] pendingData;
    /**
     * Number of segments stored in pendingData; once it reaches the frame's segment count, the
     * next segment starts a fresh buffer.
     */
    private int pendingSegments;
    /**
     * Created lazily by command 131 or 148 and read by the coordinate-scaling commands, which give
     * up when it or its stream parameters are missing.
     */
    private CameraInfo cameraInfo;

    /**
     * Kept so that startDecoding can hand it to a stream decoder created later.
     */
    private FrameListener frameListener;
    /**
     * Stream type this parser decodes and whose resolution is used for scaling; compared with the
     * first payload byte of command 131.
     */
    private final int streamType;
    /**
     * Created by startDecoding and dropped by release; while null, frame payloads are discarded
     * and getFrameSize reports 0.
     */
    private StreamFrameDecoder streamFrameDecoder;

    /**
     * Guards startDecoding so that repeated 131 replies do not rebuild the decoder; release sets
     * it back to false.
     */
    private volatile boolean initialized = false;

    /**
     * Index of the last in-order segment of the current frame, or -1 before the first; a segment
     * whose index is not exactly one more than this counts as loss.
     */
    private final AtomicInteger lastPkgIndex = new AtomicInteger(-1);
    /**
     * Running total of missing sequence numbers and broken frames, reported by getLossCount and
     * passed to the decoder's onTimestamp.
     */
    private final AtomicLong lossCount = new AtomicLong(0);

    /**
     * Updated only by command 160 and passed to no listener in this class.
     */
    private GimbalZoomInfo gimbalZoomInfo;
    /**
     * Replaced on each 146 or 147 reply.
     */
    private CameraWorkMode cameraWorkMode;

    /**
     * Passes false to the base parser; displayMetrics supplies the screen width and height used to
     * map sensor coordinates to pixels.
     */
    public TcpRcParser(Context context, DisplayMetrics displayMetrics, int streamType) {
        super(context, false);
        this.displayMetrics = displayMetrics;
        this.streamType = streamType;
    }

    /**
     * Masks the byte to 0..255 so that ids above 127, such as 144, match the int case labels.
     */
    private int getCmdId(byte[] data) {
        return data[11] & 0XFF;
    }

    /**
     * get cmd data context length from data
     *
     * @param rawData full packet, containing the protocol header
     * @return length of the protocol data segment
     */
    private int getProtocolDataLen(byte[] rawData) {
        // Assembles bytes 5 to 8 in little-endian order; for example 10 02 00 00 gives 0x0210 =
        // 528. A top byte of 0x80 or more makes the int negative, and parse rejects it.
        int len = rawData[5] & 0xFF;
        len |= ((rawData[6] << 8) & 0xFF00);
        len |= ((rawData[7] << 16) & 0xFF0000);
        len |= ((rawData[8] << 24) & 0xFF000000);

        return len;
    }


    /**
     * get cmd data context from data
     *
     * @param rawData full packet, containing the protocol header
     * @return data from protocol segment
     */
    private byte[] getProtocolData(byte[] rawData, int dataLen) {
        // Copies from offset 16, where the header ends; parse then compares the copy's length with
        // dataLen and drops the packet if the two differ.
        return ByteUtils.copyRange(rawData, 16, dataLen);
    }

    /**
     * Logs and returns false when the payload is shorter than minLength, letting each case return
     * before it reads past the end.
     */
    private boolean checkLength(byte[] protocolData, int minLength, int cmdId) {
        if (protocolData.length < minLength) {
            Logcat.e("TcpRCParser", "invalid protocol data for id: " + cmdId);
            return false;
        }
        return true;
    }

    /**
     * Returns null until command 131 or 148 has been received; startDecoding dereferences the
     * result without a check.
     */
    public CameraInfo getCameraInfo() {
        Logcat.d("TcpRCParser", "getCameraInfo: " + cameraInfo);
        return cameraInfo;
    }

    @Override
    public int getFrameSize() {
        return streamFrameDecoder != null ? streamFrameDecoder.getLastFrameSize() : 0;
    }

    @Override
    public long getLossCount() {
        return lossCount.get();
    }

    @Override
    public int getSeq() {
        // Narrows the unsigned 32-bit sequence to int, so values above 2147483647 come out
        // negative.
        return (int) lastSeq;
    }


    /**
     * Adds the sequence gap to lossCount. When seq is below lastSeq, the counter grows by
     * 0xFFFFFFFF minus lastSeq: lastSeq 0xFFFFFFF0 followed by seq 3 adds 15. Otherwise the gap
     * minus one is added: lastSeq 100 followed by seq 104 adds 3. A repeated seq adds nothing, and
     * while lastSeq is 0 nothing is added.
     */
    private void updateSeq(long seq) {
        if (seq < lastSeq) {
            lossCount.addAndGet(0xFFFFFFFFL - lastSeq);
        } else {
            if (lastSeq != 0) {
                long span = seq - lastSeq;
                if (span > 0) {
                    lossCount.addAndGet(seq - lastSeq - 1);
                }
            }
            // The decoder receives the running total only on this non-decreasing path.
            if (mDecoder != null) {
                mDecoder.onTimestamp(lossCount.get());
            }
        }

        if (lossCount.get() >= Long.MAX_VALUE) {
            lossCount.set(0);
        }

        // Stored after the comparison so that the next packet is measured against this one.
        lastSeq = seq;

    }

    /**
     * Counts one broken multi-segment frame and pushes the new total to the decoder.
     */
    private void onFrameLoss() {

        lossCount.incrementAndGet();
        if (mDecoder != null) {
            mDecoder.onTimestamp(lossCount.get());
        }
    }


    @Override
    public void startDecoding(int mimeType, int resolutionHeight) {
        // Runs at most once per release cycle. It reads the camera type from cameraInfo, so
        // cameraInfo must already exist; the 131 branch creates it before calling here.
        if (initialized) {
            Logcat.d("TcpRCParser", "mime had been initialized, ignore reinitialize");
            return;
        }

        // The base class builds mDecoder here, and the stream decoder below wraps it, so this call
        // must come first.
        super.setupDecoder(mimeType, resolutionHeight, getCameraInfo().getCameraType());
        streamFrameDecoder = new StreamFrameDecoder(mDecoder, this);
        Logcat.d("TcpRCParser", "onMime, mDecoderWrapper: " + streamFrameDecoder
                + ", frameListener: " + frameListener);
        // The decode config and any stored frame listener are applied before initialized is set.
        streamFrameDecoder.setDecodeConfig(new DecodeConfig());
        if (frameListener != null) {
            streamFrameDecoder.setFrameListener(frameListener);
        }

        initialized = true;
    }

    @Override
    protected void onDecoderUpdated(BaseDecoder decoder) {
        if (streamFrameDecoder != null) {
            streamFrameDecoder.setDecoder(decoder);
        }
    }

    @Override
    public ParseResult parse(byte[] data) {
        // The base parser sees every packet, including ones rejected below. Every path through
        // this method returns null, so results leave only through the decoder and statusListener.
        super.parse(data);

        // Anything under 16 bytes has no complete header, so neither byte 11 nor the payload
        // offset can be read.
        if (data == null || data.length < 16) {
            Logcat.e("TcpRCParser", "packet shorter than protocol header");
            return null;
        }

        int cmdId = getCmdId(data);

        int dataLength = getProtocolDataLen(data);
        // Rejects negative lengths, which come from a high top byte, and lengths that would run
        // past the bytes actually received.
        if (dataLength < 0 || dataLength > data.length - 16) {
            Logcat.e("TcpRCParser", "length from protocol not equals to data real length");
            return null;
        }
        byte[] protocolData = getProtocolData(data, dataLength);
        // Frame packets are not hex-dumped; every other command is logged with its payload.
        if (cmdId != 144) {
            Logcat.d("TcpRCParser", "cmdId: " + Integer.toHexString(cmdId) + ", data len>>>>>>>: " +
                    protocolData.length + "data = " + ByteCodec.toSpacedHex(protocolData));
        }

        if (dataLength != protocolData.length) {
            Logcat.e("TcpRCParser", "length from protocol not equals to data real length");
            return null;
        }

        // Set by the cases that break out of the switch and logged once at the end; cases that
        // return skip that log.
        String str;
        switch (cmdId) {
            case 144:

                // The payload starts with a 4-byte little-endian sequence number, then the segment
                // count and segment index; the frame bytes begin at offset 6.
                if (protocolData.length < 6) {
                    Logcat.e("TcpRCParser", "invalid data for id: " + cmdId);
                    return null;
                }
                // Builds an unsigned value in 0..0xFFFFFFFF; for example 05 01 00 00 gives 261.
                long seq = protocolData[3] & 0xFF;
                seq = (seq << 24) & 0xFF000000;
                seq |= ((protocolData[2] << 16) & 0xFF0000);
                seq |= ((protocolData[1] << 8) & 0XFF00);
                seq |= (protocolData[0] & 0XFF);

                int segCount = protocolData[4] & 0XFF;
                int segIndex = protocolData[5] & 0XFF;
                // A count of 0 or 1 means the frame fits in one packet, and the else branch sends
                // it straight to the decoder.
                if (segCount > 1) {
                    // Segments must arrive as indices 0, 1, 2 in order. Take 3 segments with index
                    // 1 lost: index 0 moves lastPkgIndex from -1 to 0, then index 2 differs from
                    // it by 2, so one loss is counted and lastPkgIndex stays at 0.
                    if (segIndex - lastPkgIndex.get() != 1) {
                        Logcat.e("TcpRCParser", "frame loss, pkg index: " + segIndex +
                                ", mFrameBreakLossCounted: " + frameLossCounted);
                        if (!frameLossCounted) {
                            frameLossCounted = true;
                            onFrameLoss();
                        }
                    } else {
                        lastPkgIndex.incrementAndGet();
                    }
                    // Appends while a frame is in progress, the index is not 0 and fewer than
                    // segCount pieces are stored; otherwise the segment starts a fresh buffer. In
                    // the lost-index-1 example, index 2 is appended to index 0's bytes and the
                    // shortened frame is still delivered.
                    if (pendingData != null && segIndex != 0 && pendingSegments < segCount) {
                        pendingData = ByteUtils.concat(pendingData, ByteUtils.copyFrom(protocolData, 6));
                        pendingSegments++;
                    } else {
                        pendingData = ByteUtils.copyFrom(protocolData, 6);
                        pendingSegments = 1;
                    }

                    // The last index ends the frame: it is handed to the decoder if one exists,
                    // and the reassembly state returns to empty.
                    if (segCount == segIndex + 1) {
                        if (streamFrameDecoder != null) {
                            streamFrameDecoder.onData(pendingData);
                        }
                        pendingData = null;
                        pendingSegments = 0;
                        lastPkgIndex.set(-1);
                    }
                } else {
                    // A single-packet frame ends any broken run, so the next gap can be counted
                    // again.
                    frameLossCounted = false;
                    lastPkgIndex.set(-1); //reset pkg index
                    if (streamFrameDecoder != null) {
                        streamFrameDecoder.onData(ByteUtils.copyFrom(protocolData, 6));
                    }
                }

                // The sequence is tracked for single and multi-segment packets alike, after the
                // payload has been handled.
                updateSeq(seq);
                return null;
            case 145:
                // Only a first byte of 1 fires the callback; an empty payload is ignored.
                if (protocolData.length > 0 && protocolData[0] == 1 && parseCallback != null) {
                    parseCallback.onEvent();
                }
                return null;
            case 131:
                // Payload layout: stream type, encode type, then little-endian 16-bit width,
                // height and bitrate, then the frame rate.
                if (!checkLength(protocolData, 9, cmdId))
                    return null;
                if (cameraInfo == null)
                    cameraInfo = new CameraInfo();

                CameraInfo.StreamParameters streamParameters = new CameraInfo.StreamParameters();
                streamParameters.setStreamType(protocolData[0]);

                byte encodeType = protocolData[1];
                String mime;
                // Encode type 2 selects HEVC; 1 and any other value fall back to AVC.
                switch (encodeType) {
                    case 2:
                        mime = "video/hevc";
                        break;
                    case 1:
                    default:
                        mime = "video/avc";
                        break;
                }
                streamParameters.setEncodeType(encodeType);
                streamParameters.setMime(mime);
                // Low byte first: 80 07 gives 0x0780 = 1920.
                int resolutionWidth = protocolData[2] & 0xFF;
                resolutionWidth |= ((protocolData[3] << 8) & 0xFF00);
                streamParameters.setResolutionWidth(resolutionWidth);

                int resolutionHeight = protocolData[4] & 0xFF;
                resolutionHeight |= ((protocolData[5] << 8) & 0xFF00);
                streamParameters.setResolutionHeight(resolutionHeight);

                int bitrate = protocolData[6] & 0xFF;
                bitrate |= ((protocolData[7] << 8) & 0xFF00);
                streamParameters.setVideoBitrate(bitrate);

                streamParameters.setVideoFrameRate(protocolData[8] & 0XFF);

                // Stored per stream type, so a later reply for the same type replaces the earlier
                // entry.
                cameraInfo.putStreamParameters(protocolData[0], streamParameters);
                // Only the configured stream starts the decoder, and startDecoding ignores every
                // call after the first, so a later change of resolution here does not rebuild it.
                if (streamType == protocolData[0]) {
                    // 2: H.265, 1: H.264
                    if ("video/hevc".equals(mime))
                        startDecoding(2, resolutionHeight);
                    else
                        startDecoding(1, resolutionHeight);
                }
                // The listener hears about every stream, not only the configured one.
                if (statusListener != null)
                    statusListener.onCameraInfo(cameraInfo);

                str = "stream parameters: " + streamParameters + ", camera listener: " + statusListener;
                break;
            case 129:
                // Two bytes: a value passed as is, and a flag that is true only when the second
                // byte is 1.
                if (!checkLength(protocolData, 2, cmdId))
                    return null;
                if (statusListener != null) {
                    statusListener.onRecordResult(protocolData[0], protocolData[1] == 1);
                    return null;
                }
                str = "mCameraListener is null";
                break;
            case 128:
                // Logged before the length check, so even an empty reply appears in the log.
                Logcat.d("TcpRCParser", "GET_CAMERA_RECORD_STATUS, data len " + protocolData.length +
                        "data = " + ByteCodec.toSpacedHex(protocolData));
                if (!checkLength(protocolData, 1, cmdId))
                    return null;
                if (statusListener != null) {
                    statusListener.onRecordStatus(protocolData[0]);
                    return null;
                }
                str = "mCameraListener is null";
                break;
            case 135:
                if (!checkLength(protocolData, 1, cmdId))
                    return null;
                if (statusListener != null) {
                    statusListener.onImageModeChanged(protocolData[0]);
                    return null;
                }
                str = "mCameraListener is null";
                break;
            case 148:
                Logcat.d("TcpRCParser", "CAMERA_VERSION, data len " + protocolData.length +
                        "data = " + ByteCodec.toSpacedHex(protocolData));
                if (!checkLength(protocolData, 3, cmdId))
                    return null;
                // Bytes are written from last to first, so a payload of 01 02 03 gives v3.2.1.
                String version = "v" + protocolData[2] + "." + protocolData[1] + "." + protocolData[0];
                if (this.cameraInfo == null)
                    this.cameraInfo = new CameraInfo();
                cameraInfo.setFirmwareVersion(version);
                // A fourth byte, when present, sets the camera type that startDecoding reads.
                if (protocolData.length > 3) //camera type
                {
                    cameraInfo.setCameraType(protocolData[3] & 0xFF);
                }

                if (statusListener != null) {
                    statusListener.onCameraInfo(cameraInfo);
                    return null;
                }

                str = "mCameraListener is null";
                break;
            case 149:
                // Needs a listener, 12 payload bytes and stored parameters for the configured
                // stream; if any is missing, the packet ends without a callback.
                if (statusListener != null) {

                    if (protocolData.length < 12) {
                        str = "invalid protocol data for id: " + cmdId;
                        Logcat.e("TcpRCParser", str);
                        return null;
                    }
                    CameraInfo cameraInfo = getCameraInfo();
                    if (cameraInfo == null) {
                        str = "cant get main stream info : " + cmdId;
                        Logcat.e("TcpRCParser", str);
                        return null;
                    }
                    CameraInfo.StreamParameters parameters = cameraInfo.getStreamParameters(streamType);
                    if (parameters == null) {
                        str = "failed to ge the main stream params";
                        Logcat.e("TcpRCParser", str);
                        return null;
                    }

                    resolutionWidth = parameters.getResolutionWidth();
                    resolutionHeight = parameters.getResolutionHeight();
                    // Scale factors from stream pixels to screen pixels: a 1920-pixel-wide screen
                    // over a 640-wide stream gives 3.0, so sensor x 100 becomes 300, and the int
                    // cast truncates any fraction.
                    float ratioX = displayMetrics.widthPixels / (resolutionWidth * 1.0f);
                    float ratioY = displayMetrics.heightPixels / (resolutionHeight * 1.0f);
                    PointTempInfo maxTempInfo = new PointTempInfo(0);
                    PointTempInfo minTempInfo = new PointTempInfo(0);


                    // Temperatures are unsigned 16-bit values divided by 100: 2C 0A is 0x0A2C =
                    // 2604, reported as 26.04.
                    int maxTempValue = protocolData[0] & 0xFF;
                    maxTempValue |= ((protocolData[1] << 8) & 0xFF00);
                    maxTempInfo.setPointTemp(maxTempValue / 100.0f);

                    int minTempValue = protocolData[2] & 0xFF;
                    minTempValue |= ((protocolData[3] << 8) & 0xFF00);
                    minTempInfo.setPointTemp(minTempValue / 100.0f);

                    // Byte pairs 4-5 and 6-7 give the maximum point, and 8-9 and 10-11 the minimum
                    // point, each scaled by the ratios above.
                    int maxX = protocolData[4] & 0xFF;
                    maxX |= ((protocolData[5] << 8) & 0xFF00);
                    maxTempInfo.setPointX((int) (maxX * ratioX));

                    int maxY = protocolData[6] & 0xFF;
                    maxY |= ((protocolData[7] << 8) & 0xFF00);
                    maxTempInfo.setPointY((int) (maxY * ratioY));

                    int minX = protocolData[8] & 0xFF;
                    minX |= ((protocolData[9] << 8) & 0xFF00);
                    minTempInfo.setPointX((int) (minX * ratioX));

                    int minY = protocolData[10] & 0xFF;
                    minY |= ((protocolData[11] << 8) & 0xFF00);
                    minTempInfo.setPointY((int) (minY * ratioY));
                    str = "maTempInfo: " + maxTempInfo + ", minTempInfo: " + minTempInfo;
                    Logcat.d("TcpRCParser", str);
                    statusListener.onMaxMinPointChanged(maxTempInfo, minTempInfo);
                    return null;
                }

                str = "mCameraListener is null";
                break;
            case 133:
                if (!checkLength(protocolData, 1, cmdId))
                    return null;
                if (statusListener != null) {
                    statusListener.onShutterStateChanged(protocolData[0] == 1);
                    return null;
                }
                str = "mCameraListener is null";
                break;
            case 138:
                if (statusListener != null) {

                    // Six bytes: the temperature, then the x and y of the measured point.
                    if (protocolData.length < 6) {
                        str = "invalid protocol data for id: " + cmdId;
                        Logcat.e("TcpRCParser", str);
                        return null;
                    }
                    CameraInfo cameraInfo = getCameraInfo();
                    if (cameraInfo == null) {
                        str = "cant get main stream info : " + cmdId;
                        Logcat.e("TcpRCParser", str);
                        return null;
                    }
                    CameraInfo.StreamParameters parameters = cameraInfo.getStreamParameters(streamType);
                    if (parameters == null) {
                        str = "cant get main stream info : " + cmdId;
                        Logcat.e("TcpRCParser", str);
                        return null;
                    }

                    resolutionWidth = parameters.getResolutionWidth();
                    resolutionHeight = parameters.getResolutionHeight();
                    float ratioX = displayMetrics.widthPixels / (resolutionWidth * 1.0f);
                    float ratioY = displayMetrics.heightPixels / (resolutionHeight * 1.0f);
                    PointTempInfo thermalPointTemp = new PointTempInfo(0);


                    int maxTempValue = protocolData[0] & 0xFF;
                    maxTempValue |= ((protocolData[1] << 8) & 0xFF00);
                    thermalPointTemp.setPointTemp(maxTempValue / 100.0f);

                    int maxX = protocolData[2] & 0xFF;
                    maxX |= ((protocolData[3] << 8) & 0xFF00);
                    thermalPointTemp.setPointX((int) (maxX * ratioX));

                    int maxY = protocolData[4] & 0xFF;
                    maxY |= ((protocolData[5] << 8) & 0xFF00);
                    thermalPointTemp.setPointY((int) (maxY * ratioY));

                    // Unlike its neighbours this case breaks instead of returning, so the point
                    // also reaches the end-of-switch log.
                    statusListener.onPointTempInfo(thermalPointTemp);
                    str = "thermalPointTemp: " + thermalPointTemp;
                    break;
                }
                str = "mCameraListener is null";
                break;
            case 139:
                if (statusListener != null) {

                    // Twenty bytes of 16-bit little-endian fields; as the offsets below show, the
                    // byte pairs are not in field order.
                    if (protocolData.length < 20) {
                        Logcat.e("TcpRCParser", "invalid protocol data for id: " + cmdId);
                        return null;
                    }
                    CameraInfo cameraInfo = getCameraInfo();
                    if (cameraInfo == null) {
                        str = "cant get main stream info : " + cmdId;
                        Logcat.e("TcpRCParser", str);
                        return null;
                    }
                    Logcat.d("TcpRCParser", "Thermal rect temp: stream type: " + streamType);
                    CameraInfo.StreamParameters parameters = cameraInfo.getStreamParameters(streamType);
                    // A missing stream entry ends the packet without a log line.
                    if (parameters == null) {
                        return null;
                    }

                    resolutionWidth = parameters.getResolutionWidth();
                    resolutionHeight = parameters.getResolutionHeight();
                    float ratioX = displayMetrics.widthPixels / (resolutionWidth * 1.0f);
                    float ratioY = displayMetrics.heightPixels / (resolutionHeight * 1.0f);

                    RectTempInfo rectTempInfo = new RectTempInfo(0);
                    int startX = protocolData[0] & 0xFF;
                    startX |= ((protocolData[1] << 8) & 0xFF00);
                    rectTempInfo.setStartX((int) (startX * ratioX));

                    int startY = protocolData[2] & 0xFF;
                    startY |= ((protocolData[3] << 8) & 0xFF00);
                    rectTempInfo.setStartY((int) (startY * ratioY));


                    int endX = protocolData[4] & 0xFF;
                    endX |= ((protocolData[5] << 8) & 0xFF00);
                    rectTempInfo.setEndX((int) (endX * ratioX));

                    // End y is read from bytes 12-13, after the temperature fields, while end x
                    // comes from bytes 4-5.
                    int endY = protocolData[12] & 0xFF;
                    endY |= ((protocolData[13] << 8) & 0xFF00);
                    rectTempInfo.setEndY((int) (endY * ratioY));


                    int maxTempX = protocolData[6] & 0xFF;
                    maxTempX |= ((protocolData[7] << 8) & 0xFF00);
                    rectTempInfo.setMaxTempX((int) (maxTempX * ratioX));

                    int maxTempY = protocolData[14] & 0xFF;
                    maxTempY |= ((protocolData[15] << 8) & 0xFF00);
                    rectTempInfo.setMaxTempY((int) (maxTempY * ratioY));

                    // The maximum and minimum temperatures sit at bytes 8-9 and 10-11 and are
                    // divided by 100 like the other temperatures.
                    int maxTempValue = protocolData[8] & 0xFF;
                    maxTempValue |= ((protocolData[9] << 8) & 0xFF00);
                    rectTempInfo.setMaxTemp(maxTempValue / 100.0f);

                    int minTempX = protocolData[16] & 0xFF;
                    minTempX |= ((protocolData[17] << 8) & 0xFF00);
                    rectTempInfo.setMinTempX((int) (minTempX * ratioX));


                    int minTempY = protocolData[18] & 0xFF;
                    minTempY |= ((protocolData[19] << 8) & 0xFF00);
                    rectTempInfo.setMinTempY((int) (minTempY * ratioY));

                    int minTempValue = protocolData[10] & 0xFF;
                    minTempValue |= ((protocolData[11] << 8) & 0xFF00);
                    rectTempInfo.setMinTemp(minTempValue / 100.0f);

                    str = "thermalRectTempInfo: " + rectTempInfo + ", listener: " + statusListener;
                    Logcat.d("TcpRCParser", str);
                    statusListener.onRectTempInfo(rectTempInfo);
                    return null;
                }
                str = "mCameraListener is null";
                break;
            case 143:
                if (!checkLength(protocolData, 1, cmdId))
                    return null;
                if (statusListener != null) {
                    statusListener.onPseudoColorEnabledChanged(protocolData[0] == 1);
                    return null;
                }
                str = "mCameraListener is null";
                break;
            case 137:
                if (!checkLength(protocolData, 4, cmdId))
                    return null;
                if (statusListener != null) {

                    // Unsigned 32-bit little-endian. The L suffix on the last mask stops the top
                    // byte from sign-extending, so 04 01 00 00 = 260 is reported as 26.0.
                    long temp = protocolData[0] & 0XFF;
                    temp |= ((protocolData[1] << 8) & 0XFF00);
                    temp |= ((protocolData[2] << 16) & 0XFF0000);
                    temp |= ((protocolData[3] << 24) & 0XFF000000L);

                    statusListener.onAmbientTempChanged(temp / 10.0f);
                    return null;
                }
                str = "mCameraListener is null";
                break;
            case 140:
                if (!checkLength(protocolData, 1, cmdId))
                    return null;

                // Read as 0..255.
                int distance = protocolData[0] & 0xFF;

                if (statusListener != null) {
                    statusListener.onDistanceChanged(distance);
                    return null;
                }
                str = "mCameraListener is null";
                break;
            case 152:
                if (!checkLength(protocolData, 2, cmdId))
                    return null;
                // Unsigned 16-bit divided by 10: 0F 00 = 15 gives 1.5.
                float zoom = (protocolData[0] & 0xFF | ((protocolData[1] << 8) & 0xFF00)) / 10.0f;
                Logcat.d("TcpRCParser", "zoom: " + zoom + ", data: " + ByteCodec.toSpacedHex(protocolData));

                if (statusListener != null) {
                    statusListener.onZoomChanged(zoom);
                    return null;
                }
                str = "mCameraListener is null";
                break;
            // Accepted with no action and no log.
            case 132:
                return null;

            default:
                // Matched only when the id equals none of the case labels above.
                if (cmdId == TcpCommands.MobileLink.GET_TRIPOD_HEAD_CONFIG) {
                    Logcat.d("TcpRCParser", "GET_TRIPOD_HEAD_CONFIG, data len " + protocolData.length +
                            "data = " + ByteCodec.toSpacedHex(protocolData));
                    if (!checkLength(protocolData, 1, cmdId))
                        return null;
                    if (statusListener != null) {
                        TripodConfig tripodConfig = new TripodConfig(protocolData[0]);
                        // Each later field is optional and is read only when the payload is long
                        // enough to hold it, so a 3-byte reply sets the HDR and log status and
                        // leaves the rest untouched.
                        if (dataLength > 1)
                            tripodConfig.setHdrStatus(protocolData[1] == 1);
                        if (dataLength > 2)
                            tripodConfig.setLogStatus(protocolData[2] == 1);
                        if (dataLength > 3)
                            tripodConfig.setRecordStatus(protocolData[3] == 1);
                        if (dataLength > 4)
                            tripodConfig.setGimbalMotionMode(protocolData[4]);
                        if (dataLength > 5)
                            tripodConfig.setGimbalInstallDirection(protocolData[5]);
                        if (dataLength > 6)
                            tripodConfig.setVideoOutputMode(protocolData[6]);
                        if (dataLength > 7)
                            tripodConfig.setLinkZoom(protocolData[7] == 1);

                        // Reported through onRegionInfo and then logged, because this branch
                        // breaks instead of returning.
                        statusListener.onRegionInfo(tripodConfig);
                        str = "tripod config: " + tripodConfig;
                        break;
                    }
                    str = "mCameraListener is null";
                    break;
                }

                // these ids are only handled when they are not the tripod config id
                switch (cmdId) {
                    case 166:
                        if (statusListener != null) {
                            // dataLength equals protocolData.length here, because of the length
                            // check near the top.
                            if (dataLength < 4) {
                                str = "invalid protocol data for id: " + cmdId;
                                Logcat.e("TcpRCParser", str);
                                return null;
                            }
                            CameraInfo cameraInfo = getCameraInfo();
                            if (cameraInfo == null) {
                                str = "cant get main stream info : " + cmdId;
                                Logcat.e("TcpRCParser", str);
                                return null;
                            }
                            CameraInfo.StreamParameters parameters = cameraInfo.getStreamParameters(streamType);
                            if (parameters == null) {
                                str = "cant get main stream info : " + cmdId;
                                Logcat.e("TcpRCParser", str);
                                return null;
                            }

                            resolutionWidth = parameters.getResolutionWidth();
                            resolutionHeight = parameters.getResolutionHeight();
                            float ratioX = displayMetrics.widthPixels / (resolutionWidth * 1.0f);
                            float ratioY = displayMetrics.heightPixels / (resolutionHeight * 1.0f);

                            // Four bytes: little-endian x, then y, in stream pixels, scaled to
                            // screen pixels before the callback.
                            int focusX = protocolData[0] & 0xFF;
                            focusX |= ((protocolData[1] << 8) & 0xFF00);

                            int focusY = protocolData[2] & 0xFF;
                            focusY |= ((protocolData[3] << 8) & 0xFF00);

                            statusListener.onFocusPositionChanged((int) (focusX * ratioX), (int) (focusY * ratioY));
                            return null;
                        }
                        str = "mCameraListener is null";
                        break;
                    case 158:
                        if (!checkLength(protocolData, 1, cmdId))
                            return null;
                        if (statusListener != null) {
                            statusListener.onPaletteIndexChanged(protocolData[0]);
                            return null;
                        }
                        str = "mCameraListener is null";
                        break;
                    // Ignored without logging.
                    case 5:
                    case 7:
                    case 8:
                        return null;
                    case 160:
                        // Needs 8 bytes: gimbal version, gimbal code, zoom version and zoom code;
                        // shorter payloads are dropped silently. As with command 148, each version
                        // is built from the highest byte down.
                        if (dataLength > 7) {
                            String gimbalVersion = "v" + protocolData[2] + "." + protocolData[1] + "." + protocolData[0];
                            int gimbalErrorCode = protocolData[3] & 0XFF;

                            String zoomVersion = "v" + protocolData[6] + "." + protocolData[5] + "." + protocolData[4];
                            int zoomErrorCode = protocolData[7] & 0XFF;

                            // Created on the first reply and updated in place afterwards.
                            if (gimbalZoomInfo == null)
                                gimbalZoomInfo = new GimbalZoomInfo(gimbalVersion, zoomVersion);
                            else {
                                gimbalZoomInfo.setGimbalVersion(gimbalVersion);
                                gimbalZoomInfo.setZoomVersion(zoomVersion);
                            }

                            gimbalZoomInfo.setExtraFlag(gimbalErrorCode);
                            gimbalZoomInfo.setExtraCode(zoomErrorCode);
                        }
                        return null;
                    case 161:
                        // The whole payload is decoded with the platform default charset and
                        // passed on as an error message.
                        String logInfo = new String(protocolData, Charset.defaultCharset());
                        if (statusListener != null) {
                            statusListener.onErrorMessage(logInfo);
                            return null;
                        }
                        str = "Log info, mCameraListener is null";
                        break;
                    case 162:
                    case 163:
                        // Both ids report the same auto-shutter flag, which is true only for a
                        // first byte of 1.
                        if (!checkLength(protocolData, 1, cmdId))
                            return null;
                        if (statusListener != null) {
                            statusListener.onAutoShutterChanged(protocolData[0] == 1);
                            return null;
                        }
                        str = "AI track, mCameraListener is null";
                        break;
                    case 146:
                    case 147:
                        Logcat.d("TcpRCParser", "camera work mode, id: " + cmdId);
                        if (!checkLength(protocolData, 2, cmdId))
                            return null;
                        int camMode = protocolData[0] & 0XFF;
                        int camSubMode = protocolData[1] & 0XFF;
                        // Sub-mode 6 clears the surface before the new mode is stored and
                        // reported.
                        if (camSubMode == 6)
                            clearSurface();
                        this.cameraWorkMode = new CameraWorkMode(camMode, camSubMode);

                        if (statusListener != null) {
                            statusListener.onAlarmInfo(cameraWorkMode);
                            return null;
                        }
                        str = "camera work mode info, mCameraListener is null";
                        break;
                    case 164:
                        if (statusListener != null) {
                            // An empty payload is reported as 0; otherwise the first byte is
                            // passed signed.
                            statusListener.onFrameRateChanged(dataLength > 0 ? protocolData[0] : 0);
                            return null;
                        }
                        str = "mCameraListener is null";
                        break;
                    case 167:
                    case 168:
                        if (statusListener != null) {
                            // Reports true when the first byte is 0 or when the payload is empty.
                            statusListener.onTempMeasureEnabled((dataLength > 0 ? protocolData[0] : 0) == 0);
                            return null;
                        }
                        str = "mCameraListener is null";
                        break;
                    case 170:
                        if (statusListener != null) {
                            statusListener.onZoomLevelChanged(dataLength > 0 ? protocolData[0] : 0);
                            return null;
                        }
                        str = "mCameraListener is null";
                        break;
                    case 176:
                        // Both bounds stay 0 when the payload is too short to hold them.
                        float rangeMax = 0, rangeMin = 0;
                        if (dataLength > 3) {
                            // Signed little-endian: the top byte is not masked, so its sign
                            // carries into the result. 80 96 98 00 gives 10000000, which divided
                            // by 10e6f (10,000,000) is 1.0.
                            int maxValue = protocolData[3] << 24;
                            maxValue |= (protocolData[2] & 0XFF) << 16;
                            maxValue |= (protocolData[1] & 0XFF) << 8;
                            maxValue |= protocolData[0] & 0XFF;
                            rangeMax = maxValue / 10e6f;
                        }
                        if (dataLength > 7) {
                            int minValue = protocolData[7] << 24;
                            minValue |= (protocolData[6] & 0XFF) << 16;
                            minValue |= (protocolData[5] & 0XFF) << 8;
                            minValue |= protocolData[4] & 0XFF;
                            rangeMin = minValue / 10e6f;
                        }
                        if (statusListener != null) {
                            statusListener.onRangeChanged(rangeMax, rangeMin);
                            return null;
                        }
                        str = "mCameraListener is null";
                        break;
                    case 181:
                        if (!checkLength(protocolData, 1, cmdId))
                            return null;
                        if (statusListener != null) {
                            statusListener.onTempRangeModeChanged(protocolData[0]);
                            return null;
                        }
                        str = "mCameraListener is null";
                        break;
                    // Unknown ids are dropped without logging.
                    default:
                        return null;
                }
                // Reached only by inner cases that break, each of which leaves str set for the
                // final log.
                break;
        }

        // Logs the message of whichever case broke out, for example the note about a missing
        // listener.
        Logcat.d("TcpRCParser", str);
        return null;
    }

    @Override
    public void release() {
        // Base resources are released first; then the stream decoder is reset and dropped, and
        // every counter and buffer returns to its initial value.
        super.release();
        if (streamFrameDecoder != null) {
            streamFrameDecoder.reset();
            streamFrameDecoder = null;
        }
        lastSeq = 0;
        lossCount.set(0);
        lastPkgIndex.set(-1);
        frameLossCounted = false;
        pendingData = null;
        pendingSegments = 0;
        // Cleared so stream parameters must arrive again; gimbalZoomInfo, cameraWorkMode and the
        // frame listener keep their values.
        cameraInfo = null;
        // Cleared last so that a later 131 reply can start decoding again.
        initialized = false;
    }

    /**
     * Before decoding starts, the listener is only stored and is applied in startDecoding.
     * Afterwards it also goes straight to the stream decoder, and the stored field is updated too.
     */
    @Override
    public void setFrameListener(FrameListener listener) {
        if (streamFrameDecoder != null)
            streamFrameDecoder.setFrameListener(listener);
        this.frameListener = listener;
    }
}
