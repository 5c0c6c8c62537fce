/*
 * Drives an RTSP session over a wireless port on top of BaseWrapper's read, process and write
 * loops. sendRequest queues a request and records its method. Chunks reaching processData before
 * playback are held back when short, matched as RTSP text into an RtspResponse, and dispatched by
 * the recorded method to the ControlListener. After a 200 reply to PLAY it starts a heartbeat
 * every 5000 ms and hands all later bytes straight to the parser instead of parsing text.
 */
package app.transport;

import android.text.TextUtils;

import com.selrevio.imagetransmission.contract.parser.WirelessRCParser;
import com.selrevio.imagetransmission.log.Logcat;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.rtsp.ControlListener;
import app.rtsp2.RtspHeaders;
import app.rtsp2.RtspRequest;
import app.rtsp2.RtspRequestPacket;
import app.rtsp2.RtspResponse;
import app.rtsp2.SdpInfo;
import protocol.ParseResult;
import usb.transport.WirelessPort;
import util.ByteUtils;

public class RtspWrapper extends BaseWrapper {
    /**
     * The patterns are compiled once and shared by all instances; their regex strings come from
     * RtspResponse and RtspHeaders.
     */
    private static Pattern responseHeadPattern = Pattern.compile(RtspResponse.statusLineRegex());
    private static Pattern headerPattern = Pattern.compile(RtspHeaders.headerPattern());
    private static Pattern bodyPattern = Pattern.compile(RtspResponse.headerBlockRegex());
    private volatile boolean isPlaying = false;
    /**
     * Volatile because sendRequest sets it on the caller's thread while packageData and
     * handleResponse read it on the processing thread.
     */
    private volatile String mWriteMethod = null;
    private ControlListener mControlListener;
    /**
     * Holds at most one short chunk; processData prepends it to the next chunk and then clears it.
     */
    private byte[] pendingData;

    public RtspWrapper(WirelessRCParser parser, WirelessPort connection) {
        super(parser, connection);
    }

    private void packageData(byte[] buffer) {
        // While playing, every chunk skips RTSP text parsing entirely.
        if (isPlaying) {
            mBaseParser.parse(buffer);
        } else if (buffer.length >= RtspResponse.responseHeaderLength()) {
            // Reached only when the chunk is at least responseHeaderLength() bytes; shorter chunks
            // wait in pendingData.
            String frameStr = new String(buffer, StandardCharsets.UTF_8);
            Logcat.d("RtspWrapper", "packagingData, str: " + frameStr + ", >>>>end...");

            RtspResponse response;
            Matcher head = responseHeadPattern.matcher(frameStr);
            if (!head.find()) {
                // No status line at all: reported as code 101, like a reply whose status line is
                // empty.
                if (mControlListener != null) {
                    mControlListener.onFailed(101, mWriteMethod, null);
                }
                return;
            }

            String headerStr = head.group();
            if (headerStr != null) {
                response = new RtspResponse();
                RtspResponse.parseStatusLine(response, headerStr);
                // Headers are matched against the whole text, not only what follows the status
                // line.
                Matcher header = headerPattern.matcher(frameStr);
                if (header.find()) {
                    String headStr = header.group();
                    Logcat.d("RtspWrapper", "get heard: " + headStr);
                    RtspResponse.parseHeaders(response, headStr);

                    // Removes the a=fmtp line before the body regex runs by cutting from the
                    // character before a=fmtp up to the CR ending that line, so "x\na=fmtp:96
                    // y\r\nz" becomes "x\nz".
                    int fmtpStart = frameStr.indexOf("a=fmtp");
                    if (fmtpStart != -1) {
                        int fmtpEnd = frameStr.indexOf("\r\n", fmtpStart);
                        frameStr = frameStr.substring(0, fmtpStart - 1) + frameStr.substring(fmtpEnd + 1);
                    }
                    Matcher body = bodyPattern.matcher(frameStr);
                    // A missing body is not an error; the response is handled with its status line
                    // and headers only.
                    if (body.find()) {
                        String bodyStr = body.group(0);
                        Logcat.d("RtspWrapper", "bodyStr: " + bodyStr);
                        RtspResponse.parseBody(response, bodyStr);
                    }
                    handleResponse(response);
                    return;
                } else {
                    Logcat.d("RtspWrapper", "head not found....");
                    if (mControlListener == null) return;

                    // A status line with no headers is reported as 102, together with the partly
                    // filled response.
                    mControlListener.onFailed(102, mWriteMethod, response);
                    return;
                }
            } else {
                if (mControlListener == null) return;

                mControlListener.onFailed(101, mWriteMethod, null);
                return;
            }
        } else {
            pendingData = buffer;
        }
    }

