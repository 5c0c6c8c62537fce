// Stand-in for the camera's RTSP server (the video transmitter on the drone link), which cannot be had here: RTSP 1.0 on 127.0.0.1, H.264 over RTP interleaved on the RTSP connection.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers OPTIONS, DESCRIBE (one H.264 video track, payload type 96), SETUP (RTP/AVP/TCP
 * interleaved=0-1), PLAY, PAUSE and TEARDOWN; after PLAY it sends generated frames, 25 a second:
 * SPS and PPS as single NAL packets, then an IDR slice cut into FU-A fragments, the last one
 * carrying the marker bit. The slices are filler (not a decodable picture); each frame carries
 * its number in its first slice bytes. With malformed set it answers every request with a line
 * that is no RTSP status line.
 */
public class StandInRtspServer {
    static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1e, (byte) 0x8c, 0x68, 0x14, 0x1f, 0x20};
    static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    private static final int SLICE_SIZE = 3000;
    private static final int MAX_PAYLOAD = 1400;

    private final ServerSocket server;
    private volatile boolean malformed = false;
    private volatile boolean running = true;
    /** Requests seen, method by method, e.g. "OPTIONS DESCRIBE SETUP PLAY". */
    private final StringBuffer methods = new StringBuffer();
    private final AtomicInteger framesSent = new AtomicInteger();

    public StandInRtspServer(int port) throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
    }

    public StandInRtspServer start() {
        Thread t = new Thread(() -> {
            while (running) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> serve(s), "rtsp-standin-client");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "rtsp-standin");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public int port() {
        return server.getLocalPort();
    }

    public void setMalformed(boolean malformed) {
        this.malformed = malformed;
    }

    public String methods() {
        return methods.toString().trim();
    }

    public int framesSent() {
        return framesSent.get();
    }

    public void stop() throws IOException {
        running = false;
        server.close();
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String request;
            while ((request = readRequest(in)) != null) {
                String[] lines = request.split("\r\n");
                String method = lines[0].split(" ")[0];
                String cseq = header(lines, "CSeq");
                methods.append(method).append(' ');
                System.out.println("stand-in RTSP server: " + lines[0]);
                if (malformed) {
                    write(out, "this is not an RTSP reply\r\nat all, no status line here\r\n\r\n");
                    continue;
                }
                switch (method) {
                    case "OPTIONS":
                        write(out, reply(cseq, "Public: OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN\r\n", ""));
                        break;
                    case "DESCRIBE":
                        String sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=stand-in camera\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                                + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
                                + "a=fmtp:96 packetization-mode=1\r\na=control:trackID=0\r\n";
                        write(out, reply(cseq, "Content-Type: application/sdp\r\nContent-Length: "
                                + sdp.length() + "\r\n", sdp));
                        break;
                    case "SETUP":
                        write(out, reply(cseq, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n"
                                + "Session: 12345678;timeout=60\r\n", ""));
                        break;
                    case "PLAY":
                        write(out, reply(cseq, "Session: 12345678\r\nRange: npt=0.000-\r\n", ""));
                        Thread sender = new Thread(() -> sendFrames(socket, out), "rtsp-standin-rtp");
                        sender.setDaemon(true);
                        sender.start();
                        break;
                    default:
                        write(out, reply(cseq, "Session: 12345678\r\n", ""));
                        break;
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String reply(String cseq, String headers, String body) {
        return "RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n" + headers + "\r\n" + body;
    }

    private static String header(String[] lines, String name) {
        for (String l : lines) {
            if (l.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
                return l.substring(name.length() + 1).trim();
            }
        }
        return "0";
    }

    private static synchronized void write(OutputStream out, String text) throws IOException {
        synchronized (out) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /**
     * Reads one request up to its blank line; interleaved packets the client sends (RTCP reports)
     * are skipped. Null at the end of the stream.
     */
    private static String readRequest(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '$' && buf.size() == 0) {
                in.read();
                int len = (in.read() << 8) | in.read();
                in.readNBytes(len);
                continue;
            }
            buf.write(b);
            byte[] a = buf.toByteArray();
            int n = a.length;
            if (n >= 4 && a[n - 4] == '\r' && a[n - 3] == '\n' && a[n - 2] == '\r' && a[n - 1] == '\n') {
                return new String(a, StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private void sendFrames(Socket socket, OutputStream out) {
        int seq = 0;
        int ts = 0;
        try {
            // the reply to PLAY goes out on its own before the first packet
            Thread.sleep(100);
            while (running && !socket.isClosed()) {
                int n = framesSent.get();
                send(out, rtp(seq++, ts, false, SPS, 4, SPS.length - 4));
                send(out, rtp(seq++, ts, false, PPS, 4, PPS.length - 4));
                byte[] slice = new byte[SLICE_SIZE];
                slice[0] = 0x65;
                for (int i = 1; i < slice.length; i++) slice[i] = (byte) (i * 7 + n);
                slice[1] = (byte) (n >> 8);
                slice[2] = (byte) n;
                for (int off = 1; off < slice.length; off += MAX_PAYLOAD) {
                    int len = Math.min(MAX_PAYLOAD, slice.length - off);
                    boolean first = off == 1;
                    boolean last = off + len >= slice.length;
                    byte[] fu = new byte[2 + len];
                    fu[0] = (byte) ((slice[0] & 0xe0) | 28);
                    fu[1] = (byte) ((first ? 0x80 : 0) | (last ? 0x40 : 0) | (slice[0] & 0x1f));
                    System.arraycopy(slice, off, fu, 2, len);
                    send(out, rtp(seq++, ts, last, fu, 0, fu.length));
                }
                framesSent.incrementAndGet();
                ts += 3600;
                Thread.sleep(40);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private static byte[] rtp(int seq, int ts, boolean marker, byte[] payload, int off, int len) {
        byte[] p = new byte[12 + len];
        p[0] = (byte) 0x80;
        p[1] = (byte) ((marker ? 0x80 : 0) | 96);
        p[2] = (byte) (seq >> 8);
        p[3] = (byte) seq;
        p[4] = (byte) (ts >>> 24);
        p[5] = (byte) (ts >>> 16);
        p[6] = (byte) (ts >>> 8);
        p[7] = (byte) ts;
        p[8] = 0x12;
        p[9] = 0x34;
        p[10] = 0x56;
        p[11] = 0x78;
        System.arraycopy(payload, off, p, 12, len);
        return p;
    }

    private static void send(OutputStream out, byte[] packet) throws IOException {
        synchronized (out) {
            out.write(new byte[]{'$', 0, (byte) (packet.length >> 8), (byte) packet.length});
            out.write(packet);
            out.flush();
        }
    }

    /** Runs the stand-in on 127.0.0.1 at the given port (default 8554) until stopped. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8554;
        StandInRtspServer s = new StandInRtspServer(port).start();
        System.out.println("stand-in RTSP server on rtsp://127.0.0.1:" + s.port() + "/stream=0");
        Thread.currentThread().join();
    }
}
