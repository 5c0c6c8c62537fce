/*
 * Runs a request-and-acknowledge protocol with a connected device: commands encoded by PacketCodec
 * go out through the ByteWriter, and incoming bytes pass through onData into codec.feed, which
 * calls back onEvent or onPacket for each parsed message. onEvent switches on the message type,
 * updates shared state such as link status, calibration ranges and transfer progress, and forwards
 * records to the EventListener. Several multi-step transfers are driven by replies plus timeouts
 * posted to a main-looper Handler: a queue of packets that each wait for an acknowledgement,
 * waypoint upload one point at a time, 128-byte chunk upload, segment upload, paged session
 * download, numbered time-record queries and paged mission-batch reading. A five-second watchdog
 * message is re-armed on every event, and if it fires the link is treated as closed.
 */
package app.protocol;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.data.ByteCodec;
import app.data.LogFile;
import app.gps.TrackPoint;
import app.gps.TrackStyle;
import app.connection.ConnectionCallbacks;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts both as the byte processor fed by the connection and as the parse listener that PacketCodec
 * calls back. Its reply handling and the MessageHandler timeouts read and write the same fields.
 */
public final class MissionUploader implements ConnectionCallbacks.ByteProcessor, Protocol.ParseListener {
    /**
     * Encodes every outgoing command and parses incoming bytes in onData. The watchdog resets it
     * when the device goes silent.
     */
    private final PacketCodec codec;
    /**
     * Sink for all outgoing bytes. When it is null, send drops the data silently.
     */
    private final ConnectionCallbacks.ByteWriter listener;
    /**
     * Sent back inside the two-byte command that answers events of type 1.
     */
    private int protocolVersion = 1;
    /**
     * Blocks of the current chunk upload, each exactly 128 bytes. The list entry at index i goes
     * out as block number i + 1.
     */
    private final ArrayList<byte[]> chunks = new ArrayList<>(8192);
    /**
     * Packets waiting for acknowledgement, in FIFO order. Only the head is on the wire, and reply
     * handling compares a key computed from the reply with the head's length field.
     */
    private final ArrayList<Protocol.Frame> pendingPackets = new ArrayList<>(64);
    /**
     * Number of 1-second timeouts for the current queue head. It is reset whenever a new head is
     * sent, and at five the whole queue is dropped.
     */
    private int retryCount = 0;
    /**
     * Set by cancelChunkUpload and cleared by startChunkUpload. While it is set, chunk and segment
     * replies and timeouts do nothing.
     */
    private boolean paused = false;
    /**
     * Set by stopSessionDownload. Later session acknowledgements and timeouts then discard the
     * session instead of continuing it.
     */
    private boolean stopped = false;
    /**
     * Set by cancelMission. It stops both the waypoint replies and the resend timer from sending
     * further points.
     */
    protected boolean missionCancelled = false;
    private final StartHandler startHandler = new StartHandler(this);
    private final MessageHandler messageHandler = new MessageHandler(this);
    protected final EventListener deviceLink;
    private byte ackEnabled = 1;
    private byte mode = 0;
    /**
     * Becomes true on a DevInfo of devType 12 or an event of type 51. It is cleared by the
     * watchdog, or by a status event arriving more than 10 s after the last link event. For
     * aircraft type 15, scaleChannelValue uses it to pick between two ranges.
     */
    boolean linked = false;
    /**
     * Time of the last event that set linked. The value 0 means none has arrived, which disables
     * the 10-second staleness check.
     */
    private long lastLinkTime = 0L;
    private long lastCheckTime = 0L;
    /**
     * Read from calibration index 42. It selects which calibrated range the channel and navigation
     * scaling use.
     */
    private int aircraftType = 0;
    /**
     * The eight min/max pairs default to 1000 and 2000. Calibration events overwrite them, and any
     * zero read falls back to these defaults.
     */
    private int paramMaxA = 2000;
    private int paramMinA = 1000;
    private int paramMaxB = 2000;
    private int paramMinB = 1000;
    private int paramMaxC = 2000;
    private int paramMinC = 1000;
    private int paramMaxD = 2000;
    private int paramMinD = 1000;
    /**
     * Set from the version event. It chooses sync-payload framing in sendPayload and the form of
     * the session page request.
     */
    public boolean useNewProtocol = false;
    private boolean starting = false;
    /**
     * Session page expected next, starting at 1. Only an acknowledgement carrying this page number
     * is stored.
     */
    private int currentStep = 0;
    /**
     * First step passed to startSessionDownloadAt. It is reused by every new-protocol page
     * re-request and by stopSessionDownload.
     */
    private int startStep = 0;
    /**
     * Command byte given to encodeMarkPoint for every waypoint of the current upload: 40 for
     * wayline missions, 49 or 50 for the variants built by buildWaypoints.
     */
    private byte missionType = 0;
    private byte commandId = 0;
    /**
     * Number of the next time record to request, starting at 1. It advances only when a record
     * carrying this number arrives.
     */
    private int sequence = 1;
    /**
     * Time-record timeouts counted by message 112. It is reset only when it reaches five.
     */
    private int retries = 0;
    /**
     * Throttle for session page requests. A request within 800 ms of the previous one is skipped,
     * and the page timeout clears this field to force a resend.
     */
    private long lastSendTime = 0L;
    /**
     * Counts events of type 1 in a cycle of six.
     */
    private int errorCount = 0;
    /**
     * Highest chunk block number acknowledged so far. Because block n sits at list index n - 1,
     * this value is also the list index of the next chunk to send, and the chunk timeout resends
     * exactly that one.
     */
    private int lastSentIndex = 0;
    private List<IntArrayRecord> segments;
    private List<MixedRecord> waypoints;
    private int segmentIndex;
    /**
     * Position inside the current segment's values. It advances by 128 per acknowledged packet.
     */
    private int segmentOffset;
    /**
     * Packet number sent with each segment packet. It grows by one per acknowledged packet and is
     * not reset when the next segment starts.
     */
    private int packetCount;
    private int waypointIndex;
    /**
     * Set from the version event. Mission-batch events are handled only once it differs from its
     * initial value, and each new session download stores its chunks under this key.
     */
    private String sessionKey = "";
    private TimeSyncTask session;
    /**
     * Batch being filled page by page. It is replaced when an incoming batch has a different
     * status.
     */
    private FrameBatch currentMission = null;
    private FrameParser frameParser = null;
    /**
     * Page requested next from the current batch. The value 0 is sent once after the last page,
     * without a follow-up timeout.
     */
    private int uploadPage = 0;
    /**
     * Throttle time for sendUploadStatus, with the same 800 ms rule as lastSendTime.
     */
    private long lastRetryTime = 0L;
    /**
     * Latest DevInfo per label: a newer one with the same label replaces the old entry.
     * publishDeviceInfo hands out this same map instance.
     */
    private ConcurrentHashMap<String, DevInfo> pendingReplies;

    public MissionUploader(int codecType, int protocolVersion, EventListener deviceLink,
            ConnectionCallbacks.ByteWriter listener) {
        this.deviceLink = deviceLink;
        this.listener = listener;
        this.protocolVersion = protocolVersion;
        this.codec = new PacketCodec(codecType);
        // Arms the watchdog at once, so onClose fires if no event at all arrives within the first
        // five seconds.
        this.messageHandler.sendEmptyMessageDelayed(1000, 5000L);
        this.pendingReplies = new ConcurrentHashMap<>();
    }

