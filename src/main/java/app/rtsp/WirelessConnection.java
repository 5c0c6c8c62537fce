/*
 * Keeps one TCP socket open to a fixed host and port. The constructor starts the first connect on
 * the shared executor. A successful connect stores the streams and calls onConnected. A failed
 * connect or onDisconnect posts message 100 after a second on a main-looper handler, and that
 * message calls reconnect, which closes the old streams and runs ReconnectTask to retry about once
 * per second until connected. disconnect removes the pending message, drops the handler and stops
 * the task, so later failures schedule nothing. Socket and stream fields change under the object
 * lock, and connected is volatile for the retry loop.
 */
package app.rtsp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selrevio.imagetransmission.log.Logcat;

import util.ThreadHub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

//把连接 connect和 reconnect的工作封装在这里
public abstract class WirelessConnection implements Lifecycle {

    private final String host;
    private final int port;
    /**
     * Written on executor threads and read by the ReconnectTask loop, hence volatile.
     */
    private volatile boolean connected;
    /**
     * Changed only under the object lock; closeStreams clearing it tells a connect still in
     * progress to abandon its socket.
     */
    private Socket socket;
    private OutputStream outputStream;
    private InputStream inputStream;

    protected Context context;
    /**
     * Set to null by disconnect; every use checks for null first.
     */
    protected ConnectionHandler handler;
    private final Executor executor;

    public WirelessConnection(Context context, String host, int port) {
        this.context = context;
        this.host = host;
        this.port = port;
        Logcat.d("WirelessConnection","host: " + host + ", port: " + port);
        // The weak reference keeps queued messages from holding this object alive.
        handler = new ConnectionHandler(new WeakReference<>(this));
        executor = ThreadHub.getInstance().getExecutor();
        // The blocking connect runs off the caller's thread, so onConnected may run before a
        // subclass constructor has finished.
        executor.execute(new Runnable() {
            @Override
            public void run() {

                connectSocket(host,port);
            }
        });
    }

    /**
     * Synchronized with connectSocket. Once socket is set to null, a pending connectSocket sees
     * socket != s and closes its own socket instead of publishing streams.
     */
    private synchronized void closeStreams() {
        try {
            if (inputStream != null) {
                inputStream.close();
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
     * The first call creates the task; later calls reuse it. Either path calls onDisconnecting and
     * closes the streams before the task runs.
     */
    private void reconnect() {
        Logcat.d("WirelessConnection","doReConnect...");
        if (reconnectTask == null) {
            onDisconnecting();
            //关闭与图传服务器的连接
            closeStreams();
            //没有进行重连任务，需要启动一个重连任务并执行
            reconnectTask = new ReconnectTask();
            try {
                //reconnectTask是一个run方法，里面有connectSocket()方法
                executor.execute(reconnectTask);
            } catch (RejectedExecutionException e) {
                Logcat.e("WirelessConnection","failed to execute a new reconnection task", e);
            }
        } else {

            // A running task already loops until connected, so a second run is skipped.
            if (reconnectTask.isRunning()) {
                Logcat.d("WirelessConnection","reconnect mechanism is running, ignore!");
                return;
            }
            onDisconnecting();
            closeStreams();
            try {
                executor.execute(reconnectTask);
            } catch (RejectedExecutionException e) {
                Logcat.e("WirelessConnection","failed to execute not running reconnection task", e);
            }
        }
    }

    //建立socket连接，以及获取到关联连接的输入输出流，并且连接成功后，会执行onConnected()方法
    private void connectSocket(String host, int port) {

        try {
            Socket s = new Socket();
            // The socket is published before the blocking connect so that closeStreams can close
            // it meanwhile; a closed socket makes connect throw.
            synchronized (this) {
                socket = s;
            }
            SocketAddress socketAddress = new InetSocketAddress(host, port);
            // Waits at most 5000 ms for the connection.
            s.connect(socketAddress, 5000);
            InputStream is;
            OutputStream os;
            synchronized (this) {
                if (socket != s) {
                    s.close();
                    return;
                }
                is = inputStream = s.getInputStream();
                os = outputStream = s.getOutputStream();
                connected = true;
            }
            // Called outside the lock, on the executor thread.
            onConnected(is, os);
            return;
        } catch (IOException e) {
            Logcat.d("WirelessConnection","fail to connect "+host+":"+port,e);
            e.printStackTrace();
            connected = false;
            if (handler != null) {
                // Removing first keeps at most one reconnect message queued, due one second later.
                handler.removeMessages(100);
                handler.sendEmptyMessageDelayed(100,1*1000);
            }
        }
    }

    private ReconnectTask reconnectTask;

    private class ReconnectTask implements Runnable {

        volatile boolean running = false;
        volatile boolean stopped = false;

        /**
         * The loop exits at its next check; a connect already in progress is not interrupted.
         */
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
            // Tries roughly once per second until connected, interrupted, or stopped. An interrupt
            // caught during sleep restores the interrupt flag, so the loop exits.
            while (!Thread.currentThread().isInterrupted()&&!connected && running && !stopped) {
                running = true;
                connectSocket(host, port);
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

    public void disconnect() {
        onDisconnecting();
        closeStreams();
        if (handler != null) {
            Logcat.d("WirelessConnection","has do reconnection message ? " +
                    handler.hasMessages(100));
            //通过Handler去执行重连行为，会有一个添加延时，之后给removeMessages掉的，置为null
            handler.removeMessages(100);
            // With the handler null, failed connects and onDisconnect no longer schedule
            // reconnects.
            handler = null;
        }
        if (reconnectTask != null) {
            reconnectTask.stop();
            reconnectTask = null;
        }
    }

    /**
     * Receives every handler message except 100, on the main thread.
     */
    protected void onMessage(Message message) {
    }

    /**
     * Hook called before the streams close, in both reconnect and disconnect.
     */
    protected void onDisconnecting() {
    }

    @Override
    public void onDisconnect() {
        Logcat.d("WirelessConnection","onConnectionBroken...");
        connected = false;
        //ConnectionHandler是一个Handler, 用来处理连接相关的消息
        if (handler != null) {
            handler.removeMessages(100);
            handler.sendEmptyMessageDelayed(100, 1 * 1000);
        }
    }

    /**
     * Called on the executor thread with the new socket's streams, after connected is set.
     */
    protected abstract void onConnected(InputStream is, OutputStream os);

    protected static class ConnectionHandler extends Handler {

        private final WeakReference<WirelessConnection> owner;

        ConnectionHandler(WeakReference<WirelessConnection> reference) {
            // Bound to the main looper, so reconnect() and onMessage run on the main thread.
            super(Looper.getMainLooper());
            owner = reference;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            WirelessConnection owner = this.owner.get();
            // message 100 requests a reconnection
            if (msg.what == 100) {
                if (owner != null) {
                    //每次发送延时消息后，执行reconnect()方法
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
