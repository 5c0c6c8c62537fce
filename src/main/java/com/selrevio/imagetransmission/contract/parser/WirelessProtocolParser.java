/*
 * Parses wireless RC frames through FramedParser.parse, which reads the command id at byte 9 and
 * the little-endian length at bytes 5 and 6, and takes the payload from byte 14. buildResult then
 * sends each payload to a handler chosen by the command. Device info, 2.4G parameters and 5.8G
 * parameters are decoded into objects and passed to the IRCProtocolListener. Decode config is
 * decoded the same way and also produces the only non-null ParseResult. OSD payloads are queued to
 * a lazily created OsdStreamParser. Command 0x2F fires the completion callback once until release.
 * Unknown commands are dropped.
 */
package com.selrevio.imagetransmission.contract.parser;

import android.content.Context;

import com.selrevio.imagetransmission.contract.protocol.DeviceInfo;
import com.selrevio.imagetransmission.contract.protocol.IRCProtocolListener;
import com.selrevio.imagetransmission.contract.protocol.Param24G;
import com.selrevio.imagetransmission.contract.protocol.Param58G;
import com.selrevio.imagetransmission.contract.protocol.osd.IOSDInfoListener;
import com.selrevio.imagetransmission.decoder.DecodeConfig;
import com.selrevio.imagetransmission.log.Logcat;

import protocol.Completable;
import protocol.ParseResult;
import protocol.RCProtocol;
import util.ByteUtils;

/**
 * for wireless
 */
public class WirelessProtocolParser extends FramedParser {

    private DecodeConfig decodeConfig;
    private Completable parseCallback;
    private OsdStreamParser osdParser;
    private IRCProtocolListener protocolListener;
    private IOSDInfoListener osdListener;
    /**
     * Set by the first 0x2F frame and cleared only by release; it limits the completion callback
     * to one call per session.
     */
    private boolean notified = false;

    public WirelessProtocolParser(Context context) {
        super(context);
    }

    /**
     * Frames that ByteUtils.isInvalidPacket rejects produce no DeviceInfo and no listener call.
     */
    private void parseDeviceInfo(byte[] payload) {
        if (ByteUtils.isInvalidPacket(payload)) {
            return;
        }

        int size = payload.length;
        DeviceInfo info = new DeviceInfo();
        // Each version takes a 4-byte group and is read from the three low bytes in reverse order,
        // most significant last. Bytes 3, 7, 11 and 15 are never read. For example, payload bytes
        // 3, 2, 1 give "1.2.3". A group is read only when the payload reaches its end, so a 6-byte
        // payload yields just the RC version.
        if (size >= 4) {
            // RC version
            int r1 = payload[2] & 0xFF;
            int r2 = payload[1] & 0xFF;
            int r3 = payload[0] & 0xFF;
            info.setRcuVer(r1 + "." + r2 + "." + r3);
        }
        if (size >= 8) {
            // sky version
            int r1 = payload[6] & 0xFF;
            int r2 = payload[5] & 0xFF;
            int r3 = payload[4] & 0xFF;
            info.setSkyEndVer(r1 + "." + r2 + "." + r3);
        }
        if (size >= 12) {
            // RC image trans version
            int r1 = payload[10] & 0xFF;
            int r2 = payload[9] & 0xFF;
            int r3 = payload[8] & 0xFF;
            info.setRcuImageTransVer(r1 + "." + r2 + "." + r3);
        }
        if (size >= 16) {
            // sky end trans version
            int r1 = payload[14] & 0xFF;
            int r2 = payload[13] & 0xFF;
            int r3 = payload[12] & 0xFF;
            info.setSkyEndImageTransVer(r1 + "." + r2 + "." + r3);
        }
        // Device info is built even without a listener; it is then logged and discarded.
        if (protocolListener != null) {
            protocolListener.onDeviceInfo(info);
        } else {
            Logcat.w("WirelessRCParser", "mProtocolListener == null!!!");
        }
    }