    /**
     * Splits the data into frames of at most 255 bytes. For example, 600 bytes go out as 255, 255
     * and 90. A length of 0 sends nothing.
     */
    public void sendPayload(byte[] data, int length) {
        if (!this.useNewProtocol) {
            this.sendLegacyPayload(data, length);
            return;
        }
        int offset = 0;
        while (length > 0) {
            int size = Math.min(length, 255);
            this.send(this.codec.encodeSyncPayload(data, offset, size));
            length -= size;
            offset += size;
        }
    }

    /**
     * Same 255-byte splitting as sendPayload, but each piece is framed by buildDataPacket.
     */
    public void sendLegacyPayload(byte[] data, int length) {
        int offset = 0;
        while (length > 0) {
            int size = Math.min(length, 255);
            this.send(this.codec.buildDataPacket(data, offset, size));
            length -= size;
            offset += size;
        }
    }

    @Override
    public void onEvent(byte type, Object data) {
        // any event keeps the link watchdog from firing
        this.messageHandler.removeMessages(1000);
        this.messageHandler.sendEmptyMessageDelayed(1000, 5000L);
        // Cases that return skip the final forwarding. Cases that break, and unlisted types, fall
        // through to the end, where the raw data object is forwarded to deviceLink.
        switch (type) {
            case -106:
                // After stopSessionDownload, a late page acknowledgement only cancels the page
                // timer and drops the session.
                if (this.stopped) {
                    this.messageHandler.removeMessages(100);
                    this.session = null;
                } else {
                    this.handleAck((PacketCodec.AckPacket) data);
                }
                return;
            case -105: {
                TimeRecord record = (TimeRecord) data;
                // A record with hour 0 cancels the retry timer even when its number is not the one
                // expected.
                if (record.hour == 0) {
                    this.messageHandler.removeMessages(112);
                }
                // Only the record whose year equals the expected sequence is accepted, and its day
                // field is the last number to ask for. For example, with sequence 3 and day 5, the
                // record is forwarded, sequence becomes 4 and record 4 is requested; after record
                // 5, sequence 6 exceeds 5 and the query ends.
                if (this.sequence == record.year) {
                    this.messageHandler.removeMessages(112);
                    this.deviceLink.onRecord(record);
                    ++this.sequence;
                    if (this.sequence <= record.day) {
                        this.requestTimeRecord();
                    }
                }
                return;
            }
            case -102:
                if (!this.sessionKey.equals("")) {
                    FrameBatch batch = (FrameBatch) data;
                    // A batch with the same status as the current one keeps the pages read so far,
                    // so repeats only resend the page request, subject to the 800 ms throttle. A
                    // new status restarts at page 1 with a fresh parser.
                    if (this.currentMission == null || batch.status != this.currentMission.status) {
                        this.currentMission = batch;
                        this.frameParser = new FrameParser(batch.satellites);
                        this.uploadPage = 1;
                    }
                    this.sendUploadStatus();
                }
                return;
            case -101:
                // Page replies are ignored until a batch has started.
                if (this.currentMission != null) {
                    this.handleUploadAck((PacketCodec.AckPacket) data);
                }
                return;
            case 1: {
                PacketCodec.ControlPacket ticket = (PacketCodec.ControlPacket) data;
                this.deviceLink.onRecord(new CountHolder(ticket.value));
                // Events one to five each answer with the two-byte command and republish device
                // info. The sixth sends command 10 instead and restarts the count at zero.
                ++this.errorCount;
                if (this.errorCount < 6) {
                    this.send(this.codec.encodeTwoByteCmd(this.ackEnabled, this.protocolVersion, this.mode));
                    this.publishDeviceInfo();
                } else if (this.errorCount == 6) {
                    this.send(this.codec.encodeByteCommand((byte) 10, 0));
                    this.publishDeviceInfo();
                    this.errorCount = 0;
                }
                return;
            }
            case 3: {
                ExtendedStatus info = (ExtendedStatus) data;
                // A status is forwarded when its gpsState is below 2 or the codec accepts its
                // coordinates.
                if (info.gpsState < 2 || this.codec.isValidCoord(info.latitude, info.longitude)) {
                    this.deviceLink.onRecord(info);
                }
                // The assignment inside the condition updates lastCheckTime only when a link event
                // has been seen. The link counts as lost when more than 10000 ms have passed since
                // then.
                if (this.lastLinkTime != 0L
                        && (this.lastCheckTime = System.currentTimeMillis()) - this.lastLinkTime > 10000L) {
                    this.linked = false;
                }
                return;
            }
            case 12: {
                PositionRecord position = (PositionRecord) data;
                this.deviceLink.onRecord(position);
                // Each position record is answered with a type-12 status carrying its satellites
                // value.
                byte[] reply = this.codec.encodeStatus((byte) 12, position.satellites, 0);
                Log.v("uploader", "msgId: " + type + "  data: " + ByteCodec.toHex(reply));
                this.send(reply);
                return;
            }
            case 16: {
                ValueData value = (ValueData) data;
                // This case and type 24 echo a type-specific status back and then fall through to
                // forwarding.
                this.send(this.codec.encodeStatus((byte) 16, (short) value.satellites, 0));
                break;
            }
            case 24: {
                ShortQuad quad = (ShortQuad) data;
                this.send(this.codec.encodeStatus((byte) 24, quad.first, 0));
                break;
            }
            case 27: {
                // The record is forwarded before it is stored, and it is stored whatever its
                // devType. Only devType 12 refreshes the link.
                this.deviceLink.onRecord(data);
                DevInfo info = (DevInfo) data;
                this.pendingReplies.put(info.label(), info);
                if (info.devType != 12) {
                    return;
                }
                this.linked = true;
                this.lastLinkTime = System.currentTimeMillis();
                return;
            }
            case 30: {
                CalibrationEvent calibration = (CalibrationEvent) data;
                // The calibration object gets the current link flag before it is forwarded at the
                // end of the switch.
                calibration.setLinked(this.linked);
                this.aircraftType = calibration.getInt(42);
                this.paramMaxA = calibration.getInt(55);
                this.paramMinA = calibration.getInt(31);
                this.paramMaxB = calibration.getInt(48);
                this.paramMinB = calibration.getInt(47);
                this.paramMaxC = calibration.getInt(82);
                this.paramMinC = calibration.getInt(81);
                this.paramMaxD = calibration.getInt(46);
                this.paramMinD = calibration.getInt(45);
                // A zero read for any bound falls back to the default minimum of 1000 or maximum
                // of 2000. This keeps every range in the scaling methods non-empty when
                // calibration carries zeros.
                if (this.paramMinC == 0.0F) {
                    this.paramMinC = 1000;
                }
                if (this.paramMinA == 0.0F) {
                    this.paramMinA = 1000;
                }
                if (this.paramMinB == 0.0F) {
                    this.paramMinB = 1000;
                }
                if (this.paramMinD == 0.0F) {
                    this.paramMinD = 1000;
                }
                if (this.paramMaxC == 0.0F) {
                    this.paramMaxC = 2000;
                }
                if (this.paramMaxA == 0.0F) {
                    this.paramMaxA = 2000;
                }
                if (this.paramMaxB == 0.0F) {
                    this.paramMaxB = 2000;
                }
                if (this.paramMaxD == 0.0F) {
                    this.paramMaxD = 2000;
                }
                break;
            }
            case 35: {
                VersionInfo version = (VersionInfo) data;
                this.sessionKey = version.protocol;
                this.useNewProtocol = version.isNewVersion();
                this.deviceLink.onRecord(version);
                return;
            }
            case 41:
                // This event acknowledges the queue head unconditionally: the retry timer is
                // cancelled and message 4 advances the queue.
                this.messageHandler.removeMessages(105);
                this.messageHandler.sendEmptyMessage(4);
                break;
            case 51:
                this.deviceLink.onRecord(data);
                this.linked = true;
                this.lastLinkTime = System.currentTimeMillis();
                return;
            case 20: {
                ByteShortPair pair = (ByteShortPair) data;
                // Only kinds 1 and 2 are forwarded; other kinds are dropped.
                if (pair.kind == 1 || pair.kind == 2) {
                    this.deviceLink.onRecord(pair);
                }
                return;
            }
            case 21: {
                // Status replies are dispatched on their kind. Several kinds acknowledge a
                // specific transfer step, and the rest may acknowledge the head of pendingPackets.
                PacketCodec.StatusPacket reply = (PacketCodec.StatusPacket) data;
                byte kind = reply.kind;
                if (kind == 22) {
                    this.deviceLink.onRecord(new QuadRecord(kind, reply.count, reply.total, reply.extra));
                    return;
                }
                if (kind == 30) {
                    if (!this.pendingPackets.isEmpty()) {
                        Protocol.Frame head = this.pendingPackets.get(0);
                        // For kind 30, the key combines the kind in the high 16 bits with the
                        // count. For example, count 5 gives 0x1E0005. A match advances the queue,
                        // and a new request 30 is sent either way.
                        int key = kind == 30 || kind == 31 || kind == 23 ? kind << 16 | reply.count & 0xffff : kind;
                        if (key == head.length) {
                            this.messageHandler.removeMessages(105);
                            this.messageHandler.sendEmptyMessage(4);
                        }
                    }
                    this.sendRequest30();
                    return;
                }
                if (kind == 40 || kind == 49 || kind == 50) {
                    // a waypoint was accepted: report progress and send the next one
                    this.messageHandler.removeMessages(101);
                    if (this.missionCancelled) {
                        return;
                    }
                    if (this.waypoints != null) {
                        // Progress is reported as the acknowledged count against the total. For
                        // example, with 3 waypoints, replies for points 1 and 2 send the next
                        // point, and the reply for point 3 only reports 3 of 3.
                        this.deviceLink.onRecord(new PairRecord(reply.count, this.waypoints.size()));
                        if (++this.waypointIndex < this.waypoints.size()) {
                            this.sendCurrentWaypoint();
                        }
                    }
                    return;
                }
                switch (kind) {
                    // The device accepted the chunk-upload start: its retry timer stops, the
                    // acknowledged count restarts at 0 and the first block goes out.
                    case -56:
                        this.messageHandler.removeMessages(102);
                        if (this.paused) {
                            return;
                        }
                        this.lastSentIndex = 0;
                        this.deviceLink.onRecord(new PairRecord(1, 1));
                        this.sendChunk(0);
                        return;
                    case -55: {
                        if (this.paused) {
                            this.messageHandler.removeMessages(103);
                            return;
                        }
                        short index = reply.count;
                        // Only an acknowledgement newer than the last one moves on; duplicate or
                        // older ones are ignored. With 3 chunks, an acknowledgement for block 1
                        // sends list index 1 (block 2), and an acknowledgement for block 3 sends
                        // the end packet instead.
                        if (index > this.lastSentIndex) {
                            this.lastSentIndex = index;
                            this.deviceLink.onRecord(new SlotRecord(index - 1, this.chunks.size(), false));
                            this.messageHandler.removeMessages(103);
                            if (index < this.chunks.size()) {
                                this.sendChunk(index);
                                return;
                            }
                            this.sendChunkUploadEnd();
                        }
                        return;
                    }
                    case -54:
                        // The end packet was acknowledged, and the upload is reported complete.
                        this.messageHandler.removeMessages(104);
                        if (this.paused) {
                            return;
                        }
                        this.deviceLink.onRecord(new SlotRecord(this.chunks.size(), this.chunks.size(), false));
                        return;
                    case 42:
                        // The segment header was acknowledged, so the first segment packet goes
                        // out.
                        this.messageHandler.removeMessages(110);
                        if (this.paused) {
                            return;
                        }
                        this.sendSegmentPacket();
                        return;
                    case 43:
                        // Each packet acknowledgement moves on through advanceSegment. Progress is
                        // reported only while segments remain, because advanceSegment reports
                        // completion itself.
                        this.messageHandler.removeMessages(111);
                        if (this.paused || this.segments == null || this.advanceSegment()) {
                            return;
                        }
                        this.deviceLink.onRecord(new PairRecord(this.segmentIndex, this.segments.size()));
                        return;
                    // These kinds fall through to the shared handling below, and any other kind is
                    // dropped without forwarding.
                    case 23:
                    case 31:
                    case 33:
                    case -53:
                    case 12:
                    case 13:
                    case 14:
                    case 41:
                        break;
                    default:
                        return;
                }
                if (kind == 23) {
                    short code = reply.count;
                    // A kind-23 reply is forwarded as an IntQuad for some codes and as a
                    // QuadRecord for others. Codes in neither list are not forwarded here.
                    if (code == 14 || code == 20 || code == 21 || code == 24 || code == 23) {
                        this.deviceLink.onRecord(new IntQuad(23, code, reply.total, reply.extra));
                    }
                    if (code == 11 || code == 22 || code == 15) {
                        this.deviceLink.onRecord(new QuadRecord(reply.kind, code, reply.total, reply.extra));
                    }
                }
                if (kind == 23 || kind == 22) {
                    this.deviceLink.onRecord(new PairRecord(reply.total, 100));
                }
                if (!this.pendingPackets.isEmpty()) {
                    Protocol.Frame head = this.pendingPackets.get(0);
                    // Kinds 30, 31 and 23 carry the kind in the high 16 bits and the count in the
                    // low 16; other kinds use the kind alone. For example, enqueueSwitch(4) queues
                    // key 0x170004, which a kind-23 reply with count 4 matches.
                    int key = kind != 30 && kind != 31 && kind != 23 ? kind : kind << 16 | reply.count & 0xffff;
                    if (key == head.length) {
                        this.deviceLink.onRecord(new QuadRecord(kind, reply.count, reply.total, reply.extra));
                        this.messageHandler.removeMessages(105);
                        this.messageHandler.sendEmptyMessage(4);
                        return;
                    }
                }
                return;
            }
            default:
                break;
        }
        this.deviceLink.onRecord(data);
    }

