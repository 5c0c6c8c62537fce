/*
 * Connects a Transport to protocol handling through worker loops on a shared executor. ReadTask
 * pulls raw chunks off the connection into readQueue, and ProcessTask drains that queue into the
 * subclass's processData. WriteTask takes frames from mSendQueue, stamps each with a sequence
 * number, writes it, and for frames needing acknowledgement waits on lock and resends. Finished
 * frames are parked in mDoneQueue, and pollMessage hands them back out for reuse. An optional
 * HeartbeatTask builds frames through createAck and queues them at a fixed interval; release stops
 * every loop through its volatile stop flag and empties the queues.
 */
package app.transport;

import com.selrevio.imagetransmission.contract.parser.BaseParser;
import com.selrevio.imagetransmission.log.Logcat;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import protocol.ParseResult;
import usb.transport.Transport;
import util.ByteUtils;
import app.data.ByteCodec;
import util.ThreadHub;

public abstract class BaseWrapper {
    protected BaseParser mBaseParser;
    private Executor mExecutor;
    private WriteTask mWriteTask;
    private ProcessTask mProcessTask;
    private ReadTask mReadTask;
    private HeartbeatTask mHeartbeatTask;
    private Transport mConnection;
    private int mSequence = 0;
    /**
     * Frames waiting for WriteTask; the queue is unbounded, so enqueue's put does not block.
     */
    private BlockingQueue<ParseResult> mSendQueue = new LinkedBlockingDeque<>();
    /**
     * Frames WriteTask has finished with, acknowledged or not; pollMessage takes from here to
     * reuse them.
     */
    private BlockingQueue<ParseResult> mDoneQueue = new LinkedBlockingDeque<>();
    /**
     * Holds up to 512000 received chunks (a count of arrays, not bytes); once full, enqueueData
     * blocks the read loop until ProcessTask catches up.
     */
    protected BlockingQueue<byte[]> readQueue = new LinkedBlockingQueue<>(1024 * 500);
    /**
     * lock and ackReceived form the handshake WriteTask waits on; only code outside this class
     * sets ackReceived true, and notifying lock ends a wait early.
     */
    protected final Object lock = new Object();
    protected volatile boolean ackReceived = false;
    private long mLastCommunicationTime = 0L;
    private long mReceivesBytes = 0;

    public BaseWrapper(BaseParser extractor, Transport connection) {
        mConnection = connection;
        mBaseParser = extractor;
        mExecutor = ThreadHub.getPool().getExecutor();
        // With no connection no worker loop starts, so queued frames are never written and nothing
        // is read.
        if (mConnection != null) {
            mExecutor.execute(mReadTask = new ReadTask());
            mExecutor.execute(mProcessTask = new ProcessTask());
            mExecutor.execute(mWriteTask = new WriteTask());
        }
    }