    /**
     * Each field is a little-endian 32-bit int in the next 4 bytes, read only if the payload is
     * long enough. A 10-byte payload fills frequency and loss rate only; a payload under 4 bytes
     * emits nothing.
     */
    private void parse24GParam(byte[] data) {
        if (data == null || data.length < 4) {
            return;
        }

        int length = data.length;
        Param24G param24G = new Param24G();
        int byte0 = data[0] & 0xff;
        // The 0xffff and 0xffffff masks strip sign extension from the shifted bytes. The
        // 0xffffffff mask leaves an int unchanged, so a top byte of 0x80 or more yields a negative
        // value.
        int byte1 = data[1] << 8 & 0xffff;
        int byte2 = (data[2] << 16) & 0xffffff;
        int byte3 = (data[3] << 24) & 0xffffffff;
        // Example: bytes 10 09 00 00 combine to 0x00000910, which is 2320.
        param24G.setFrequency(byte0 | byte1 | byte2 | byte3);
        if (length >= 8) {
            // loss rate
            byte0 = data[4] & 0xff;
            byte1 = data[5] << 8 & 0xffff;
            byte2 = (data[6] << 16) & 0xffffff;
            byte3 = (data[7] << 24) & 0xffffffff;
            param24G.setLossRate(byte0 | byte1 | byte2 | byte3);
        }
        if (length >= 12) {
            // received valid packages
            byte0 = data[8] & 0xff;
            byte1 = data[9] << 8 & 0xffff;
            byte2 = (data[10] << 16) & 0xffffff;
            byte3 = (data[11] << 24) & 0xffffffff;
            param24G.setValidPkg(byte0 | byte1 | byte2 | byte3);
        }

        if (length >= 16) {
            // valid package rate
            byte0 = data[12] & 0xff;
            byte1 = data[13] << 8 & 0xffff;
            byte2 = (data[14] << 16) & 0xffffff;
            byte3 = (data[15] << 24) & 0xffffffff;
            param24G.setValidPkgRate(byte0 | byte1 | byte2 | byte3);
        }
        if (length >= 20) {
            // upload
            byte0 = data[16] & 0xff;
            byte1 = data[17] << 8 & 0xffff;
            byte2 = (data[18] << 16) & 0xffffff;
            byte3 = (data[19] << 24) & 0xffffffff;
            param24G.setUpload(byte0 | byte1 | byte2 | byte3);
        }
        if (length >= 24) {
            // download
            byte0 = data[20] & 0xff;
            byte1 = data[21] << 8 & 0xffff;
            byte2 = (data[22] << 16) & 0xffffff;
            byte3 = (data[23] << 24) & 0xffffffff;
            param24G.setDownload(byte0 | byte1 | byte2 | byte3);
        }
        if (length >= 28) {
            // video download
            byte0 = data[24] & 0xff;
            byte1 = data[25] << 8 & 0xffff;
            byte2 = (data[26] << 16) & 0xffffff;
            byte3 = (data[27] << 24) & 0xffffffff;
            param24G.setVideoDownload(byte0 | byte1 | byte2 | byte3);
        }

        // Unlike the device-info and 5.8G handlers, this one drops the result without logging when
        // no listener is set.
        if (protocolListener != null) {
            protocolListener.onParam24G(param24G);
        }
    }