    @Override
    public void onPacket(byte type, Object data) {
        // Parsed packets are passed straight to the listener's onEvent, without any state change
        // here.
        this.deviceLink.onEvent(data);
    }

    @Override
    public byte[] onData(byte[] data) {
        // The codec calls back onEvent or onPacket on this object for each message it completes.
        // The null return means no reply bytes are produced here.
        this.codec.feed(data, this);
        return null;
    }

    protected void send(byte[] data) {
        if (this.listener != null) {
            this.listener.write(data);
        }
    }

    /**
     * Moves 128 values forward. Past the end of a segment it moves to the next segment at offset
     * 0. For example, with 300 values the offsets go 0, 128, 256 and then 384, which ends that
     * segment. After the last segment it reports size of size and returns true without sending
     * anything.
     */
    private boolean advanceSegment() {
        this.segmentOffset += 128;
        ++this.packetCount;
        boolean finished = false;
        IntArrayRecord segment = this.segments.get(this.segmentIndex);
        if (this.segmentOffset >= segment.values.length) {
            ++this.segmentIndex;
            int size = this.segments.size();
            if (this.segmentIndex >= size) {
                this.deviceLink.onRecord(new PairRecord(size, size));
                finished = true;
            } else {
                this.segmentOffset = 0;
            }
        }

        if (!finished) {
            this.sendSegmentPacket();
        }

        return finished;
    }