    /**
     * Does nothing until a request has been sent. Only a 200 is dispatched by method; any other
     * code goes to onFailed with the method and response.
     */
    private void handleResponse(RtspResponse response) {
        Logcat.d("RtspWrapper", "mWriteMethod: " + mWriteMethod);
        if (mWriteMethod != null) {
            int code = response.getStatusCode();
            if (code == 200) {
                Logcat.d("RtspWrapper", "get Response: " + response);
                switch (mWriteMethod) {
                    case "OPTIONS":
                        if (mControlListener != null) {
                            mControlListener.onOptions();
                        }
                        return;
                    case "DESCRIBE":
                        if (mControlListener != null) {
                            SdpInfo sdp = RtspResponse.parseSdp(response);
                            mControlListener.onDescribe(sdp);
                        }
                        return;
                    case "SETUP":
                        if (mControlListener != null) {
                            // Keeps only the part before the first ';', so a Session header of
                            // "12345678;timeout=60" reports "12345678"; a value without ';' passes
                            // through unchanged, and an empty or missing one is passed as is.
                            String session = response.getHeader("Session");
                            if (!TextUtils.isEmpty(session) && session.contains(";")) {
                                String[] ss = session.split(";");
                                if (ss.length > 0) session = ss[0];
                            }
                            mControlListener.onSetup(session);
                        }
                        return;
                    case "PLAY":
                        if (mControlListener != null) {
                            mControlListener.onPlay();
                        }
                        // Heartbeat every 5000 ms once playing; isPlaying is then set, so later
                        // chunks go straight to the parser.
                        startHeartbeat(5000);
                        isPlaying = true;
                        return;
                    case "PAUSE":
                        if (mControlListener != null) {
                            mControlListener.onPause();
                        }
                        // PAUSE and TEARDOWN break rather than return, so both fall through to
                        // clear isPlaying; OPTIONS, DESCRIBE, SETUP and unknown methods leave it
                        // unchanged.
                        break;
                    case "TEARDOWN":
                        if (mControlListener != null) {
                            mControlListener.onTeardown();
                        }
                        // Only TEARDOWN stops the heartbeat; PAUSE leaves it running.
                        stopHeartbeat();
                        break;
                    default:
                        return;
                }
                isPlaying = false;
            } else if (mControlListener != null) {
                mControlListener.onFailed(code, mWriteMethod, response);
            }
        }
    }

    @Override
    protected ParseResult newMessage() {
        return new RtspRequestPacket();
    }

    @Override
    public void enqueue(ParseResult data) {
        super.enqueue(data);
    }

    @Override
    public void release() {
        // Base release stops the loops first, then session state is cleared; with mWriteMethod
        // null, handleResponse ignores any reply still being processed.
        super.release();
        pendingData = null;
        mControlListener = null;
        mWriteMethod = null;
    }

    public void setListener(ControlListener listener) {
        mControlListener = listener;
    }

    public void sendRequest(RtspRequest request) {
        if (request == null) return;
        // Reuses a finished frame when it is an RtspRequestPacket, otherwise builds a new one.
        ParseResult requests = pollMessage();
        RtspRequestPacket packet = requests instanceof RtspRequestPacket ? (RtspRequestPacket) requests : new RtspRequestPacket();
        packet.setRequest(request);
        enqueue(packet);
        // Replies are reported under the method of the most recent sendRequest call.
        mWriteMethod = request.getMethod();
    }

    @Override
    protected void processData(byte[] buffer) {
        if (buffer == null) {
            Logcat.d("RtspWrapper", "buff = null !!! ");
            return;
        }
        if (pendingData != null) {
            // Joining here lets a reply split across reads be parsed as one, such as a fragment
            // shorter than the header length followed by the rest.
            buffer = ByteUtils.concat(pendingData, buffer);
            pendingData = null;
        }
        packageData(buffer);
    }
}