    /**
     * Uses the same little-endian 32-bit layout as parse24GParam but with nine fields, so a full
     * set needs 36 bytes; a shorter payload sets only the leading fields.
     */
    private void parse58GParam(byte[] payload) {
        if (payload == null || payload.length < 4) {
            return;
        }

        int length = payload.length;
        Param58G param58G = new Param58G();
        int byte0 = payload[0] & 0xff;
        int byte1 = payload[1] << 8 & 0xffff;
        int byte2 = (payload[2] << 16) & 0xffffff;
        int byte3 = (payload[3] << 24) & 0xffffffff;
        param58G.setSignal(byte0 | byte1 | byte2 | byte3);
        if (length >= 8) {
            // delay
            byte0 = payload[4] & 0xff;
            byte1 = payload[5] << 8 & 0xffff;
            byte2 = (payload[6] << 16) & 0xffffff;
            byte3 = (payload[7] << 24) & 0xffffffff;
            param58G.setDelayTime(byte0 | byte1 | byte2 | byte3);
        }
        if (length >= 12) {
            // upstream
            byte0 = payload[8] & 0xff;
            byte1 = payload[9] << 8 & 0xffff;
            byte2 = (payload[10] << 16) & 0xffffff;
            byte3 = (payload[11] << 24) & 0xffffffff;
            param58G.setUpstreamAmount(byte0 | byte1 | byte2 | byte3);
        }
        if (length >= 16) {
            // downstream
            byte0 = payload[12] & 0xff;
            byte1 = payload[13] << 8 & 0xffff;
            byte2 = (payload[14] << 16) & 0xffffff;
            byte3 = (payload[15] << 24) & 0xffffffff;
            param58G.setDownStreamAmount(byte0 | byte1 | byte2 | byte3);
        }
        if (length >= 20) {
            // upstream bandwidth
            byte0 = payload[16] & 0xff;
            byte1 = payload[17] << 8 & 0xffff;
            byte2 = (payload[18] << 16) & 0xffffff;
            byte3 = (payload[19] << 24) & 0xffffffff;
            param58G.setUpstreamBandWidth(byte0 | byte1 | byte2 | byte3);
        }
        if (length >= 24) {
            // downstream bandwidth
            byte0 = payload[20] & 0xff;
            byte1 = payload[21] << 8 & 0xffff;
            byte2 = (payload[22] << 16) & 0xffffff;
            byte3 = (payload[23] << 24) & 0xffffffff;
            param58G.setDownstreamBandWidth(byte0 | byte1 | byte2 | byte3);
        }

        if (length >= 28) {
            // signal strength
            byte0 = payload[24] & 0xff;
            byte1 = payload[25] << 8 & 0xffff;
            byte2 = (payload[26] << 16) & 0xffffff;
            byte3 = (payload[27] << 24) & 0xffffffff;
            param58G.setSignalStrength(byte0 | byte1 | byte2 | byte3);
        }
        if (length >= 32) {
            // frequency
            byte0 = payload[28] & 0xff;
            byte1 = payload[29] << 8 & 0xffff;
            byte2 = (payload[30] << 16) & 0xffffff;
            byte3 = (payload[31] << 24) & 0xffffffff;
            param58G.setFrequency(byte0 | byte1 | byte2 | byte3);
        }
        if (length >= 36) {
            // channel
            byte0 = payload[32] & 0xff;
            byte1 = payload[33] << 8 & 0xffff;
            byte2 = (payload[34] << 16) & 0xffffff;
            byte3 = (payload[35] << 24) & 0xffffffff;
            param58G.setChannel(byte0 | byte1 | byte2 | byte3);
        }

        if (protocolListener != null) {
            protocolListener.onParam58G(param58G);
        } else {
            Logcat.w("WirelessRCParser", "mProtocolListener == null!!!");
        }
    }

    /**
     * An empty array still notifies the listener and polls the wrapper; only null returns early.
     */
    private ParseResult parseDecodeConfig(byte[] data) {
        if (data == null) {
            return null;
        }
        // One DecodeConfig is reused across frames, so fields missing from a shorter payload keep
        // the values from an earlier frame.
        if (decodeConfig == null) {
            decodeConfig = new DecodeConfig();
        }
        int length = data.length;
        if (length >= 2) {
            int rateL1 = data[0] & 0xff;
            int rateH1 = data[1] << 8 & 0xffff;
            int rate1 = rateL1 | rateH1;
            // Each rate is a little-endian 16-bit value divided by 100. Bytes F4 01 give 500, so
            // the rate is 5.0.
            decodeConfig.setDecodeRate1(rate1 / 100f);
        }

        if (length >= 4) {
            int rateL2 = data[2] & 0xff;
            int rateH2 = data[3] << 8 & 0xffff;
            int rate2 = rateL2 | rateH2;
            decodeConfig.setDecodeRate2(rate2 / 100f);
        }

        if (length >= 6) {
            int rateL3 = data[4] & 0xff;
            int rateH3 = data[5] << 8 & 0xffff;
            int rate3 = rateL3 | rateH3;
            decodeConfig.setDecodeRate3(rate3 / 100f);
        }

        if (length >= 8) {
            int rateL4 = data[6] & 0xff;
            int rateH4 = data[7] << 8 & 0xffff;
            int rate4 = rateL4 | rateH4;
            decodeConfig.setDecodeRate4(rate4 / 100f);
        }

        // The five cache levels are single unsigned bytes at offsets 8 to 12, each set only when
        // the payload reaches it.
        if (length >= 9) {
            int cacheL1 = data[8] & 0xff;
            decodeConfig.setCacheL1(cacheL1);
        }

        if (length >= 10) {
            int cacheL2 = data[9] & 0xff;
            decodeConfig.setCacheL2(cacheL2);
        }

        if (length >= 11) {
            int cacheL3 = data[10] & 0xff;
            decodeConfig.setCacheL3(cacheL3);
        }

        if (length >= 12) {
            int cacheL4 = data[11] & 0xff;
            decodeConfig.setCacheL4(cacheL4);
        }

        if (length >= 13) {
            int cacheL5 = data[12] & 0xff;
            decodeConfig.setCacheL5(cacheL5);
        }

        Logcat.d("WirelessRCParser", "parseDecodeConfig, mDecodeConfig: " + decodeConfig);
        if (protocolListener != null) {
            protocolListener.onDecodeConfig(decodeConfig);
        }
        // This reads BaseParser's mWrapper, so setWrapper must have been called before a
        // decode-config frame arrives, or this line throws. The polled message is cast to
        // RCProtocol and wrapped in a goto request, which becomes the ParseResult returned from
        // parse.
        RCProtocol protocol = (RCProtocol) mWrapper.pollMessage();
        return RCProtocol.newGotoRequest(protocol);
    }

