/*
 * Fixed acknowledgement packet whose bytes are always one prebuilt array. It ignores command ids
 * and acknowledges itself, so RtspRequestPacket can hand it out as the reply without keeping any
 * further state.
 */
package app.rtsp2;

import protocol.BaseProtocol;
import protocol.ParseResult;

class EmptyRtspResponse extends BaseProtocol {
    // Prebuilt interleaved RTCP receiver report followed by an SDES packet
    private static byte[] emptyBody = new byte[]{(byte) 36, (byte) 1, (byte) 0, (byte) 52, (byte) -127, (byte) -55, (byte) 0, (byte) 7, (byte) -9, (byte) -47, (byte) -125, (byte) -87, (byte) -71, (byte) -95, (byte) -123, (byte) 108, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) 0, (byte) 1, (byte) -110, (byte) -68, (byte) 0, (byte) 0, (byte) 7, (byte) 28, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) -127, (byte) -54, (byte) 0, (byte) 4, (byte) -9, (byte) -47, (byte) -125, (byte) -87, (byte) 1, (byte) 7, (byte) 101, (byte) 120, (byte) 97, (byte) 109, (byte) 112, (byte) 108, (byte) 101, (byte) 0, (byte) 0, (byte) 0};

    EmptyRtspResponse() {
    }

    @Override
    public void setCommandId(int cseq) {
    }

    @Override
    public ParseResult createAck(ParseResult parseResult) {
        return this;
    }

    @Override
    public byte[] toBytes() {
        // Returns the shared static array itself rather than a copy, so every instance yields the
        // same bytes object.
        return emptyBody;
    }
}
