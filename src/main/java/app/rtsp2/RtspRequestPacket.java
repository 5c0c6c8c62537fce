/*
 * Wraps an RtspMessage as a protocol packet. The command id becomes a CSeq header placed first,
 * the bytes come from the message, and the acknowledgement is an EmptyRtspResponse.
 */
package app.rtsp2;

import protocol.BaseProtocol;
import protocol.ParseResult;

public class RtspRequestPacket extends BaseProtocol {
    private RtspMessage request;

    @Override
    public void setCommandId(int cseq) {
        // setRequest must have been called first.
        this.request.insertHeader("CSeq", String.valueOf(cseq), 0);
    }

    public void setRequest(RtspMessage request) {
        this.request = request;
    }

    @Override
    public ParseResult createAck(ParseResult data) {
        if (data instanceof EmptyRtspResponse) {
            return data;
        }
        return new EmptyRtspResponse();
    }

    @Override
    public byte[] toBytes() {
        return this.request.toBytes();
    }
}
