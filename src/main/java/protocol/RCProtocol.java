/*
 * Holds the shared state of a remote-control frame (a header, a command and an optional payload)
 * and the request builders that fill it in. The static factories and createAck change the object
 * passed in, including its existing header and command, and then return that same object. A caller
 * that reuses one instance therefore overwrites its earlier settings. The V1 and V2 subclasses
 * install the concrete header in their constructors and define its byte layout. The two checksum
 * helpers serve their framing code.
 */
package protocol;

import com.selrevio.imagetransmission.log.Logcat;

public abstract class RCProtocol extends ParseResult {
    /**
     * Stays null until a subclass constructor sets it; the factories and createAck need it to be
     * non-null.
     */
    protected ProtocolHeader header;

    protected ProtocolCommand command = new ProtocolCommand();

    /**
     * Null means no payload, and the framing code then leaves the payload out of the frame.
     */
    protected byte[] payload = null;

    /**
     * Holds the flags and sequence shared by both header formats; only toBytes differs. Subclasses
     * write sequence as two little-endian bytes, so only its low 16 bits reach the wire.
     */
    public abstract static class ProtocolHeader {
        /**
         *  Frame sequence number
         */
        protected int sequence = 0x0000;

        /**
         * flag bit 0: ack required
         * flag bit 1: encrypted
         */
        protected boolean ackRequired = false;
        protected boolean encrypted = false;

        public void setSequence(int seq) {
            sequence = seq;
        }

        public boolean isAckRequired() {
            return ackRequired;
        }

        public void setEncrypted(boolean encrypted) {
            this.encrypted = encrypted;
        }

        public void setAckRequired(boolean needed) {
            ackRequired = needed;
        }

        public abstract byte[] toBytes();
    }

    /**
     * Holds the command id and type, both 0 until set.
     */
    public static class ProtocolCommand {
        private int type = 0;
        private int id = 0;

        public ProtocolCommand() {
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setId(int id) {
            this.id = id;
        }

        /**
         * Writes three bytes: id low byte, id high byte, then type's low byte. For example, id
         * 0x1234 with type 0x48 gives 34 12 48; id bits above 16 and type bits above 8 are
         * dropped.
         */
        public byte[] toBytes() {
            byte[] tmp = new byte[3];

            // id;
            tmp[0] = (byte)(id & 0xff);
            tmp[1] = (byte)((id >>> 8) & 0xff);

            tmp[2] = (byte)(type & 0xff);

            return tmp;
        }
    }

    /**
     * Reconfigures request in place as an unencrypted, ack-requesting frame with sequence 0, type
     * 0x48 and no payload. It returns that same object and leaves the command id unchanged.
     */
    public static ParseResult newStatusRequest(RCProtocol request) {
        ProtocolHeader header = request.getHeader();
        header.setEncrypted(false);
        header.setAckRequired(true);
        header.setSequence(0);

        request.setHeader(header);

        ProtocolCommand command = request.getCommand();
        command.setType(0x48);

        request.setCommand(command);
        request.setPayload(null);

        return request;
    }

    /**
     * Uses the same in-place pattern with sequence 1, type 0x2c and the one-byte payload 0x01.
     */
    public static ParseResult newFinalRequest(RCProtocol request) {
        ProtocolHeader header = request.getHeader();
        header.setEncrypted(false);
        header.setAckRequired(true);
        header.setSequence(1);

        request.setHeader(header);

        ProtocolCommand command = request.getCommand();
        command.setType(0x2c);

        request.setCommand(command);

        request.setPayload(new byte[]{0x01});

        return request;
    }

    /**
     * Differs from newFinalRequest only in its command type, 0x2b.
     */
    public static ParseResult newGotoRequest(RCProtocol request) {
        ProtocolHeader header = request.getHeader();
        header.setEncrypted(false);
        header.setAckRequired(true);
        header.setSequence(1);

        request.setHeader(header);

        ProtocolCommand command = request.getCommand();
        command.setType(0x2b);

        request.setCommand(command);

        request.setPayload(new byte[]{0x01});

        return request;
    }


    public void setCommand(ProtocolCommand cmd) {
        this.command = cmd;
    }

    public void setPayload(byte[] p) {
        this.payload = p;
    }

    public ProtocolCommand getCommand() {
        return command;
    }

    /**
     * Mirrors the header's ack-required flag, and returns false when no header is set.
     */
    @Override
    public boolean isAcknowledged() {
        if (header != null) {
            return header.isAckRequired();
        }

        return false;
    }

    /**
     * With a null command the id is not stored anywhere; the method only logs.
     */
    @Override
    public void setCommandId(int cmdId) {
        if (command != null) {
            command.setId(cmdId);
        } else {
            Logcat.d("BaseRCProtocol", "Protocol command = null!");
        }
    }

    /**
     * Turns parent itself into the ack frame rather than building a new object: no ack required,
     * sequence 4, type 0x2f, a fixed four-byte payload, and the command id kept. The request's
     * previous state is lost. Returns null when parent is not an RCProtocol.
     */
    @Override
    public ParseResult createAck(ParseResult parent) {
        if (parent instanceof RCProtocol) {
            RCProtocol parentProtocol = (RCProtocol)parent;
            ProtocolHeader header = parentProtocol.getHeader();
            header.setEncrypted(false);
            header.setAckRequired(false);
            header.setSequence(4);

            parentProtocol.setHeader(header);

            ProtocolCommand command = parentProtocol.getCommand();
            command.setType(0x2f);

            parentProtocol.setCommand(command);

            byte[] data = {0x63, 0x01, 0x02, 0x02};
            parentProtocol.setPayload(data);

            return parentProtocol;
        }

        return null;
    }

    public ProtocolHeader getHeader() {
        return header;
    }

    public void setHeader(ProtocolHeader header) {
        this.header = header;
    }

    /**
     * CRC-16/XMODEM (polynomial 0x1021, start 0) of the first length bytes: the V1 frame checksum.
     */
    protected static int checksum16(byte[] data, int length) {
        // Each byte is XORed into the high byte, then eight shifts apply the polynomial whenever
        // bit 15 was set. The final mask is needed because int shifts carry bits past bit 15.
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }

    /**
     * CRC-32 of the first length bytes: the V2 head and frame checksums.
     */
    protected static int checksum32(byte[] data, int length) {
        // The result is cast to int, keeping 32 bits for comparison with the int checksums that
        // the V2 frames carry.
        return (int) app.data.HashUtils.crc32(data, 0, length);
    }
}