    private void sendData(byte[] buffer) {
        Logcat.d("BaseWrapper", "sendData: " + ByteCodec.toHex(buffer));
        if (mConnection != null) {
            try {
                // Writes with a timeout argument of 5; an IOException is printed and WriteTask
                // carries on as if the write happened.
                mConnection.write(buffer, 5);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Logcat.d("BaseWrapper", "mOutputStream = null");
        }
    }

    /**
     * WriteTask uses this as the wait per acknowledgement attempt in milliseconds, 200 unless a
     * subclass overrides it.
     */
    protected int getSuccessCode() { return 200; }

    /**
     * Supplies a fresh frame whenever no finished frame is available to reuse; pollMessage and
     * HeartbeatTask depend on it.
     */
    protected abstract ParseResult newMessage();

    /**
     * Called on the ProcessTask thread once per received chunk, in arrival order.
     */
    protected abstract void processData(byte[] buffer);

    /**
     * Waits at most 5 ms for a frame WriteTask has finished with and returns it for reuse; on
     * timeout or interrupt it falls back to newMessage.
     */
    public ParseResult pollMessage() {
        ParseResult mesg = null;
        try {
            mesg = mDoneQueue.poll(5, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return mesg == null ? newMessage() : mesg;
    }

    /**
     * The sequence number is assigned later by WriteTask at send time, not here.
     */
    public void enqueue(ParseResult frame) {
        try {
            mSendQueue.put(frame);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    protected void enqueueData(byte[] buffer) {
        try {
            readQueue.put(buffer);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops loops by flag only, without interrupting, so each exits after its current poll, read
     * or sleep. Queues, sequence counter and byte count are reset and the connection dropped;
     * nothing in this class starts the read, process or write loops again.
     */
    public void release() {
        Logcat.e("BaseWrapper", "release...." + this);
        if (mReadTask != null) {
            mReadTask.cancel();
            mReadTask = null;
        }
        readQueue.clear();
        if (mHeartbeatTask != null) {
            mHeartbeatTask.cancel();
            mHeartbeatTask = null;
        }
        if (mWriteTask != null) {
            mWriteTask.cancel();
            mWriteTask = null;
        }
        if (mProcessTask != null) {
            mProcessTask.cancel();
            mProcessTask = null;
        }
        mDoneQueue.clear();
        mSendQueue.clear();
        mSequence = 0;
        mConnection = null;

        mReceivesBytes = 0;
    }

    /**
     * Creates the heartbeat task on first use, otherwise updates its interval, then submits it;
     * interval is the sleep in milliseconds between heartbeat frames.
     */
    protected void startHeartbeat(long interval) {
        Logcat.d("BaseWrapper", "startHeartThread: " + interval);
        if (mHeartbeatTask == null) {
            mHeartbeatTask = new HeartbeatTask();
        }
        mHeartbeatTask.setInterval(interval);
        mExecutor.execute(mHeartbeatTask);
    }

    protected void stopHeartbeat() {
        if (mHeartbeatTask != null) {
            mHeartbeatTask.cancel();
            mHeartbeatTask = null;
        }
    }

    /**
     * Synchronized on the same monitor ReadTask counts under, so no read is lost between copy and
     * reset; reads of 100, 300 and 50 bytes since the last call return 450 and leave 0.
     */
    public synchronized long takeBytesReceived() {
        long temp = mReceivesBytes;
        mReceivesBytes = 0;
        return temp;
    }

    private class HeartbeatTask implements Runnable {
        private volatile boolean stop = false;
        private long mInterval = 500;

        void cancel() {
            stop = true;
        }

        public void setInterval(long interval) {
            mInterval = interval;
        }

        @Override
        public void run() {
            while (!stop) {
                // Reuses a finished frame or a new one, asks it for the frame to send via
                // createAck, and ends the heartbeat for good once createAck returns null.
                ParseResult mesg = pollMessage();
                ParseResult frame = mesg.createAck(mesg);
                if (frame == null) break;
                enqueue(frame);
                try {
                    // An interrupt is printed and the loop goes on to the next heartbeat.
                    Thread.sleep(mInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Logcat.d("BaseWrapper", "heartbeat task finished");
        }
    }

    private class ReadTask implements Runnable {
        private volatile boolean stop = false;

        ReadTask() {
            Logcat.d("BaseWrapper", "ReadTask created");
        }

        void cancel() {
            stop = true;
        }

        @Override
        public void run() {
            // One 64 KiB buffer is reused for every read; only its first len bytes are queued,
            // taken out with ByteUtils.subBytes.
            byte[] buffer = new byte[1024 * 64];
            while (!stop) {
                try {
                    if (mConnection != null) {
                        // Read is bounded by the timeout argument 50, so the stop flag is
                        // rechecked between reads even when nothing arrives.
                        int len = mConnection.read(buffer, 50);
                        long nowTs = System.currentTimeMillis();
                        long lastTs = mLastCommunicationTime;
                        mLastCommunicationTime = nowTs;
                        if (len > 0) {
                            // Same monitor as takeBytesReceived, which reads and resets the
                            // counter.
                            synchronized (BaseWrapper.this) {
                                mReceivesBytes += len;
                                if (mReceivesBytes > Long.MAX_VALUE) {
                                    mReceivesBytes = 0;
                                }
                            }
                            byte[] data = ByteUtils.subBytes(buffer, 0, len);
                            enqueueData(data);
                        }
                    } else {
                        Logcat.e("BaseWrapper", "mConnectionPort = null!!!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Logcat.d("BaseWrapper", "ReadTask task finished");
        }
    }

    private class ProcessTask implements Runnable {
        private volatile boolean stop = false;
        ProcessTask() {
            Logcat.d("BaseWrapper", "ProcessTask()");
        }

        void cancel() {
            Logcat.d("BaseWrapper", "process canceled...");
            stop = true;
        }

        @Override
        public void run() {
            while (!stop) {
                try {
                    // Polls for 5 ms so stop is rechecked even when no data arrives.
                    byte[] buffer = readQueue.poll(5, TimeUnit.MILLISECONDS);
                    if (buffer != null) {
                        processData(buffer);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Logcat.d("BaseWrapper", "process task finished");
        }
    }

    private class WriteTask implements Runnable {
        private volatile boolean stop = false;
        WriteTask() {
        }
        void cancel() {
            Logcat.d("BaseWrapper", "write canceled...");
            stop = true;
        }

        @Override
        public void run() {
            while (!stop) {
                try {
                    // Same 5 ms poll; an empty queue just loops back to the stop check.
                    ParseResult frame = mSendQueue.poll(5, TimeUnit.MILLISECONDS);
                    if (frame == null) continue;
                    // Sequence numbers start at 1 after construction or release and grow by one
                    // per write, retries included: a frame sent as 1 whose ack never comes is
                    // resent as 2, 3, 4, 5 and 6.
                    frame.setCommandId(++mSequence);
                    sendData(frame.toBytes());
                    // ackReceived is cleared before waiting so an acknowledgement left over from
                    // an earlier frame is not taken for this one.
                    if (frame.isAcknowledged()) {
                        ackReceived = false;
                        int count = 1;
                        // Up to five rounds of wait-then-resend, each waiting at most
                        // getSuccessCode() ms; with the default 200 an unacknowledged frame is
                        // written six times over about one second.
                        while (!ackReceived && count <= 5) {
                            synchronized (lock) {
                                // Rechecked under the lock so an ack that arrived before the lock
                                // was taken skips the wait.
                                if (!ackReceived) {
                                    try {
                                        lock.wait(getSuccessCode());
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            if (!ackReceived) {
                                frame.setCommandId(++mSequence);
                                Logcat.d("BaseWrapper", "retry send data," + ByteCodec.toHex(frame.toBytes()) + " count = " + count);
                                sendData(frame.toBytes());
                                count++;
                            }
                        }
                    }
                    // Every frame ends here, acknowledged or not, for pollMessage to reuse.
                    mDoneQueue.put(frame);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Logcat.d("BaseWrapper", "write task finished");
        }
    }
}