    private void sendSegmentPacket() {
        IntArrayRecord segment = this.segments.get(this.segmentIndex);
        // The segment number sent is 1-based. The 2-second timer resends this packet unless its
        // acknowledgement cancels the timer first.
        this.send(this.codec.encodeIntArrayPacket(segment.id + 1, this.packetCount, segment.values, this.segmentOffset));
        this.messageHandler.sendEmptyMessageDelayed(111, 2000L);
    }

    private void sendSegmentHeader() {
        // The total is the sum of all segment lengths. The count comes from the last segment and
        // stays 5 only when the list is empty.
        int total = 0;
        int count = 5;
        for (IntArrayRecord segment : this.segments) {
            total += segment.values.length;
            count = segment.count;
        }

        this.send(this.codec.encodeSpeedPacket(count, 1.0F, total));
        this.messageHandler.sendEmptyMessageDelayed(110, 2000L);
    }

    private void sendUploadStatus() {
        long now = System.currentTimeMillis();
        // Requests within 800 ms of the previous one are dropped. A resend timer is armed only for
        // real pages, not for the closing page 0.
        if (now > this.lastRetryTime + 800L) {
            this.lastRetryTime = now;
            this.messageHandler.removeMessages(106);
            this.send(this.codec.encodeByteShort((byte) -101, this.uploadPage));
            if (this.uploadPage > 0) {
                this.messageHandler.sendEmptyMessageDelayed(106, 2000L);
            }
        }
    }

    private void sendCurrentWaypoint() {
        // Requires waypointIndex to lie inside waypoints. The id is 1-based and the code is the
        // total number of points, so the device sees, for example, 2 of 5.
        MixedRecord waypoint = this.waypoints.get(this.waypointIndex);
        PacketCodec.MarkPoint settings = new PacketCodec.MarkPoint();
        settings.id = (short) (this.waypointIndex + 1);
        settings.code = (short) this.waypoints.size();
        settings.longitude = waypoint.longitude;
        settings.latitude = waypoint.latitude;
        settings.height = waypoint.height;
        settings.speed = waypoint.speed;
        settings.index = waypoint.flagC;
        settings.groupId = waypoint.shortA;
        settings.level = waypoint.flagB;
        settings.flag = waypoint.shortB;
        settings.elevation = waypoint.elevation;
        settings.extra = waypoint.heightType;
        this.send(this.codec.encodeMarkPoint(this.missionType, settings));
        // Resends the same point after 2 s unless its acknowledgement arrives first.
        this.messageHandler.sendEmptyMessageDelayed(101, 2000L);
    }

    public void sendControl5() {
        this.send(this.codec.encodeByteShortB((byte) 5, 0));
    }

    public void enqueueSwitch4(int value) {
        this.enqueueSwitchPacket(4, this.codec.encodeSwitchCmd((byte) 4, value));
    }

    public void sendRequest35And26() {
        this.send(this.codec.encodeByteCommand((byte) 35, 0));
        this.send(this.codec.encodeByteCommand((byte) 26, 0));
    }

    /**
     * The stopped flag makes later acknowledgements and timeouts discard the session. The stop
     * command sends startStep with -1.
     */
    public void stopSessionDownload() {
        this.stopped = true;
        this.messageHandler.removeMessages(100);
        this.send(this.codec.encodeTripleCommand((byte) -106, this.startStep, -1));
        this.session = null;
    }

    /**
     * Every download starts at page 1 into a new session stored under the current sessionKey. If
     * the previous page request was less than 800 ms ago, nothing is sent and no timeout is armed.
     */
    public void startSessionDownload(boolean starting) {
        this.starting = starting;
        this.currentStep = 1;
        this.stopped = false;
        this.session = new TimeSyncTask(this.sessionKey);
        this.deviceLink.onRecord(new PairRecord(1, 1));
        this.requestSessionPage();
    }

    /**
     * Drops the pending chunks and all chunk timers. The paused flag makes any replies still in
     * flight do nothing.
     */
    public void cancelChunkUpload() {
        this.paused = true;
        this.messageHandler.removeMessages(102);
        this.messageHandler.removeMessages(103);
        this.messageHandler.removeMessages(104);
        this.chunks.clear();
    }

    /**
     * Like startSessionDownload, but the request names a starting step, which later re-requests
     * reuse through startStep.
     */
    public void startSessionDownloadAt(int step) {
        this.currentStep = 1;
        this.startStep = step;
        this.stopped = false;
        this.session = new TimeSyncTask(this.sessionKey);
        this.deviceLink.onRecord(new PairRecord(1, 1));
        this.requestSessionPageFrom(step);
    }

    /**
     * Clears the point list as well as stopping the resend timer. The flag stays set until the
     * next upload resets it.
     */
    public void cancelMission() {
        this.missionCancelled = true;
        this.messageHandler.removeMessages(101);
        if (this.waypoints != null) {
            this.waypoints.clear();
        }
    }

    public void sendRequest48() {
        this.send(this.codec.encodeByteCommand((byte) 48, 0));
    }

    public void sendPairValueUnset(float value) {
        this.send(this.codec.encodePair(value, -1.0F));
    }

    public void sendControl60(int value) {
        this.send(this.codec.encodeByteShortB((byte) 60, value));
    }

    /**
     * Message 1 on the MessageHandler sends the follow-up control code 2.
     */
    public void sendControl1() {
        this.send(this.codec.encodeByteShortB((byte) 1, 0));
        // control code 2 follows three seconds later
        this.messageHandler.sendEmptyMessageDelayed(1, 3000L);
    }

    public void sendStatus26(short first, short second, boolean flag) {
        int id = PacketCodec.mapCommandId(first, second);
        // The flag is inverted on the wire: true sends 0 and false sends 1.
        this.send(this.codec.encodeStatus((byte) 26, (short) id, !flag ? 1 : 0));
    }

    public void enqueueImuSample(ImuSample sample) {
        this.enqueuePacket(13, this.codec.encodeRoutePlan(sample));
    }

    public void sendRequest52(int value) {
        this.send(this.codec.encodeByteCommand((byte) 52, value));
    }

    public void uploadMuxWaypoints50(List<TrackPoint> points, float heightOffset, float speed) {
        this.buildWaypoints((byte) 50, points, heightOffset, speed);
    }

    public void sendRequest13() {
        this.send(this.codec.encodeByteCommand((byte) 13, 0));
    }

    /**
     * The stream is read into 128-byte blocks, and each block is padded separately, so a short
     * read in the middle also yields a full block. For example, 300 bytes read as 128, 128 and 44
     * give three chunks and a total of 300. An empty stream sends nothing, and a read of 0 is
     * treated like end of stream.
     */
    public void startChunkUpload(int command, InputStream stream) {
        this.paused = false;

        try {
            this.chunks.clear();
            int total = 0;

            while (true) {
                byte[] chunk = new byte[128];
                int read = stream.read(chunk);
                if (read <= 0) {
                    if (total > 0) {
                        this.commandId = (byte) command;
                        this.sendChunkUploadStart(total);
                    }

                    return;
                }

                total += read;

                // pad short chunks with 0xFF
                for (; read < 128; ++read) {
                    chunk[read] = -1;
                }

                this.chunks.add(chunk);
            }
        } catch (IOException e) {
            // On a read error, the chunks read so far stay in the list, no start packet is sent,
            // and the listener is told the operation failed.
            e.printStackTrace();
            this.deviceLink.onReady(false);
        }
    }

    public void enqueueSwitch15() {
        this.enqueueSwitchPacket(15, this.codec.encodeSwitchCmd((byte) 15, 255));
    }

