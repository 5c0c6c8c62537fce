/*
 * Models an RTSP response and holds static helpers that parse one. Callers feed the status line,
 * the header lines and the body in separately. parseSdp then extracts the video and audio control
 * tracks and the video rtpmap from the body using precompiled regexes. The class also builds a
 * response's wire text and gives the fixed length of a minimal status line plus a CSeq header.
 */
package app.rtsp2;

import android.text.TextUtils;

import com.selrevio.imagetransmission.log.Logcat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RtspResponse extends RtspMessage {
    private static Pattern videoPattern = Pattern.compile(videoSectionRegex());
    private static Pattern originPattern = Pattern.compile(originRegex());
    private static Pattern mediaPattern = Pattern.compile(mediaSectionRegex());
    private static Pattern audioPattern = Pattern.compile(audioSectionRegex());
    private int statusCode;
    private String phrase;

    private static String audioSectionRegex() {
        // Greedy across lines, so the match runs from m=audio to the last a= line after it, even
        // across later m= sections.
        return "m=audio.+\r\n(.+\r\n)+a=.+\r\n";
    }

    private static String videoSectionRegex() {
        // Lines after m=video must not start with 'm', so the match stops before the next m=
        // section and ends at the last a= line before it.
        return "m=video.+\r\n([^m].+\r\n)*a=.+\r\n";
    }

    private static String originRegex() {
        return "(o=.+)";
    }

    public static String mediaSectionRegex() {
        // Starts at the first m= line and, through greedy backtracking, ends after the last a=
        // line in the text, so it spans every media section.
        return "m=.+\r\n(.+\r\n)*(a=.+\r\n)+";
    }

    public static String headerBlockRegex() {
        // Matches the empty line that ends the headers plus each non-empty line after it, which is
        // the body section.
        return "\r\n\r\n(.+\r\n)+";
    }

    public static String statusLineRegex() {
        // Group 1 is the status code, e.g. 401 from 'RTSP/1.0 401 Unauthorized'.
        return "RTSP/\\d.\\d (\\d+) .+";
    }

    public static int responseHeaderLength() {
        // The status line with its CRLF is 15 + 2 = 17 bytes; adding 9 from cseqHeaderLength makes
        // 26.
        return "RTSP/1.0 200 OK\r\n".getBytes().length + RtspHeaders.cseqHeaderLength();
    }

    /**
     * Splits on single spaces, so the phrase is only the third word: 'RTSP/1.0 404 Not Found'
     * gives the phrase 'Not'. A non-numeric second word throws NumberFormatException.
     */
    public static void parseStatusLine(RtspResponse response, String statusLine) {
        if (!TextUtils.isEmpty(statusLine)) {
            String[] arr = statusLine.split(" ");
            int length = arr.length;
            if (length > 0) {
                if (response == null) {
                    response = new RtspResponse();
                }
                response.setVersion(arr[0]);
            }
            if (length > 1) {
                response.setStatusCode(Integer.parseInt(arr[1]));
            }
            if (length > 2) {
                response.setPhrase(arr[2]);
            }
        }
    }

    public static void parseBody(RtspResponse response, String body) {
        if (!TextUtils.isEmpty(body)) {
            response.setBody(body);
        }
    }

    public static void parseHeaders(RtspResponse response, String headers) {
        if (!TextUtils.isEmpty(headers)) {
            // Splits on the platform line separator, and trim removes any leftover CR from each
            // value. Lines without ': ' are skipped, and only the text between the first ': ' and
            // any second one is kept.
            String[] arr = headers.split(System.lineSeparator());
            for (String s : arr) {
                String[] keyValue = s.split(": ");
                if (keyValue.length > 1) {
                    String value = keyValue[1].trim();
                    response.addHeader(keyValue[0], value);
                }
            }
        }
    }

    /**
     * Returns null only for a null response or an empty body. Otherwise it returns an SdpInfo
     * whose fields stay unset for anything not found.
     */
    public static SdpInfo parseSdp(RtspResponse response) {
        if (response == null || TextUtils.isEmpty(response.getBody())) {
            return null;
        }
        String sdpInfoStr = response.getBody();
        SdpInfo sdpInfo = new SdpInfo();
        // Only the first media block is searched, and the video and audio sections are then looked
        // for inside it.
        Matcher mediaMatcher = mediaPattern.matcher(sdpInfoStr);
        if (mediaMatcher.find()) {
            String mediaInfo = mediaMatcher.group();
            Logcat.d("RtspResponse", "mediaInfo: " + mediaInfo);
            Matcher videoMatcher = videoPattern.matcher(mediaInfo);
            if (videoMatcher.find()) {
                String videoInfoStr = videoMatcher.group();
                Logcat.d("RtspResponse", "videoInfoStr: " + videoInfoStr);
                int controlIndex = videoInfoStr.indexOf("a=control:");
                Logcat.d("RtspResponse", "controlIndex: " + controlIndex);
                if (controlIndex != -1) {
                    // Takes the text after a=control: up to the next line separator, e.g.
                    // 'a=control:trackID=1' gives 'trackID=1'.
                    String videoTrack = videoInfoStr.substring("a=control:".length() + controlIndex, videoInfoStr.indexOf(System.lineSeparator(), controlIndex)).trim();
                    Logcat.d("RtspResponse", "videoTrack: " + videoTrack);
                    sdpInfo.setVideoTrack(videoTrack);
                } else {
                    Logcat.d("RtspResponse", "a=control: not found in audio info");
                }
                int rtpmapIndex = videoInfoStr.indexOf("a=rtpmap:");
                if (rtpmapIndex != -1) {
                    // For example, 'a=rtpmap:96 H264/90000' gives payload type 96, mime H264 and
                    // sample rate 90000. Any missing part keeps the RtpMap default.
                    String rtpMapInfo = videoInfoStr.substring("a=rtpmap:".length() + rtpmapIndex, videoInfoStr.indexOf(System.lineSeparator(), rtpmapIndex)).trim();
                    Logcat.d("RtspResponse", "rtpMap: " + rtpMapInfo);
                    if (!TextUtils.isEmpty(rtpMapInfo)) {
                        String[] rtpmapArr = rtpMapInfo.split(" ");
                        int rtpmapArrLen = rtpmapArr.length;
                        SdpInfo.RtpMap rtpMap = new SdpInfo.RtpMap();
                        if (rtpmapArrLen > 0) {
                            rtpMap.setPayloadType(Integer.parseInt(rtpmapArr[0]));
                        }
                        if (rtpmapArrLen > 1) {
                            String[] mimeArr = rtpmapArr[1].split("/");
                            int mimeArrLen = mimeArr.length;
                            if (mimeArrLen > 0) {
                                rtpMap.setMime(mimeArr[0]);
                            }
                            if (mimeArrLen > 1) {
                                rtpMap.setSampleRate(Long.parseLong(mimeArr[1]));
                            }
                        }
                        sdpInfo.setRtpMap(rtpMap);
                    }
                }
            } else {
                Logcat.d("RtspResponse", "video info not found!!!");
            }
            // Audio yields only its control track; no rtpmap is read for it.
            Matcher audioMatcher = audioPattern.matcher(mediaInfo);
            if (audioMatcher.find()) {
                String audioInfoStr = audioMatcher.group();
                int controlIndex = audioInfoStr.indexOf("a=control:");
                if (controlIndex != -1) {
                    String audioTrack = audioInfoStr.substring("a=control:".length() + controlIndex, audioInfoStr.indexOf(System.lineSeparator(), controlIndex)).trim();
                    Logcat.d("RtspResponse", "audioTrack: " + audioTrack);
                    sdpInfo.setAudioTrack(audioTrack);
                } else {
                    Logcat.d("RtspResponse", "a=control: not found in audio info");
                }
            } else {
                Logcat.d("RtspResponse", "audio info not found!!!");
            }
        } else {
            Logcat.d("RtspResponse", "media info not found!!!");
        }
        Logcat.d("RtspResponse", "parsed sdpInfo: " + sdpInfo);
        return sdpInfo;
    }

    @Override
    public byte[] toBytes() {
        // Uses the platform default charset, unlike the UTF-8 used by RtspRequest.
        return buildStatusLine().getBytes();
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setPhrase(String phrase) {
        this.phrase = phrase;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    /**
     * Builds the status line, the headers and then the blank line; the body is not included.
     */
    protected String buildStatusLine() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.version).append(" ");
        builder.append(this.statusCode).append(" ");
        builder.append(this.phrase).append("\r\n");
        builder.append(this.headers.toHeaderString());
        builder.append("\r\n");
        return builder.toString();
    }

    @Override
    public String toString() {
        return "RtspResponse{mCode=" + this.statusCode + ", mPhrase='" + this.phrase + '\'' + ", mRtspHead=" + this.headers + ", mVersion='" + this.version + '\'' + '}';
    }
}
