package com.selrevio.imagetransmission.contract.parser;

import android.content.Context;

import com.selrevio.imagetransmission.log.Logcat;

import protocol.ParseResult;

/**
 * framed parser
 */
public abstract class FramedParser extends BaseParser {

    /**
     * get command id
     * @param data
     * @return
     */
    protected abstract int getCmdId(byte[] data);

    /**
     * get data length
     * @param data
     * @return
     */
    protected abstract int getProtocolDataLen(byte[] data);

    /**
     * get protocol data
     * @param data
     * @param size
     * @return
     */
    protected abstract byte[] getProtocolData(byte[] data, int size);

    /**
     * build parse result
     * @param cmdId
     * @param payload
     * @return
     */
    protected abstract ParseResult buildResult(int cmdId, byte[] payload);

    public FramedParser(Context context) {
        super(context);
    }

    /**
     * Synchronized so that concurrent calls handle one frame at a time. The subclass header reads
     * assume the frame is long enough for their fixed offsets.
     */
    public synchronized ParseResult parse(byte[] frame) {
        int cmdId = getCmdId(frame);
        int len = getProtocolDataLen(frame);
        byte[] payload = getProtocolData(frame, len);
        // If the copied payload's length differs from the length in the header, the frame is
        // dropped and null is returned.
        if (len != payload.length) {
            Logcat.e("RCParamParser", "length from protocol not equals to data real length");
            return null;
        }
        return buildResult(cmdId, payload);
    }

    @Override
    public void release() {
        super.release();
    }
}