    /**
     * The flag is set even when no callback is registered, so a callback set after the first 0x2F
     * frame is not called until release resets the flag.
     */
    private void notifyParseCallbackOnce(byte[] data) {
        if (!notified && parseCallback != null) {
            parseCallback.onFinished();
        }
        notified = true;
    }

    @Override
    protected ParseResult buildResult(int cmdId, byte[] data) {
        // Only case 0x2B returns a result; every other command, known or unknown, falls through to
        // return null.
        switch (cmdId) {
            case 0x2B: // decode config
                return parseDecodeConfig(data);
            case 0x48: // dev info
                parseDeviceInfo(data);
                break;
            case 0x82: // 2.4g param
                parse24GParam(data);
                break;
            case 0x83: // 5.8g param
                parse58GParam(data);
                break;
            case 0x8A: // osd
                // The OSD parser is created on the first OSD frame, and a listener stored earlier
                // by setOsdInfoListener is applied then.
                if (osdParser == null) {
                    osdParser = new OsdStreamParser();
                    if (osdListener != null) {
                        osdParser.setListener(osdListener);
                    }
                }
                osdParser.enqueue(data);
                break;
            case 0x2F:
                notifyParseCallbackOnce(data);
                break;
        }
        return null;
    }

    /**
     * set parse callback
     * @param parseCallback
     */
    public void setParseCallback(Completable parseCallback) {
        this.parseCallback = parseCallback;
    }

    @Override
    protected int getCmdId(byte[] data) {
        return data[9] & 0xFF;
    }

    @Override
    protected int getProtocolDataLen(byte[] frame) {
        // FramedParser.parse compares this length with the length of the array returned by
        // getProtocolData and returns null when they differ. A header giving 0x0010 therefore
        // needs 16 payload bytes from offset 14.
        int size1 = frame[5] & 0xFF;
        int size2 = (frame[6] << 8) & 0xFF00;
        return size2 | size1;
    }

    @Override
    protected byte[] getProtocolData(byte[] frame, int size) {
        // Receives the length decoded from bytes 5 and 6 and copies from offset 14, after the
        // header bytes.
        return ByteUtils.copyRange(frame, 14, size);
    }

    /**
     * osd listener
     * @param listener
     */
    public void setOsdInfoListener(IOSDInfoListener listener) {
        // Before the first OSD frame there is no parser, so the listener is held here; after that
        // it goes to the parser directly.
        if (osdParser == null) {
            osdListener = listener;
        } else {
            osdParser.setListener(listener);
        }
    }

    @Override
    public void release() {
        super.release();
        // Clearing the flag lets the next 0x2F frame fire the completion callback again.
        notified = false;
        protocolListener = null;
        parseCallback = null;
        if (osdParser != null) {
            osdParser.release();
        }
        osdListener = null;
    }

    /**
     * set RC status callback
     * @param protocolListener
     */
    public void setRCProtocolListener(IRCProtocolListener protocolListener) {
        this.protocolListener = protocolListener;
    }
}
