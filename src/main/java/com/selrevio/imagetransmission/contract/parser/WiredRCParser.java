/*
 * Unpacks wired remote-controller packets whose command id, payload length and payload are
 * extracted by a subclass, then routes the payload by command id. Commands 36 and 45 carry RTP
 * video: the payload goes through a lazily created RtpParser, whose frames reach a lazily created
 * RtpDecoder. Command 40 hands fragments straight to that decoder. Command 43 delivers a decode
 * config that replaces the built-in defaults. Commands 130 and 131 report link statistics to an
 * IRCProtocolListener. A single DecodeConfig object is shared by the default-setting branches, the
 * config parser and the decoder wrapper. Once a config has arrived, the defaults stop overwriting
 * it.
 */
package com.selrevio.imagetransmission.contract.parser;

import android.content.Context;

import com.selrevio.imagetransmission.connection.FrameListener;
import com.selrevio.imagetransmission.contract.protocol.IRCProtocolListener;
import com.selrevio.imagetransmission.contract.protocol.Param24G;
import com.selrevio.imagetransmission.contract.protocol.Param58G;
import com.selrevio.imagetransmission.decoder.BaseDecoder;
import com.selrevio.imagetransmission.decoder.BaseDecoderWrapper;
import com.selrevio.imagetransmission.decoder.DecodeConfig;
import com.selrevio.imagetransmission.decoder.RtpDecoder;
import com.selrevio.imagetransmission.log.Logcat;

import protocol.ParseResult;
import protocol.RCProtocol;

public abstract class WiredRCParser extends DecoderParser {
    private static final String TAG = "BaseRCParser";
    private RtpParser mRtpParser;
    private FrameListener mFrameListener;
    private BaseDecoderWrapper mDecoderWrapper;
    /**
     * Set only by parseDecodeConfig. Once true, the default-setting blocks for commands 36, 45 and
     * 40 no longer touch mDecodeConfig.
     */
    private boolean mGotConfig = false;
    /**
     * Created on first need by any video command or by command 43, then mutated in place by both.
     */
    private DecodeConfig mDecodeConfig;
    private IRCProtocolListener mProtocolListener;
    /**
     * Passed to RtpDecoder in initDecoderWrapper. The constructor always overwrites the initial 1.
     */
    private int mConnectionType = 1;

    public WiredRCParser(Context context, int connectionType) {
        super(context);
        mConnectionType = connectionType;
        mGotConfig = false;
    }

    @Override
    protected void onDecoderUpdated(BaseDecoder decoder) {
        if (mDecoderWrapper != null) {
            mDecoderWrapper.setDecoder(decoder);
        }
    }

