package protocol;

/**
 * One message on a link: the write loop numbers it, sends its bytes, waits for an ack when it asks
 * for one, and the heartbeat builds its keep-alive from it.
 */
public abstract class ParseResult {

    /**
     * Whether the sender waits for an ack after this message.
     */
    public abstract boolean isAcknowledged();

    public abstract void setCommandId(int commandId);

    /**
     * The message sent back for (or as the keep-alive of) the given one; null when there is none.
     */
    public abstract ParseResult createAck(ParseResult parent);

    public abstract byte[] toBytes();
}