    public void sendAverageCoords(double[] coords, boolean flag) {
        this.send(this.codec.encodeAverageCoords(coords, flag));
        // Every coordinate upload is followed by request 48.
        this.sendRequest48();
    }

    public void sendStatus20Second(boolean enabled) {
        // Enabled sends 1 and disabled sends 2, for both this method and sendStatus20First.
        this.send(this.codec.encodeStatus((byte) 20, (short) 2, enabled ? 1 : 2));
    }

    public void sendStatus20First(boolean enabled) {
        this.send(this.codec.encodeStatus((byte) 20, (short) 1, enabled ? 1 : 2));
    }

    /**
     * Each point becomes one record, and its mode sets flagB and the task. The task defaults to 2.
     * Mode 2 gives 8 when the point is spraying and 1 otherwise, mode 3 gives 8, and mode 5 and
     * unlisted modes give 3. A segmentEnd point always gets 6. lineMission is 4 for a spraying point
     * and 1 otherwise, and mode 5 turns 4 into 5.
     */
    public void uploadWaylineMission(List<TrackPoint> points, float speed) {
        // Every waypoint of a wayline mission is encoded with command byte 40.
        this.missionType = 40;
        List<MixedRecord> records = new ArrayList<>(points.size());
        int index = 0;

        for (TrackPoint point : points) {
            MixedRecord record = new MixedRecord();
            record.latitude = point.lat;
            record.longitude = point.lon;
            record.speed = speed;
            record.elevation = point.getElevation();
            record.height = point.getHeight();
            record.heightType = (byte) point.getHeightType();
            int lineMission;
            if (point.getSpraying()) {
                lineMission = 4;
            } else {
                lineMission = 1;
            }

            int pointMode = point.getMode();
            int task = 2;
            // Mode 0 keeps the default task 2. For mode 4, flagB takes the computed lineMission
            // value and the task also stays 2.
            if (pointMode == 0) {
                record.flagB = 4;
            } else if (pointMode == 2) {
                if (point.getSpraying()) {
                    task = 8;
                } else {
                    task = 1;
                }
                // In mode 2, the point's own pump time, line mission and line width override the
                // computed values. The width is truncated to a whole number, so 3.7 becomes 3.
                record.shortA = (short) point.getPumpTime();
                record.flagB = (byte) point.getLineMission();
                record.shortB = (byte) (int) point.getLineWidth();
                record.height = point.getHeight();
            } else if (pointMode == 3) {
                record.flagB = 1;
                task = 8;
            } else if (pointMode == 4) {
                record.flagB = (byte) lineMission;
            } else if (pointMode == 5) {
                if (lineMission == 4) {
                    lineMission = 5;
                }
                record.flagB = (byte) lineMission;
                // Mode 5 sends the line width in tenths, rounded: 1.5 becomes 15.
                record.shortB = (short) Math.round(point.getLineWidth() * 10.0F);
                task = 3;
            } else {
                record.flagB = (byte) lineMission;
                task = 3;
            }

            if (point.getSegmentEnd()) {
                task = 6;
            }

            record.flagC = (byte) task;
            records.add(record);
            index++;
            Log.v("uploader", "type:" + point.getMode() + " wp wayline:index: " + index + " " + point + "    height:" + record.height + " wptask:" + task + " wpMission: " + record.flagC + " wpParam:" + record.shortA + " wlMission: " + record.flagB + " wlParam: " + record.shortB + " elevation:" + record.elevation + " heightType:" + record.heightType);
            LogFile.write("type:" + point.getMode() + " wp wayline:index: " + index + " " + point + "    height:" + record.height + " wptask:" + task + " wpMission: " + record.flagC + " wpParam:" + record.shortA + " wlMission: " + record.flagB + " wlParam: " + record.shortB + " elevation:" + record.elevation + " heightType:" + record.heightType);
        }

        // Replaces any earlier point list and clears a previous cancellation before the first
        // point goes out. An empty list makes sendCurrentWaypoint fail on its first lookup.
        this.waypoints = records;
        this.waypointIndex = 0;
        this.missionCancelled = false;
        this.sendCurrentWaypoint();
    }

    public void uploadMuxWaypoints49(List<TrackPoint> points, float heightOffset, float speed) {
        this.buildWaypoints((byte) 49, points, heightOffset, speed);
    }

    /**
     * Switch commands are matched against status replies of kind 23 whose count equals the switch
     * type.
     */
    private void enqueueSwitchPacket(int type, byte[] payload) {
        // queue key: code 23 in the high half, the switch type in the low half
        this.enqueuePacket(type & 0xffff | 0x170000, payload);
    }

    private void sendFirstPending() {
        // Sends the head again without removing it. Only an acknowledgement or the fifth timeout
        // takes it off the queue.
        this.send(this.pendingPackets.get(0).payload);
        this.messageHandler.sendEmptyMessageDelayed(105, 1000L);
    }

    /**
     * A new packet goes out at once only when the queue was empty. Otherwise it waits until
     * message 4 removes everything queued before it.
     */
    private void enqueuePacket(int key, byte[] payload) {
        Protocol.Frame frame = new Protocol.Frame(key, payload);
        boolean wasEmpty = this.pendingPackets.isEmpty();
        this.pendingPackets.add(frame);
        if (wasEmpty) {
            this.retryCount = 0;
            this.sendFirstPending();
        }
    }

    private void sendDirect(byte[] data) {
        this.send(data);
    }

    protected void sendChunk(int index) {
        // Indexes past the end are ignored, so a resend after the list has been cleared does
        // nothing.
        if (this.chunks.size() > index) {
            this.send(this.codec.encodeDataBlock(this.commandId, (short) (index + 1), this.chunks.get(index)));
            this.messageHandler.sendEmptyMessageDelayed(103, 1000L);
        }
    }

    private void sendChunkUploadEnd() {
        this.send(this.codec.encodeRecord(this.commandId));
        this.messageHandler.sendEmptyMessageDelayed(104, 1000L);
    }

    private void sendChunkUploadStart(int totalBytes) {
        this.send(this.codec.encodeShortCommand(this.commandId, totalBytes));
        // The byte total travels in arg1, so the timeout can resend the same start packet.
        this.messageHandler.sendMessageDelayed(this.messageHandler.obtainMessage(102, totalBytes, 0), 1000L);
    }

    public void requestTimeRecord() {
        // Asks for the record numbered by sequence and arms a 1-second retry.
        this.send(this.codec.encodeVolatileCmd(this.sequence));
        this.messageHandler.sendEmptyMessageDelayed(112, 1000L);
    }

    private void requestSessionPage() {
        long now = System.currentTimeMillis();
        if (now > this.lastSendTime + 800L) {
            this.lastSendTime = now;
            this.messageHandler.removeMessages(100);
            // Legacy form of the page request: the starting flag plus the page number.
            this.send(this.codec.encodeModeFlag((byte) -106, this.starting, this.currentStep));
            this.messageHandler.sendEmptyMessageDelayed(100, 2000L);
        }
    }

    private void requestSessionPageFrom(int step) {
        long now = System.currentTimeMillis();
        if (now > this.lastSendTime + 800L) {
            this.lastSendTime = now;
            this.messageHandler.removeMessages(100);
            // New-protocol form of the page request: the starting step plus the page number.
            this.send(this.codec.encodeTripleCommand((byte) -106, step, this.currentStep));
            this.messageHandler.sendEmptyMessageDelayed(100, 2000L);
        }
    }

