/*
 * Reads a wired RC frame in a compact layout: the command id is byte 7, the payload length is a
 * little-endian 16-bit value in bytes 3 and 4, and the payload starts at byte 8.
 */
package com.selrevio.imagetransmission.contract.parser;

import android.content.Context;

import util.ByteUtils;

/**
 * compact parser
 */
public class CompactRCParser extends WiredRCParser {

    public CompactRCParser(Context context, int resolution) {
        super(context, resolution);
    }

    @Override
    protected int getCmdId(byte[] data) {
        return data[7] & 0xFF;
    }

    @Override
    protected int getProtocolDataLen(byte[] frame) {
        // Masking the shifted high byte with 0xFF00 drops sign extension, so frame[3] = 0x10 and
        // frame[4] = 0x82 give 0x8210 (33296), not a negative number.
        int size1 = frame[3] & 0xFF;
        int size2 = (frame[4] << 8) & 0xFF00;
        return size2 | size1;
    }

    @Override
    protected byte[] getProtocolData(byte[] frame, int size) {
        return ByteUtils.copyRange(frame, 8, size);
    }

}
