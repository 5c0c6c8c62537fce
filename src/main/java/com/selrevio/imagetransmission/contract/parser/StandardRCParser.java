/*
 * Reads a wired RC frame in a standard layout: the command id is byte 9, the payload length is a
 * little-endian 16-bit value in bytes 5 and 6, and the payload starts at byte 14.
 */
package com.selrevio.imagetransmission.contract.parser;

import android.content.Context;

import util.ByteUtils;

/**
 * standard RC parser
 */
public class StandardRCParser extends WiredRCParser {

    public StandardRCParser(Context context, int width) {
        super(context, width);
    }

    @Override
    protected int getCmdId(byte[] data) {
        return data[9] & 0xFF;
    }

    @Override
    protected int getProtocolDataLen(byte[] frame) {
        // The 0xFF00 mask removes sign extension from the shifted high byte; for example, bytes
        // 0x20 and 0x01 give length 0x0120, which is 288.
        int size1 = frame[5] & 0xFF;
        int size2 = (frame[6] << 8) & 0xFF00;
        return size2 | size1;
    }

    @Override
    protected byte[] getProtocolData(byte[] frame, int size) {
        return ByteUtils.copyRange(frame, 14, size);
    }
}