    private void sendTagged(PacketCodec.Tagged tagged) {
        byte[] payload = this.codec.encodeTagged(tagged);
        // The tag goes into the high 16 bits and the value into the low 16. For example, tag 2
        // with value 300 gives 0x2012C.
        int tagBits = tagged.tag << 16;
        this.enqueuePacket(tagged.value & 0xffff | tagBits, payload);
    }

    public void selectWorkMode(String workMode) {
        // "ab" sends switch 6 and "area" sends switch 7. Any other string sends nothing.
        if (!workMode.equals("ab")) {
            if (workMode.equals("area")) {
                this.send(this.codec.encodeSwitchCmd((byte) 7, 0));
            }
        } else {
            this.send(this.codec.encodeSwitchCmd((byte) 6, 0));
        }
    }

    public void sendRange14(int first, int second) {
        this.send(this.codec.encodeRangeCmd((byte) 14, first, second));
    }

    public void sendGeoTriple(double latitude, double longitude, double altitude) {
        this.send(this.codec.encodeGeoTriple(latitude, longitude, altitude));
    }

    public void sendSwitch10() {
        this.send(this.codec.encodeSwitchCmd((byte) 10, 0));
    }

    public void enqueueSwitch1() {
        this.enqueueSwitchPacket(1, this.codec.encodeSwitchCmd((byte) 1, 0));
    }

    public void sendControl80Or81(boolean first) {
        int code = first ? 80 : 81;
        this.send(this.codec.encodeByteShortB((byte) code, 0));
    }

    public void sendSwitch60() {
        this.send(this.codec.encodeSwitchCmd((byte) 60, 0));
    }

    public void sendLocation(int id, double latitude, double longitude) {
        this.send(this.codec.encodeLocationCmd(id, latitude, longitude));
    }

    public void sendControl13(int value) {
        this.send(this.codec.encodeByteShortB((byte) 13, value));
    }

    public void enqueueBlock(byte[] first, byte[] second) {
        // Queued under key -53, which a status reply of kind -53 acknowledges.
        this.enqueuePacket(-53, this.codec.buildPacket((byte) -53, (short) 2, first, second));
    }

    public void sendRequest14() {
        this.send(this.codec.encodeByteCommand((byte) 14, 0));
    }

    public void publishDeviceInfo() {
        // The start event is forwarded before the map. The map object holds the live
        // pendingReplies instance, not a snapshot.
        SessionStartEvent startEvent = new SessionStartEvent();
        DevInfoMap infoMap = new DevInfoMap();
        infoMap.devInfoMap = this.pendingReplies;
        this.deviceLink.onRecord(startEvent);
        this.deviceLink.onRecord(infoMap);
    }

    public void sendRequest33() {
        this.send(this.codec.encodeByteCommand((byte) 33, 0));
    }

    public void enqueueBreakpoint(BkInfo info) {
        byte[] payload = this.codec.encodeBkInfo(info);
        LogFile.write("break:" + ByteCodec.toHex(payload));
        this.enqueuePacket(14, payload);
    }

    public void sendRequest17() {
        this.send(this.codec.encodeByteCommand((byte) 17, 0));
    }

    public void enqueuePair(float first, float second) {
        this.enqueuePacket(33, this.codec.encodePair(first, second));
    }

    public void sendPairValueZero(float value) {
        this.send(this.codec.encodePair(value, 0.0F));
    }

    public void sendControl111(int value) {
        this.send(this.codec.encodeByteShortB((byte) 111, value));
    }

    public void sendSwitchDirect(byte code, int value) {
        this.sendDirect(this.codec.encodeSwitchCmd(code, value));
    }

    public int getMode() {
        return this.mode;
    }

    public void sendSwitch(byte code, int value) {
        this.send(this.codec.encodeSwitchCmd(code, value));
    }

    public void startTimeRecordQuery() {
        // Restarts numbering at 1; retries keeps any count left from earlier queries.
        this.sequence = 1;
        this.requestTimeRecord();
    }

    public void sendPairedBytes(byte[] first, byte[] second) {
        this.send(this.codec.encodePairedBytes(first, second));
        // Request 17 follows two seconds later through message 5.
        this.messageHandler.sendEmptyMessageDelayed(5, 2000L);
    }

    public void sendRequest32() {
        this.send(this.codec.encodeByteCommand((byte) 32, 0));
    }

    public void enqueueSwitch(byte code, int value) {
        this.enqueueSwitchPacket(code, this.codec.encodeSwitchCmd(code, value));
    }

    public void sendRequest30() {
        this.send(this.codec.encodeByteCommand((byte) 30, 0));
    }

    public void sendControl84(int value) {
        this.send(this.codec.encodeByteShortB((byte) 84, value));
    }

    public void sendRequest31() {
        this.send(this.codec.encodeByteCommand((byte) 31, 0));
    }

    public void sendControl83(int value) {
        this.send(this.codec.encodeByteShortB((byte) 83, value));
    }

    public void sendRequest37() {
        this.send(this.codec.encodeByteCommand((byte) 37, 0));
    }

    public void sendChannelValue(int channel, int value) {
        this.sendTagged(new PacketCodec.TaggedB((short) channel, value));
    }

    public void sendTemplate() {
        this.send(Protocol.buildTemplate());
    }

    public void enqueueSwitch70Or71(int option) {
        int code;
        // Option 1 sends switch 70 and option 2 sends switch 71.
        if (option == 1) {
            code = 70;
        } else if (option == 2) {
            code = 71;
        } else {
            code = -1;
        }

        this.enqueueSwitchPacket(code, this.codec.encodeSwitchCmd((byte) code, 0));
    }

    public void enqueueSwitch11(int value) {
        this.enqueueSwitchPacket(11, this.codec.encodeSwitchCmd((byte) 11, value));
    }

    public void sendSwitch3() {
        this.send(this.codec.encodeSwitchCmd((byte) 3, 0));
    }

    public void enqueueSwitch22(int value) {
        this.enqueueSwitchPacket(22, this.codec.encodeSwitchCmd((byte) 22, value));
    }

    public void enqueueRequest41() {
        this.enqueuePacket(41, this.codec.encodeByteCommand((byte) 41, 0));
    }

    public void setMotorNumber(int number) {
        // Motor numbers go out 1-based, so motor 0 is sent as 1.
        byte[] payload = this.codec.encodeSwitchCmd((byte) 31, number + 1);
        Log.v("uploader", "set motor number: " + ByteCodec.toHex(payload));
        this.send(payload);
    }

    public void sendControl8() {
        this.send(this.codec.encodeByteShortB((byte) 8, 0));
    }

    public void uploadNaviProperties(TrackStyle style) {
        float fixed = style.getFix();
        int type = this.aircraftType;
        float offset;
        float scaled;
        // Aircraft types 0, 4 and 5 use calibrated range A, and types 6 and 9 use range B.
        if (type == 0 || type == 4 || type == 5) {
            scaled = fixed / 100.0F * (this.paramMaxA - this.paramMinA);
            offset = this.paramMinA;
        } else if (type == 6 || type == 9) {
            scaled = fixed / 100.0F * (this.paramMaxB - this.paramMinB);
            offset = this.paramMinB;
        } else {
            offset = 1000.0F;
            scaled = fixed / 100.0F * 1000.0F;
        }

        // The fix is read as a percentage of the calibrated range. A value of 50 with
        // min 1000 and max 2000 gives 50 / 100 * 1000 + 1000 = 1500. Unlisted aircraft types use
        // the fixed range 1000 to 2000.
        int round = Math.round(scaled + offset);
        Log.v("uploader", "upload navi properties height=" + style.getHeight() + " speed=" + style.getSpeed() + " width=" + style.getWidth() + " qty=" + style.getQuantity() + " fixed=" + style.getFix() + "  Fixed=" + round + " naviId=" + style.getNaviId() + " naviType=" + style.getNaviType());
        LogFile.write("upload navi properties height=" + style.getHeight() + " speed=" + style.getSpeed() + " width=" + style.getWidth() + " qty=" + style.getQuantity() + " fixed=" + style.getFix() + "  Fixed=" + round + " naviId=" + style.getNaviId() + " naviType=" + style.getNaviType());
        // Queued under key 41. An event of type 41 or a status reply of kind 41 releases it.
        this.enqueuePacket(41, this.codec.encodeSprayParams(style.getHeight(), style.getSpeed(), style.getWidth(), style.getQuantity(), round, style.getNaviId(), style.getNaviType()));
    }

