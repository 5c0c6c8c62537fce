/*
 * Holds what RtspResponse.parseSdp extracts from a session description: the video and audio
 * control track strings, and one RtpMap with the video payload type, mime name and rate.
 */
package app.rtsp2;

public class SdpInfo {
    private String audioTrack;
    private RtpMap rtpMap;
    private String sessionId;
    private String videoTrack;

    /**
     * Holds the parsed fields of an rtpmap attribute. Unset fields keep payload type 96 (the first
     * RTP dynamic payload type), a null mime and a sample rate of 0.
     */
    public static class RtpMap extends SdpBase {
        /**
         * Public, static and mutable; changing it alters the default for RtpMaps created
         * afterwards.
         */
        public static int defaultPayloadType = 96;
        private String mime;
        private int payloadType = defaultPayloadType;
        private long sampleRate;

        public RtpMap() {
            this.fieldName = "rtpmap";
        }

        public void setPayloadType(int payloadType) {
            this.payloadType = payloadType;
        }

        public void setMime(String mime) {
            this.mime = mime;
        }

        public void setSampleRate(long sampleRate) {
            this.sampleRate = sampleRate;
        }

        public int getPayloadType() {
            return this.payloadType;
        }

        public String getMime() {
            return this.mime;
        }

        @Override
        public String toString() {
            return "RtpMap{mFieldName='" + this.fieldName + '\'' + ", mPayloadType=" + this.payloadType + ", mMime='" + this.mime + '\'' + ", mSampleRate=" + this.sampleRate + '}';
        }
    }

    public String getVideoTrack() {
        return this.videoTrack;
    }

    public void setVideoTrack(String videoTrack) {
        this.videoTrack = videoTrack;
    }

    public void setAudioTrack(String audioTrack) {
        this.audioTrack = audioTrack;
    }

    public RtpMap getRtpMap() {
        return this.rtpMap;
    }

    public void setRtpMap(RtpMap rtpMap) {
        this.rtpMap = rtpMap;
    }

    @Override
    public String toString() {
        return "SDPInfo{mSessionId='" + this.sessionId + '\'' + ", mVideoTrack='" + this.videoTrack + '\'' + ", mAudioTrack='" + this.audioTrack + '\'' + ", mRtpMap='" + this.rtpMap + '\'' + '}';
    }

    /**
     * Supplies the fieldName that subclasses fill with their attribute name, as RtpMap does with
     * 'rtpmap'.
     */
    public static class SdpBase {
        protected String fieldName;
    }
}
