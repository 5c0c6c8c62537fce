package app.rtsp;

/**
 * RTSP连接中的临时参数
 */
public class ConnectionParams {

    /**
     * These values are held for digest authentication and the session. All fields start null, and
     * no setter checks its input.
     */
    private String realm, nonce;
    private String sessionUrl;

    public void setSessionUrl(String sessionUrl) {
        this.sessionUrl = sessionUrl;
    }

    public String getNonce() {
        return nonce;
    }

    public String getRealm() {
        return realm;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getSessionUrl() {
        return sessionUrl;
    }

}
