/*
 * Abstract ParseResult base whose requests report, by default, that they need no acknowledgement.
 */
package protocol;

/**
 * 元协议基类。
 * */
public abstract class BaseProtocol extends ParseResult {

    /**
     * 接收到cmd时，判断此协议的请求是否需要ack。
     * 某些命令的ack在某种情况下可能不被需要。
     */
    @Override
    public boolean isAcknowledged() {
        return false;
    }
}
