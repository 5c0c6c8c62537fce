/*
 * Serializes an RTSP request as a request line, the header lines and a blank line, encoded as
 * UTF-8.
 */
package app.rtsp2;

import java.nio.charset.StandardCharsets;

public class RtspRequest extends RtspMessage {
    private String method;
    private String uri;

    public RtspRequest(String method, String uri) {
        this.method = method;
        this.uri = uri;
    }

    /**
     * For method OPTIONS, uri * and version RTSP/1.0 this yields 'OPTIONS * RTSP/1.0' CRLF, then
     * each header line, then CRLF. A body set on the message is not written.
     */
    protected String buildStartLine() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.method).append(" ");
        builder.append(this.uri);
        builder.append(" ");
        builder.append(this.version);
        builder.append("\r\n");
        builder.append(this.headers.toHeaderString());
        builder.append("\r\n");
        return builder.toString();
    }

    @Override
    public byte[] toBytes() {
        return buildStartLine().getBytes(StandardCharsets.UTF_8);
    }

    public String getMethod() {
        return this.method;
    }

    @Override
    public String toString() {
        return "RtspRequest{mMethod='" + this.method + '\'' + ", mUri='" + this.uri + '\'' + ", mRtspHead=" + this.headers + ", mVersion='" + this.version + '\'' + '}';
    }
}
