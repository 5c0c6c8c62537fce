/*
 * Common base for RTSP requests and responses: it holds the version, an ordered header list and an
 * optional body string. Subclasses decide how toBytes lays these out.
 */
package app.rtsp2;

public abstract class RtspMessage {
    private String body;
    protected RtspHeaders headers = new RtspHeaders();
    /**
     * Null until setVersion is called; before that, the start line prints 'null'.
     */
    protected String version;

    public abstract byte[] toBytes();

    public String getBody() {
        return this.body;
    }

    public RtspHeaders getHeaders() {
        return this.headers;
    }

    public void addHeader(String name, String value) {
        this.headers.addNode(new RtspHeaders.HeaderNode(name, value));
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getHeader(String header) {
        return this.headers.getHeaderValue(header);
    }

    public void insertHeader(String name, String value, int index) {
        this.headers.insertNode(new RtspHeaders.HeaderNode(name, value), index);
    }
}
