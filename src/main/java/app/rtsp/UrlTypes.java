package app.rtsp;

/**
 * Tells the two kinds of stream address apart: "rtsp://host:port/path" or a plain "host:port" of
 * the TCP stream.
 */
class UrlTypes {

    private UrlTypes() {
    }

    static boolean isTcpUrl(String url) {
        return url != null && !url.startsWith("rtsp://");
    }
}