    public void sendControl6() {
        this.send(this.codec.encodeByteShortB((byte) 6, 0));
    }

    public void sendChannelRatio(int channel, float ratio) {
        // Channels 28 and 43 are scaled against the calibrated ranges, and every other channel
        // uses the codec's own scaling.
        this.sendChannelValue(channel, channel != 28 && channel != 43 ? PacketCodec.scaleParamValue(channel, ratio) : this.scaleChannelValue(channel, ratio));
    }

    public void sendSwitch2() {
        this.send(this.codec.encodeSwitchCmd((byte) 2, 0));
    }

    public void sendRequestForLevel(int level) {
        int code;
        // Levels 1 to 4 map to requests 7, 8, 9 and 15, and any other level to request 3.
        if (level == 1) {
            code = 7;
        } else if (level == 2) {
            code = 8;
        } else if (level == 3) {
            code = 9;
        } else if (level == 4) {
            code = 15;
        } else {
            code = 3;
        }

        this.send(this.codec.encodeByteCommand((byte) code, 0));
    }

    public void sendControl9() {
        this.send(this.codec.encodeByteShortB((byte) 9, 0));
    }

    public void sendTaggedValue(int tag, int value) {
        this.sendTagged(new PacketCodec.TaggedA((short) tag, value));
    }

    public void sendChannel9Value(float value) {
        // The value is sent in tenths, rounded: 2.36 becomes 24, 7.4999 becomes 75.
        this.sendTagged(new PacketCodec.TaggedB((short) 9, Math.round(value * 10.0F)));
    }

    public void sendControl110(int option, boolean enabled) {
        int value;
        // Option 0 yields 2 when enabled, else 0. Option 1 sets bit 0 and, when enabled, bit 2,
        // giving 5 or 1. Any other option sends 0.
        if (option == 0) {
            value = option | (enabled ? 1 : 0) << 1;
        } else if (option != 1) {
            value = 0;
        } else {
            value = option | (enabled ? 1 : 0) << 2;
        }

        this.send(this.codec.encodeByteShortB((byte) 110, value));
    }

    public void sendChannel30Value(int value) {
        // A zero value is not sent at all.
        if (value != 0) {
            this.sendTagged(new PacketCodec.TaggedB((short) 30, value));
        }
    }

    public void setAckEnabled(boolean enabled) {
        this.ackEnabled = (byte) (enabled ? 1 : 0);
    }

    public void sendBytesPayload(int id, byte[] payload) {
        this.send(this.codec.encodeBytesPayload(id, payload));
    }

    public void calibrateMotor(int motor) {
        // Motors go out 1-based, as in setMotorNumber.
        byte[] payload = this.codec.encodeSwitchCmd((byte) 5, motor + 1);
        Log.v("uploader", "calib motor: " + ByteCodec.toHex(payload));
        this.send(payload);
    }

    public void setMode(int mode) {
        this.mode = (byte) mode;
    }

    public void sendSwitch9() {
        this.send(this.codec.encodeSwitchCmd((byte) 9, 0));
    }

    public void sendControl114() {
        this.send(this.codec.encodeByteShortB((byte) 114, 0));
    }

    public void sendControl4() {
        this.send(this.codec.encodeByteShortB((byte) 4, 0));
    }

    private int scaleChannelValue(int channel, float ratio) {
        // Each range maps the ratio linearly onto min to max. For example, ratio 0.25 with min
        // 1000 and max 2000 gives 1250.
        float rangeA = (this.paramMaxA - this.paramMinA) * ratio + this.paramMinA;
        float rangeB = (this.paramMaxB - this.paramMinB) * ratio + this.paramMinB;
        float rangeC = (this.paramMaxC - this.paramMinC) * ratio + this.paramMinC;
        float rangeD = (this.paramMaxD - this.paramMinD) * ratio + this.paramMinD;
        float value = ratio;
        if (channel == 28) {
            switch (this.aircraftType) {
                case 0:
                case 4:
                case 5:
                    value = rangeA;
                    break;
                case 6:
                case 9:
                    value = rangeB;
                    break;
                case 15:
                    // For aircraft type 15, the choice of range follows the current link flag.
                    value = !this.linked ? rangeA : rangeB;
                    break;
                default:
                    value = ratio * 1000.0F + 1000.0F;
                    break;
            }
        } else if (channel == 43) {
            switch (this.aircraftType) {
                case 4:
                case 5:
                    value = rangeC;
                    break;
                case 6:
                case 9:
                    value = rangeD;
                    break;
                case 15:
                    value = !this.linked ? rangeC : rangeD;
                    break;
                // Channel 43 has no case for aircraft type 0, so that type falls through to the
                // fixed 1000 to 2000 mapping.
                default:
                    value = ratio * 1000.0F + 1000.0F;
                    break;
            }
        }

        // Channels other than 28 and 43 would return the ratio itself rounded.
        return Math.round(value);
    }

    public void sendRequest3() {
        this.send(this.codec.encodeByteCommand((byte) 3, 0));
    }

    public void sendControl105(boolean enabled) {
        this.send(this.codec.encodeByteShortB((byte) 105, enabled ? 1 : 0));
    }

    public void sendLatLon(double latitude, double longitude) {
        this.send(this.codec.encodeLatLon(latitude, longitude));
    }

    private void handleUploadAck(PacketCodec.AckPacket packet) {
        int channel = packet.channel;
        byte[] payload = packet.payload;
        // Frames are parsed and appended before the page number is checked.
        this.currentMission.frames.addAll(this.frameParser.parseFrames(payload, 0, payload.length));
        // For example, if the batch has flags 3, replies for pages 1 and 2 advance uploadPage, and
        // the next request goes out when the 2-second timer fires. The reply for page 3 publishes
        // the batch and sends the closing page-0 request.
        if (this.uploadPage == channel) {
            this.messageHandler.removeMessages(106);
            if (channel < this.currentMission.flags) {
                ++channel;
                this.uploadPage = channel;
                this.messageHandler.sendEmptyMessageDelayed(106, 2000L);
                return;
            }
            this.deviceLink.onRecord(this.currentMission);
            this.uploadPage = 0;
        } else if (this.uploadPage >= channel) {
            return;
        }

        this.sendUploadStatus();
    }

