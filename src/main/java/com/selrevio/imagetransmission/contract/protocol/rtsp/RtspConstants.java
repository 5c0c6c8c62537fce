/*
 * Holds fixed network endpoints and protocol values for the video link. Control endpoints, TCP
 * video endpoints and RTSP stream URLs are kept as strings, and UDP ports, reconnect timings and
 * camera indexes as ints.
 */
package com.selrevio.imagetransmission.contract.protocol.rtsp;

public class RtspConstants {

    /**
     * Control endpoints are "host:port" strings with no scheme, so callers must split or prefix
     * them themselves.
     */
    public static final String DEFAULT_RC_URL = "192.168.144.12:5864";//默认主地址
    public static final String VICE_RC_URL = "192.168.144.13:5864";//默认副地址
    public static final String AP_USB_RC_HOST = "192.168.42.1";
    public static final String AP_USB_RC_URL = "192.168.42.1:5864";// USB连接控制地址

    /**
     * 192.168.144.25:37256 是SDK视频流的地址。
     * 192.168.144.25:8554/main.264 是rtsp的地址。
     */

    public static final String DEFAULT_TCP_VIDEO_URL = "192.168.144.25:37256";
    /**
     * Each _VICE entry uses the same host as its partner and differs only in port, 37255 instead
     * of 37256.
     */
    public static final String DEFAULT_TCP_VIDEO_URL_VICE = "192.168.144.25:37255";
    public static final String SUB_TCP_VIDEO_URL = "192.168.144.26:37256";
    public static final String SUB_TCP_VIDEO_URL_VICE = "192.168.144.26:37255";
    public static final String VICE_TCP_VIDEO_URL = "192.168.144.11:37256";
    /**
     * Unlike the TCP entries, these are complete URLs with scheme, port and path.
     */
    public static final String DEFAULT_RTSP_VIDEO_URL1 = "rtsp://192.168.144.25:8554/main.264";//RTSP短地址的视频流读取
    public static final String DEFAULT_RTSP_VIDEO_URL2 = "rtsp://192.168.144.25:8554/second.264";//RTSP短地址的视频流读取
    public static final String DEFAULT_RTSP_VIDEO_URL3 = "rtsp://192.168.144.25:8554/profile0";//RTSP短地址的视频流读取
    public static final String DEFAULT_RTSP_VIDEO_URL4 = "rtsp://192.168.144.25:8554/profile1";//RTSP短地址的视频流读取

    public static final String DEFAULT_RTSP_VIDEO_URL5 = "rtsp://192.168.144.25:8554/ch01.264";//RTSP短地址的视频流读取

    public static final String CAMERA_UDP_UBOOT_IP = "192.168.144.25";
    public static final String AP_USB_TCP_VIDEO_URL = "192.168.42.1:37256";

    public static final String RTSP_VERSION = "RTSP/1.0";

    public static final String URL_REGEX = "rtsp://(\\S+.)+(:\\d+)*/*";

    /**
     * The camera's UDP source and target ports have the same value.
     */
    public static final int CAMERA_UDP_SOURCE_PORT = 37261;
    public static final int CAMERA_UDP_TARGET_PORT = 37261;
    public static final int RECONNECT_INTERVAL = 1000;
    public static final int RECONNECT_DELAY = 1000;

    /**
     * Camera indexes are counted from 1, not 0.
     */
    public static final int CAMERA_INDEX_FIRST = 1;
    public static final int CAMERA_INDEX_SECOND = 2;
}