    /**
     * Synchronized, so the lazy creation of the wrapper and the parser and the shared config
     * updates are not interleaved between callers. The return value is non-null only for command
     * 43, and only when newGotoRequest returns non-null.
     */
    @Override
    public synchronized ParseResult parse(byte[] data) {
        int cmdId = getCmdId(data);
        int protocolDataLen = getProtocolDataLen(data);
        byte[] decodeData = getProtocolData(data, protocolDataLen);
        // Drops a packet whose declared length disagrees with the payload the subclass actually
        // extracted. In that case nothing is parsed or created.
        if (protocolDataLen != decodeData.length) {
            Logcat.e(TAG, "length from protocol not equals to data real length");
            return null;
        }
        switch (cmdId) {
            case 36:
                // Until command 43 arrives, these defaults are rewritten on every command 36
                // packet. If a packet of command 45 or 40 came first, its values are replaced by
                // this set.
                if (!mGotConfig) {
                    if (mDecodeConfig == null) {
                        mDecodeConfig = new DecodeConfig();
                    }
                    mDecodeConfig.setCacheL1(3);
                    mDecodeConfig.setCacheL2(4);
                    mDecodeConfig.setCacheL3(8);
                    mDecodeConfig.setCacheL4(8);
                    mDecodeConfig.setCacheL5(20);
                    mDecodeConfig.setDecodeRate1((float) 1);
                    mDecodeConfig.setDecodeRate2((float) (0.9));
                    mDecodeConfig.setDecodeRate3((float) (0.9));
                    mDecodeConfig.setDecodeRate4((float) (0.9));
                }
                // The wrapper must exist before the RtpParser is created: the RtpParser calls
                // mOnFrameListener during parse, and that listener uses mDecoderWrapper without a
                // null check.
                if (mDecoderWrapper == null) {
                    initDecoderWrapper();
                }
                if (mRtpParser == null) {
                    // The no-argument constructor uses mime type 1 with RtpMap's default payload
                    // type. Packets whose payload type differs are ignored inside RtpParser.
                    mRtpParser = new RtpParser();
                    mRtpParser.setFrameListener(mOnFrameListener);
                }
                mRtpParser.parse(decodeData);
                break;
            case 45:
                // Commands 45 and 40 share one default set, with smaller early cache levels and
                // higher decode rates than command 36.
                if (!mGotConfig) {
                    if (mDecodeConfig == null) {
                        mDecodeConfig = new DecodeConfig();
                    }
                    mDecodeConfig.setCacheL1(2);
                    mDecodeConfig.setCacheL2(4);
                    mDecodeConfig.setCacheL3(6);
                    mDecodeConfig.setCacheL4(8);
                    mDecodeConfig.setCacheL5(20);
                    mDecodeConfig.setDecodeRate1((float) (1.3));
                    mDecodeConfig.setDecodeRate2((float) (1.5));
                    mDecodeConfig.setDecodeRate3((float) (1.1));
                    mDecodeConfig.setDecodeRate4((float) (0.8));
                }
                if (mDecoderWrapper == null) {
                    initDecoderWrapper();
                }
                if (mRtpParser == null) {
                    mRtpParser = new RtpParser();
                    mRtpParser.setFrameListener(mOnFrameListener);
                }
                mRtpParser.parse(decodeData);
                break;
            case 40:
                if (!mGotConfig) {
                    if (mDecodeConfig == null) {
                        mDecodeConfig = new DecodeConfig();
                    }
                    mDecodeConfig.setCacheL1(2);
                    mDecodeConfig.setCacheL2(4);
                    mDecodeConfig.setCacheL3(6);
                    mDecodeConfig.setCacheL4(8);
                    mDecodeConfig.setCacheL5(20);
                    mDecodeConfig.setDecodeRate1((float) (1.3));
                    mDecodeConfig.setDecodeRate2((float) (1.5));
                    mDecodeConfig.setDecodeRate3((float) (1.1));
                    mDecodeConfig.setDecodeRate4((float) (0.8));
                }
                if (mDecoderWrapper == null) {
                    initDecoderWrapper();
                }
                // 16-bit little-endian value taken from the raw packet header
                int intData = ((data[5] & 0xff) | (((data[6] << 8) & 0xff00)));
                // The value is read from raw packet bytes 5 and 6, not from the payload. For
                // example, 0x34 then 0x12 give 0x1234 = 4660. Unlike commands 36 and 45, this path
                // bypasses RtpParser and feeds the wrapper directly.
                mDecoderWrapper.onFragment(decodeData, intData);
                break;
            case 43:
                // The only command whose result is returned to the caller.
                return parseDecodeConfig(decodeData);
            case 130:
                parse24GParam(decodeData);
                break;
            case 131:
                parse58GParam(decodeData);
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * Subclasses define the packet framing; parse relies on these three methods agreeing with each
     * other for the length check to pass.
     */
    abstract protected int getCmdId(byte[] data);

    abstract protected int getProtocolDataLen(byte[] data);

    abstract protected byte[] getProtocolData(byte[] data, int protocolDataLen);

    /**
     * Payloads shorter than 4 bytes are ignored and no callback fires. Each further 4-byte
     * little-endian field is read only if the payload reaches its end. Fields beyond the length
     * are left unset on the Param24G.
     */
    private void parse24GParam(byte[] data) {
        if (data != null && data.length >= 4) {
            int dataLen = data.length;
            Param24G param = new Param24G();
            //频率
            int frequency = (data[0] & 0xff) | ((data[1] << 8) & 0xff00) | ((data[2] << 16) & 0xff0000) | ((data[3] << 24) & 0xff000000);
            // Little-endian: bytes 0x64, 0x00, 0x00, 0x00 give 100. The 0xff000000 mask keeps byte
            // 3 as the sign byte, so 0xff in byte 3 yields a negative int.
            param.setFrequency(frequency);
            //丢包率
            if (dataLen >= 8) {
                int lossPkg = (data[4] & 0xff) | ((data[5] << 8) & 0xff00) | ((data[6] << 16) & 0xff0000) | ((data[7] << 24) & 0xff000000);
                param.setLossRate(lossPkg);
            }
            // A 12-byte payload stops here: frequency, loss and valid-packet count are set, and
            // the remaining four setters are never called.
            if (dataLen >= 12) {
                int validPkg = (data[8] & 0xff) | ((data[9] << 8) & 0xff00) | ((data[10] << 16) & 0xff0000) | ((data[11] << 24) & 0xff000000);
                param.setValidPkg(validPkg);
            }
            if (dataLen >= 16) {
                int validPkgRate = (data[12] & 0xff) | ((data[13] << 8) & 0xff00) | ((data[14] << 16) & 0xff0000) | ((data[15] << 24) & 0xff000000);
                param.setValidPkgRate(validPkgRate);
            }
            //上传带宽
            if (dataLen >= 20) {
                int upload = (data[16] & 0xff) | ((data[17] << 8) & 0xff00) | ((data[18] << 16) & 0xff0000) | ((data[19] << 24) & 0xff000000);
                param.setUpload(upload);
            }
            //下传带宽
            if (dataLen >= 24) {
                int download = (data[20] & 0xff) | ((data[21] << 8) & 0xff00) | ((data[22] << 16) & 0xff0000) | ((data[23] << 24) & 0xff000000);
                param.setDownload(download);
            }
            //视频下传带宽
            if (dataLen >= 28) {
                int videoDownload = (data[24] & 0xff) | ((data[25] << 8) & 0xff00) | ((data[26] << 16) & 0xff0000) | ((data[27] << 24) & 0xff000000);
                param.setVideoDownload(videoDownload);
            }
            if (mProtocolListener != null) {
                mProtocolListener.onParam24G(param);
            }
        }
    }

    /**
     * Same scheme as parse24GParam with up to nine 4-byte little-endian fields. A 36-byte payload
     * fills all of them, and anything shorter than 4 bytes produces no callback.
     */
    private void parse58GParam(byte[] data) {
        if (data != null && data.length >= 4) {
            int dataLen = data.length;
            Param58G param = new Param58G();
            int signal = (data[0] & 0xff) | ((data[1] << 8) & 0xff00) | ((data[2] << 16) & 0xff0000) | ((data[3] << 24) & 0xff000000);
            param.setSignal(signal);
            //延时
            if (dataLen >= 8) {
                int delayTime = (data[4] & 0xff) | ((data[5] << 8) & 0xff00) | ((data[6] << 16) & 0xff0000) | ((data[7] << 24) & 0xff000000);
                param.setDelayTime(delayTime);
            }
            //上行数据量
            if (dataLen >= 12) {
                int upstreamAmount = (data[8] & 0xff) | ((data[9] << 8) & 0xff00) | ((data[10] << 16) & 0xff0000) | ((data[11] << 24) & 0xff000000);
                param.setUpstreamAmount(upstreamAmount);
            }
            //下行数据量
            if (dataLen >= 16) {
                int downStreamAmount = (data[12] & 0xff) | ((data[13] << 8) & 0xff00) | ((data[14] << 16) & 0xff0000) | ((data[15] << 24) & 0xff000000);
                param.setDownStreamAmount(downStreamAmount);
            }
            //上行带宽
            if (dataLen >= 20) {
                int upstreamBandWidth = (data[16] & 0xff) | ((data[17] << 8) & 0xff00) | ((data[18] << 16) & 0xff0000) | ((data[19] << 24) & 0xff000000);
                param.setUpstreamBandWidth(upstreamBandWidth);
            }
            //下行带宽
            if (dataLen >= 24) {
                int downstreamBandWidth = (data[20] & 0xff) | ((data[21] << 8) & 0xff00) | ((data[22] << 16) & 0xff0000) | ((data[23] << 24) & 0xff000000);
                param.setDownstreamBandWidth(downstreamBandWidth);
            }
            //信号强度
            if (dataLen >= 28) {
                int signalStrength = (data[24] & 0xff) | ((data[25] << 8) & 0xff00) | ((data[26] << 16) & 0xff0000) | ((data[27] << 24) & 0xff000000);
                param.setSignalStrength(signalStrength);
            }
            //频率
            if (dataLen >= 32) {
                int frequency = (data[28] & 0xff) | ((data[29] << 8) & 0xff00) | ((data[30] << 16) & 0xff0000) | ((data[31] << 24) & 0xff000000);
                param.setFrequency(frequency);
            }
            //信道
            if (dataLen >= 36) {
                int channel = (data[32] & 0xff) | ((data[33] << 8) & 0xff00) | ((data[34] << 16) & 0xff0000) | ((data[35] << 24) & 0xff000000);
                param.setChannel(channel);
            }
            // The listener still receives a partially filled object when the payload was short.
            if (mProtocolListener != null) {
                mProtocolListener.onParam58G(param);
            }
        }
    }

    /**
     * Runs synchronously inside mRtpParser.parse, which only happens after initDecoderWrapper, so
     * mDecoderWrapper is set by then.
     */
    private RtpParser.OnFrameListener mOnFrameListener = new RtpParser.OnFrameListener() {
        @Override
        public void onFrame(byte[] data, int len) {
            mDecoderWrapper.onPacket(data, len);
        }
    };

    /**
     * Decode rates arrive as 16-bit little-endian hundredths, followed by five single-byte cache
     * levels. Each value is applied only if the payload is long enough, so a short payload keeps
     * earlier values for the rest. A null payload returns null and leaves mGotConfig unchanged.
     */
    private ParseResult parseDecodeConfig(byte[] data) {
        if (data == null) {
            return null;
        }
        if (mDecodeConfig == null) {
            mDecodeConfig = new DecodeConfig();
        }
        int dataLen = data.length;
        if (dataLen >= 2) {
            int decodeRate1 = (data[0] & 0xff) | ((data[1] << 8) & 0xff00);
            // For example, bytes 0x82, 0x00 give 130, stored as 1.3, one of the built-in default
            // rates.
            mDecodeConfig.setDecodeRate1((float) decodeRate1 / 100);
        }
        if (dataLen >= 4) {
            int decodeRate2 = (data[2] & 0xff) | ((data[3] << 8) & 0xff00);
            mDecodeConfig.setDecodeRate2((float) decodeRate2 / 100);
        }
        if (dataLen >= 6) {
            int decodeRate3 = (data[4] & 0xff) | ((data[5] << 8) & 0xff00);
            mDecodeConfig.setDecodeRate3((float) decodeRate3 / 100);
        }
        if (dataLen >= 8) {
            int decodeRate4 = (data[6] & 0xff) | ((data[7] << 8) & 0xff00);
            mDecodeConfig.setDecodeRate4((float) decodeRate4 / 100);
        }
        // Cache levels are single unsigned bytes at offsets 8 to 12, so each lies in 0..255.
        if (dataLen >= 9) {
            int stage1 = data[8] & 0xff;
            mDecodeConfig.setCacheL1(stage1);
        }
        if (dataLen >= 10) {
            int stage2 = data[9] & 0xff;
            mDecodeConfig.setCacheL2(stage2);
        }
        if (dataLen >= 11) {
            int stage3 = data[10] & 0xff;
            mDecodeConfig.setCacheL3(stage3);
        }
        if (dataLen >= 12) {
            int stage4 = data[11] & 0xff;
            mDecodeConfig.setCacheL4(stage4);
        }
        if (dataLen >= 13) {
            int stage5 = data[12] & 0xff;
            mDecodeConfig.setCacheL5(stage5);
        }
        // Set even for an empty payload, which still stops the video commands from reapplying
        // defaults.
        mGotConfig = true;
        Logcat.d(TAG, "parseDecodeConfig, mDecodeConfig: " + mDecodeConfig);
        if (mProtocolListener != null) {
            mProtocolListener.onDecodeConfig(mDecodeConfig);
        }
        if (mDecoderWrapper != null) {
            // A wrapper created later picks up the config in initDecoderWrapper instead.
            mDecoderWrapper.setDecodeConfig(mDecodeConfig);
        }
        // The reply is built from whatever message mWrapper yields next, and parse returns it for
        // command 43.
        return RCProtocol.newGotoRequest((RCProtocol) mWrapper.pollMessage());
    }

    /**
     * Applies whatever config and listener were stored before the wrapper existed.
     */
    private void initDecoderWrapper() {
        mDecoderWrapper = new RtpDecoder(mDecoder, mConnectionType);
        if (mDecodeConfig != null) {
            mDecoderWrapper.setDecodeConfig(mDecodeConfig);
        }
        if (mFrameListener != null) {
            mDecoderWrapper.setFrameListener(mFrameListener);
        }
    }

    /**
     * Once the wrapper exists, the listener goes straight to it and mFrameListener keeps its older
     * value. That stored value matters only before initDecoderWrapper runs.
     */
    public void setFrameListener(FrameListener listener) {
        if (mDecoderWrapper != null) {
            mDecoderWrapper.setFrameListener(listener);
        } else {
            mFrameListener = listener;
        }
    }

    @Override
    public long getLossCount() {
        if (mDecoderWrapper != null) {
            return mDecoderWrapper.getLastFrameTime();
        }
        return 0;
    }

    public void setRCProtocolListener(IRCProtocolListener listener) {
        mProtocolListener = listener;
    }

}
