/*
 * Keeps a TCP connection to the host and port parsed from a URL and recovers it when it fails. The
 * constructor opens the connection on an executor thread and passes the streams to the subclass
 * through onServerConnected. A failed connect or an onDisconnect queues a reconnect message on a
 * main-looper handler one second later, and that message starts a ReconnectTask which retries once
 * per second until a connection succeeds or stop() is called. Surface and listener setters go to
 * the parser when one exists and are otherwise cached, and stop() tears down the parser, wrapper,
 * port, socket and pending reconnects.
 */
package app.rtsp;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;

import app.connection.ConnAttribute;
import app.model3.ThermalCameraListener;
import app.transport.BaseWrapper;
import com.selrevio.imagetransmission.connection.ConnectionListener;
import com.selrevio.imagetransmission.connection.FrameListener;
import com.selrevio.imagetransmission.contract.parser.WirelessRCParser;
import com.selrevio.imagetransmission.decoder.IDecodeConfigListener;
import com.selrevio.imagetransmission.log.Logcat;
import protocol.Completable;
import util.ThreadHub;
import usb.transport.WirelessPort;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public abstract class WirelessClient implements Decoder2, Lifecycle {
    private static final String TAG = "WirelessClient";
    private final ConnectionListener connectionListener;
    /**
     * Volatile because connectServer writes it on executor threads, while the ReconnectTask loop
     * and main-thread callbacks read it.
     */
    private volatile boolean connected = false;
    /**
     * The handler sends this message code to reconnect(); it passes every other code to onMessage.
     */
    private static final int MSG_TYPE_RECONNECT = 0x65;
    /**
     * stop() sets this to null. Only sendDelayed creates it again; postDelayed, removeMessages,
     * onDisconnect and a failed connect quietly skip scheduling while it is null.
     */
    private WirelessHandler reconnectHandler;
    private ReconnectTask reconnectTask;
    private final Address address;
    private InputStream inputStream;
    private OutputStream outputStream;
    protected BaseWrapper rcWrapper;
    protected WirelessRCParser parser;
    protected Completable rcCallback;
    protected IDecodeConfigListener decodeConfigListener;
    private final Executor executor;
    protected WirelessPort streamHandler;
    private Socket socket;
    /**
     * Created by getFrameSource on first use and kept until stop() clears it, so the name is set
     * once per session while the counters are refreshed on every call.
     */
    private ConnAttribute statusInfo;


    /**
     * If true, read from a local dump file and write to "/socket_temp" instead of opening a socket.
     * <p>
     * See {@link #connectServer(String, int)}
     */
    private boolean useLocalFile = false;

    protected int currentState = -1;
    protected WeakReference<Context> contextRef;
    protected FrameListener frameListener;
    protected Surface cachedSurface;

    /**
     * Removes any pending message with the same code before sending, so there is at most one
     * pending message per code and a second call restarts the delay.
     */
    protected void sendDelayed(int what, long delay) {
        if (reconnectHandler == null) {
            reconnectHandler = new WirelessHandler(new WeakReference<>(this));
            Logcat.w(TAG, "handler is null");
        }
        reconnectHandler.removeMessages(what);
        reconnectHandler.sendEmptyMessageDelayed(what, delay);
    }

    /**
     * Unlike sendDelayed, this drops the runnable when stop() has cleared the handler.
     */
    protected void postDelayed(Runnable r, long delay) {
        if (reconnectHandler != null) {
            reconnectHandler.postDelayed(r, delay);
        }
    }

    protected void onMessage(Message msg) {
    }


    /**
     * The first connection attempt runs on the shared executor, so construction never blocks on
     * the network. If the URL or its host is empty, nothing connects and no reconnect is
     * scheduled, because the handler only gets reconnect messages from a failed connect or
     * onDisconnect.
     */
    public WirelessClient(Context context, String remoteUrl, ConnectionListener connectionListener) {
        this.contextRef = new WeakReference<>(context);
        address = new Address(remoteUrl);
        executor = ThreadHub.getInstance().getExecutor();
        this.connectionListener = connectionListener;
        reconnectHandler = new WirelessHandler(new WeakReference<>(this));
        Logcat.d(TAG, "mAddress: " + address);
        if (TextUtils.isEmpty(address.getUrl())) {
            return;
        }
        final String host = address.getHost();
        if (TextUtils.isEmpty(host)) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                connectServer(address.getHost(), address.getPort());
            }
        });
    }


    /**
     * Refreshes the statistics on every call. Each counter falls back to 0 when the wrapper or
     * parser does not exist yet, so a caller polling before connection gets zeros rather than an
     * exception.
     */
    @Override
    public ConnAttribute getFrameSource() {
        if (statusInfo == null) {
            statusInfo = new ConnAttribute(2);
            statusInfo.setName(address.getFileName());
        }
        statusInfo.setByteCount(getLinkDelay());
        statusInfo.setLossCount(getLossCount());
        statusInfo.setSeq(getSeq());
        statusInfo.setFrameSize(getFrameSize());
        return statusInfo;
    }

    @Override
    public String getName() {
        if (address != null) {
            return address.getFileName();
        }
        return "";
    }

    public String getHost() {
        if (address != null) {
            return address.getUrl();
        }
        return null;
    }

    public String getUrl() {
        if (address != null) {
            return address.getUser();
        }
        return null;
    }


    /**
     * Releases the parser, wrapper and port before closing the socket. Because closeStreams sets
     * the socket to null, a connect still in progress in connectServer sees a different socket
     * afterwards and closes its own instead of publishing streams. Stopping the task and removing
     * the pending message stops both retry paths.
     */
    @Override
    public void stop() {
        releaseResources();
        closeStreams();

        if (reconnectTask != null) {
            reconnectTask.stop();
            reconnectTask = null;
        }
        if (reconnectHandler != null) {
            Logcat.d(TAG, "has do reconnection message ? " + reconnectHandler.hasMessages(MSG_TYPE_RECONNECT));
            reconnectHandler.removeMessages(MSG_TYPE_RECONNECT);
            reconnectHandler = null;
        }
        connected = false;
        statusInfo = null;
        decodeConfigListener = null;
        rcCallback = null;
    }

    @Override
    public void pause() {
        Logcat.d(TAG, "onAuthenticated, mBaseWrapper: " + rcWrapper);
    }

    public void onIdle() {

    }

    @Override
    public void addFrameListener(FrameListener listener) {
        if (parser != null) {
            parser.setFrameListener(listener);
        }
        this.frameListener = listener;
    }

    @Override
    public void setStateListener(Completable rcCallback) {
        this.rcCallback = rcCallback;
    }

    /**
     * Cached only when no parser exists; once a parser exists the listener goes straight to it and
     * the cached value stays unchanged.
     */
    @Override
    public void setDecodeConfigListener(IDecodeConfigListener listener) {
        if (parser != null) {
            parser.setDecodeConfigListener(listener);
        } else {
            this.decodeConfigListener = listener;
        }
    }

    @Override
    public void setOutputSurface(Surface surface) {
        Logcat.d(TAG, "onSurfaceDestroy, surface: " + surface);
        if (parser != null) {
            parser.onSurfaceDestroy(surface);
        }
        cachedSurface = null;
    }

    @Override
    public void setInfoListener(ThermalCameraListener listener) {

    }

    /**
     * Saves the parser's surface into cachedSurface unless one is already cached, so getSurface
     * can still return it. It then reports the loss and queues a reconnect one second later,
     * replacing any reconnect already pending.
     */
    @Override
    public void onDisconnect() {
        Logcat.d(TAG, "onConnectionBroken, mCachedSurface: " + cachedSurface);
        parser.clearSurface();
        if (cachedSurface == null) {
            cachedSurface = parser.getSurface();
            Logcat.d(TAG, "onConnectionBroken, get surface from Rtsp parser: " + cachedSurface);
        }
        connected = false;
        if (connectionListener != null) {
            connectionListener.onDisconnected(2);
        }
        if (reconnectHandler != null) {
            reconnectHandler.removeMessages(MSG_TYPE_RECONNECT);
            reconnectHandler.sendEmptyMessageDelayed(MSG_TYPE_RECONNECT, 1000);
        }
    }

    /**
     * Hook for subclasses, called on the thread that connected (executor or ReconnectTask) with
     * the streams just opened; the base version only logs.
     */
    protected void onServerConnected(InputStream inputStream, OutputStream outputStream) {
        Logcat.d(TAG, "onServerConnected, address: " + address);
    }


    public String getAuthKey() {
        if (address != null) {
            return address.getPassword();
        }
        return null;
    }

    /**
     * Reports ready when no parser exists yet, so only an existing parser can report that its
     * surface is unavailable.
     */
    @Override
    public boolean isReady() {
        if (parser != null) {
            return parser.isSurfaceAvailable();
        }
        return true;
    }

    @Override
    public Surface getSurface() {
        Logcat.d(TAG, "getSurface: parse:  " + parser);
        if (parser != null) {
            return parser.getSurface();
        }
        return cachedSurface;
    }

    /**
     * Goes to the parser when one exists and is otherwise held in cachedSurface for getSurface to
     * return.
     */
    @Override
    public void setCachedSurface(Surface surface) {
        Logcat.d(TAG, "onSurfaceCreate,surface: " + surface + ", mWirelessRCParser: " + parser + ", this: " + this);
        if (parser != null) {
            parser.onSurfaceCreate(surface);
        } else {
            this.cachedSurface = surface;
        }
    }

    protected void removeMessages(int what) {
        if (reconnectHandler != null) {
            reconnectHandler.removeMessages(what);
        }
    }

    /**
     * The parser is released but its reference is kept, so the surface getters and statistics
     * still reach it afterwards; the port and wrapper references are set to null.
     */
    protected void releaseResources() {
        if (streamHandler != null) {
            streamHandler.release();
            streamHandler = null;
        }
        if (parser != null) {
            parser.release();
        }
        if (rcWrapper != null) {
            rcWrapper.release();
            rcWrapper = null;
        }
    }

    /**
     * Synchronized with the socket publication in connectServer. The output is flushed before it
     * is closed. An IOException is logged, and the closes after the failing one are skipped for
     * that call.
     */
    private synchronized void closeStreams() {
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
                outputStream = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * In local-file mode the dump file becomes the input, and connected and the listener are left
     * unchanged; a missing file is only logged and schedules no retry.
     */
    private void connectServer(String host, int port) {
        Logcat.d(TAG, "connectServer, host: " + host + ", port: " + port);
        if (useLocalFile) {
            try {
                inputStream = new FileInputStream(WirelessPort.dumpPath);
                outputStream = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/socket_temp");
                onServerConnected(inputStream, outputStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return;
        }
        try {
            // The socket is published under the lock before the blocking connect, so stop() or
            // reconnect() can close it from another thread and interrupt the attempt.
            Socket s = new Socket();
            synchronized (this) {
                socket = s;
            }
            // Blocks for up to 5000 ms. An unreachable host or a socket closed by closeStreams
            // throws into the catch below.
            s.connect(new InetSocketAddress(host, port), 5000);
            InputStream is;
            OutputStream os;
            synchronized (this) {
                // closeStreams or a newer attempt has replaced or cleared the socket while this
                // connect was blocked, so this socket is dropped and none of its streams are
                // published.
                if (socket != s) {
                    s.close();
                    return;
                }
                is = inputStream = s.getInputStream();
                os = outputStream = s.getOutputStream();
                connected = true;
            }
            Logcat.d(TAG, "mConnectionListener: " + connectionListener + "， socket receiver buffer size: " + s.getReceiveBufferSize());
            if (connectionListener != null) {
                connectionListener.onConnected(2);
            }
            onServerConnected(is, os);
        } catch (IOException e) {
            Logcat.d(TAG, address + " connectServer failed!", e);
            connected = false;
            if (reconnectHandler != null) {
                reconnectHandler.removeMessages(MSG_TYPE_RECONNECT);
                reconnectHandler.sendEmptyMessageDelayed(MSG_TYPE_RECONNECT, 1000);
            }
            if (connectionListener != null) {
                connectionListener.onDisconnected(2);
            }
        }
    }

    private long getLinkDelay() {
        if (rcWrapper != null) {
            return rcWrapper.takeBytesReceived();
        }
        return 0;
    }

    private long getLossCount() {
        if (parser != null) {
            return parser.getLossCount();
        }
        return 0;
    }

    private int getSeq() {
        if (parser != null) {
            return parser.getSeq();
        }
        return 0;
    }

    private int getFrameSize() {
        if (parser != null) {
            return parser.getFrameSize();
        }
        return 0;
    }

    /**
     * Runs on the main thread from the handler. It takes one of three paths: create and start a
     * task, restart an idle existing task, or ignore the request while a task is running.
     * Resources and streams are closed before a new attempt so that no half-open socket is left.
     */
    private void reconnect() {
        Logcat.d(TAG, "do reconnection");
        if (reconnectTask == null) {
            releaseResources();
            closeStreams();
            reconnectTask = new ReconnectTask();
            try {
                executor.execute(reconnectTask);
            } catch (RejectedExecutionException e) {
                Logcat.e(TAG, "failed to execute a new reconnection task", e);
            }
        } else if (!reconnectTask.isRunning()) {
            releaseResources();
            closeStreams();
            try {
                executor.execute(reconnectTask);
            } catch (RejectedExecutionException e) {
                Logcat.e(TAG, "failed to execute not running reconnection task", e);
            }
        } else {
            Logcat.d(TAG, "reconnect mechanism is running, ignore!");
        }
    }

    /**
     * Retries the connection from an executor thread. stop() sets both flags to false so that the
     * loop exits after its current attempt and sleep.
     */
    private class ReconnectTask implements Runnable {
        private volatile boolean running;
        private volatile boolean stopped;

        void stop() {
            stopped = true;
            running = false;
        }

        boolean isRunning() {
            return running;
        }

        @Override
        public void run() {
            running = true;
            // Stops when the thread is interrupted, when connectServer has set connected, or when
            // stop() was called. Each pass costs up to 5000 ms of connect timeout plus the 1000 ms
            // sleep below.
            while (!Thread.currentThread().isInterrupted() && !connected && running && !stopped) {
                running = true;
                connectServer(address.getHost(), address.getPort());

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
            running = false;
        }
    }

    /**
     * Bound to the main looper, so reconnect() and onMessage always run on the main thread. owner
     * is read from the weak reference at each message.
     */
    private static class WirelessHandler extends Handler {
        private final WeakReference<WirelessClient> owner;

        WirelessHandler(WeakReference<WirelessClient> weakReference) {
            super(Looper.getMainLooper());
            this.owner = weakReference;
        }

        /**
         * If the client has been garbage collected, the message is dropped without any action.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            WirelessClient owner = this.owner.get();
            if (msg.what == MSG_TYPE_RECONNECT) {
                if (owner != null) {
                    owner.reconnect();
                }
            } else {
                if (owner != null) {
                    owner.onMessage(msg);
                }
            }
        }
    }
}