    private void handleAck(PacketCodec.AckPacket packet) {
        if (this.session == null) {
            return;
        }
        // Only the expected page is stored. An older page is ignored, and a page ahead of the
        // expected one triggers a re-request.
        if (this.currentStep == packet.channel) {
            this.messageHandler.removeMessages(100);
            this.session.sessionData.chunks.add(packet.payload);
            // The page whose number reaches the announced total completes the session: the
            // timestamp is resolved, the data is published and the session is dropped.
            if (packet.channel >= packet.length) {
                this.session.applyTimestamp();
                this.deviceLink.onRecord(this.session.sessionData);
                this.session = null;
            }

            this.deviceLink.onRecord(new SlotRecord(packet.channel, packet.length, false));
            // The next page is not requested here. The 2-second timer requests it with the
            // throttle cleared, and the step has already been advanced. A total of 0 stops paging.
            if (packet.channel < packet.length && packet.length != 0) {
                ++this.currentStep;
                this.messageHandler.sendEmptyMessageDelayed(100, 2000L);
            }
        } else if (this.currentStep < packet.channel) {
            if (this.useNewProtocol) {
                this.requestSessionPageFrom(this.startStep);
            } else {
                this.requestSessionPage();
            }
        }
    }

    private void buildWaypoints(byte type, List<TrackPoint> points, float heightOffset, float speed) {
        this.missionType = type;
        List<MixedRecord> records = new ArrayList<>(points.size());
        // Requires a non-empty list. The first point's elevation is the reference for every
        // height.
        float firstElevation = points.get(0).getElevation();
        int index = 0;

        for (TrackPoint point : points) {
            MixedRecord record = new MixedRecord();
            record.latitude = point.lat;
            record.longitude = point.lon;
            record.speed = speed;
            float elevation = record.elevation = point.getElevation();
            record.flagB = 1;
            record.flagC = 3;
            // height relative to the first point plus the requested offset
            record.height = elevation - firstElevation + heightOffset;
            record.heightType = 0;
            records.add(record);
            ++index;
            Log.v("uploader", "wp mux wayline:index: " + index + " " + point + "  height:" + record.height + "  WpParam:" + record.shortA + "  wptask:" + record.flagC + " mission: " + record.flagB + " elevation:" + record.elevation + " heightType:" + record.heightType);
            LogFile.write("wp mux wayline:index: " + index + " " + point + "  height:" + record.height + "  WpParam:" + record.shortA + "  wptask:" + record.flagC + " mission: " + record.flagB + " elevation:" + record.elevation + " heightType:" + record.heightType);
        }

        this.waypoints = records;
        this.waypointIndex = 0;
        this.missionCancelled = false;
        this.sendCurrentWaypoint();
    }

    /**
     * Runs on the main looper. It handles only what 1, which republishes device info.
     */
    private static class StartHandler extends Handler {
        private final WeakReference<MissionUploader> owner;

        StartHandler(MissionUploader uploader) {
            super(Looper.getMainLooper());
            this.owner = new WeakReference<>(uploader);
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                this.owner.get().publishDeviceInfo();
            }
        }
    }

    /**
     * Handles every timeout and deferred send on the main looper. The weak reference lets the
     * uploader be collected, after which messages are dropped.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<MissionUploader> owner;

        MessageHandler(MissionUploader uploader) {
            super(Looper.getMainLooper());
            this.owner = new WeakReference<>(uploader);
        }

        @Override
        public void handleMessage(Message message) {
            MissionUploader uploader = this.owner.get();
            if (uploader == null) {
                return;
            }
            switch (message.what) {
                case 1:
                    // Deferred follow-up to sendControl1.
                    uploader.send(uploader.codec.encodeByteShortB((byte) 2, 0));
                    break;
                case 4:
                    // the head of the queue was acknowledged
                    if (uploader.pendingPackets.isEmpty()) {
                        return;
                    }

                    // Removes the acknowledged head. An empty queue reports success, and otherwise
                    // the next packet starts with a fresh retry count.
                    uploader.pendingPackets.remove(0);
                    if (uploader.pendingPackets.isEmpty()) {
                        uploader.deviceLink.onReady(true);
                        return;
                    }

                    uploader.retryCount = 0;
                    uploader.sendFirstPending();
                    break;
                case 5:
                    uploader.sendRequest17();
                    break;
                case 100:
                    // Clearing lastSendTime bypasses the 800 ms throttle, so the page request is
                    // really resent.
                    if (!uploader.stopped) {
                        uploader.lastSendTime = 0L;
                        if (uploader.useNewProtocol) {
                            uploader.requestSessionPageFrom(uploader.startStep);
                        } else {
                            uploader.requestSessionPage();
                        }
                    } else {
                        uploader.session = null;
                    }
                    break;
                case 101:
                    if (uploader.missionCancelled) {
                        return;
                    }

                    uploader.sendCurrentWaypoint();
                    break;
                case 102:
                    if (uploader.paused) {
                        return;
                    }

                    uploader.sendChunkUploadStart(message.arg1);
                    break;
                case 103:
                    if (uploader.paused) {
                        return;
                    }

                    // Resends the chunk after the last acknowledged block.
                    uploader.sendChunk(uploader.lastSentIndex);
                    break;
                case 104:
                    if (uploader.paused) {
                        return;
                    }

                    uploader.sendChunkUploadEnd();
                    break;
                case 105:
                    // no acknowledgement yet: give up after five attempts
                    if (++uploader.retryCount >= 5) {
                        // Drops every queued packet, not only the head, and reports failure.
                        uploader.pendingPackets.clear();
                        uploader.deviceLink.onReady(false);
                        return;
                    }

                    uploader.sendFirstPending();
                    break;
                case 106:
                    uploader.sendUploadStatus();
                    break;
                case 110:
                    if (uploader.paused) {
                        return;
                    }

                    uploader.sendSegmentHeader();
                    break;
                case 111:
                    if (uploader.paused) {
                        return;
                    }

                    uploader.sendSegmentPacket();
                    break;
                case 112:
                    // On the fifth counted timeout the query stops and the counter restarts.
                    ++uploader.retries;
                    this.removeMessages(112);
                    if (uploader.retries < 5) {
                        uploader.requestTimeRecord();
                    } else {
                        uploader.retries = 0;
                    }
                    break;
                case 1000:
                    // no event arrived within five seconds
                    uploader.deviceLink.onClose();
                    // The codec is reset and the watchdog re-arms itself, so onClose repeats every
                    // five seconds while the device stays silent.
                    uploader.codec.reset();
                    uploader.linked = false;
                    this.sendEmptyMessageDelayed(1000, 5000L);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Collects the pages of one session download. It also acts as a parse listener so it can find
     * the first sortie time inside those pages.
     */
    private static class TimeSyncTask implements Protocol.ParseListener {
        long firstTimestamp = -1L;
        ChunkQueue sessionData;

        TimeSyncTask(String key) {
            this.sessionData = new ChunkQueue(key);
        }

        private long findFirstTimestamp(List<byte[]> chunks) {
            // A separate codec re-parses the stored pages one at a time. It stops at the first
            // page after which a positive timestamp has been seen, and falls back to the current
            // time if none is found.
            PacketCodec parser = new PacketCodec(0);
            for (byte[] chunk : chunks) {
                parser.feed(chunk, this);
                long timestamp = this.firstTimestamp;
                if (timestamp > 0L) {
                    return timestamp;
                }
            }

            return System.currentTimeMillis();
        }

        @Override
        public void onPacket(byte type, Object data) {
        }

        @Override
        public void onEvent(byte type, Object data) {
            if (type == 36) {
                PacketCodec.SortieTime time = (PacketCodec.SortieTime) data;
                // Only the first type-36 time is kept; later ones are ignored.
                if (this.firstTimestamp < 0L) {
                    this.firstTimestamp = time.timestamp;
                }
            }
        }

        /**
         * Meant to run once, after the last page has been stored, as handleAck does.
         */
        void applyTimestamp() {
            ChunkQueue data = this.sessionData;
            // The time that was found is stored in timestamp.
            data.timestamp = this.findFirstTimestamp(data.chunks);
        }
    }
}
