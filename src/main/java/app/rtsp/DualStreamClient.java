/*
 * Plays two video streams and an optional remote-control link built from one set of connection
 * parameters, and reports their combined state to a single outer listener. The constructor creates
 * one decoder client per non-empty stream URL, picking a TCP or RTSP client from the URL, and
 * starts the control client from a "host:port" value. The two internal connection listeners fold
 * both streams into one connected/disconnected signal, and the two DecodeFormatListener instances
 * fill a two-slot format array that is pushed outward. A five-second timeout on the main looper
 * shows an error toast unless onFinished marks playback started first. release stops every client
 * and cancels pending work.
 */
package app.rtsp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import com.selrevio.imagetransmission.connection.ConnectionListener;
import com.selrevio.imagetransmission.connection.FrameListener;
import com.selrevio.imagetransmission.contract.protocol.IRCProtocolListener;
import com.selrevio.imagetransmission.contract.protocol.osd.IOSDInfoListener;
import com.selrevio.imagetransmission.decoder.DecodeFormat;
import com.selrevio.imagetransmission.decoder.IDecodeConfigListener;
import com.selrevio.imagetransmission.log.Logcat;

import app.auth.AuthMessages;
import app.connection.ConnAttribute;
import app.connection.ConnectManager;
import app.model3.ThermalCameraListener;
import protocol.Completable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * DualStreamClient类实现了双流rtsp视频播放功能
 */

public class DualStreamClient implements ConnectManager, Completable {
    // 第一路rtsp客户端
    private Decoder2 firstClient;
    // 第二路rtsp客户端
    private Decoder2 secondClient;

    /**
     * Per-stream link flags; each internal listener reads the other stream's flag to decide
     * whether the outer listener should hear about a change.
     */
    private boolean firstConnected = false;
    private boolean secondConnected = false;

    // 界面surface一
    private Surface firstSurface;
    // 界面surface二
    private Surface secondSurface;

    // 上下文
    private final WeakReference<Context> contextRef;
    // 状态监听器
    private ThermalCameraListener stateListener;
    // 码率、分辨率、格式监听器
    private IDecodeConfigListener firstDecodeListener;
    /**
     * Bound to slot 1 of decodeFormats; updateUrl re-attaches these fixed listeners to any client
     * it recreates.
     */
    private IDecodeConfigListener secondDecodeListener;
    /**
     * Outer receiver of the whole two-slot decodeFormats array; release sets it to null.
     */
    private IDecodeConfigListener decodeFormatListener;
    // 当前码率、分辨率信息
    private final DecodeFormat[] decodeFormats = new DecodeFormat[2];

    // Frame数据回调
    private FrameListener firstFrameListener;
    /**
     * Kept so that a client recreated by updateUrl or started late gets the same frame listener
     * again; assigned only by setFrameListenerAt.
     */
    private FrameListener secondFrameListener;

    // 外部监听器
    private final ConnectionListener outConnectionListener;
    // 超时定时器
    private final TimeoutHandler timeoutHandler;

    // 视频是否播放
    private boolean started = false;

    // RC连接客户端
    private WirelessRcClient rcClient;
    // OSD信息回调
    private IOSDInfoListener osdListener;

    // 内部接口
    private ConnectionListener firstConnectionListener = new ConnectionListener() {
        // The outer listener hears a connect only when the other stream is not yet up. For
        // example, if first connects while second is down, the outer listener is told; when second
        // connects afterwards, nothing more is sent.
        @Override
        public void onConnected(int type) {
            Logcat.d("DoubleConnectionClient", "onConnected, type: " + type + ", mOutConnectionListener: " + outConnectionListener + ", mSecondClientConnected: " + secondConnected);
            firstConnected = true;
            // 未连接-->连接
            if (outConnectionListener != null && !secondConnected) {
                outConnectionListener.onConnected(type);
            }
        }

        // The outer listener hears a disconnect only when the other stream is already down, so it
        // is told once the last of the two links drops.
        @Override
        public void onDisconnected(int type) {
            Logcat.d("DoubleConnectionClient", "onDisconnected, type: " + type + ", mOutConnectionListener: " + outConnectionListener + ", mSecondClientConnected: " + secondConnected);
            firstConnected = false;
            // 已连接-->未连接
            if (outConnectionListener != null && !secondConnected) {
                outConnectionListener.onDisconnected(type);
            }
        }
    };
    /**
     * Mirrors the first listener with the roles swapped; here the flag is set after the check,
     * which does not change the outcome because only the other stream's flag is tested.
     */
    private ConnectionListener secondConnectionListener = new ConnectionListener() {
        @Override
        public void onConnected(int type) {
            Logcat.d("DoubleConnectionClient", "onConnected, type: " + type + ", mOutConnectionListener: " + outConnectionListener + ", mClientConnected: " + firstConnected);
            // 已连接
            if (outConnectionListener != null && !firstConnected) {
                outConnectionListener.onConnected(type);
            }
            secondConnected = true;
        }

        @Override
        public void onDisconnected(int type) {
            Logcat.d("DoubleConnectionClient", "onDisconnected, type: " + type + ", mOutConnectionListener: " + outConnectionListener + ", mClientConnected: " + firstConnected);
            secondConnected = false;
            if (outConnectionListener != null && !firstConnected) {
                outConnectionListener.onDisconnected(type);
            }
        }
    };

    /**
     * The session URL feeds the first stream, the getRealm() value feeds the second, and the
     * getNonce() value feeds the control client. Any of them may be empty, and then that part is
     * skipped.
     */
    public DualStreamClient(Context context, ConnectionParams connectionParams, ConnectionListener listener) {
        String rtspUrl = connectionParams.getSessionUrl();
        String secondRtspUrl = connectionParams.getRealm();
        String rcUrl = connectionParams.getNonce();

        // Init Options
        contextRef = new WeakReference<>(context);
        outConnectionListener = listener;
        // The handler and the format listeners hold only weak references to this object, so
        // pending messages or callbacks do not keep it alive after it is dropped.
        timeoutHandler = new TimeoutHandler(new WeakReference<>(this));
        firstDecodeListener = new DecodeFormatListener(new WeakReference<>(this), 0);
        secondDecodeListener = new DecodeFormatListener(new WeakReference<>(this), 1);

        // init first decoder
        if (!TextUtils.isEmpty(rtspUrl)) {
            // The URL decides the transport. TCP clients also get this object as their state
            // listener, so they can report completion through onFinished.
            if (UrlTypes.isTcpUrl(rtspUrl)) {
                firstClient = new TcpClient(contextRef.get(), rtspUrl, firstConnectionListener);
                ((TcpClient) firstClient).setStateListener(this);
            } else {
                firstClient = new SimpleRtspClient(contextRef.get(), rtspUrl, firstConnectionListener);
            }
            firstClient.setDecodeConfigListener(firstDecodeListener);
            if (stateListener != null) {
                firstClient.setInfoListener(stateListener);
            }
            if (firstFrameListener != null) {
                firstClient.addFrameListener(firstFrameListener);
            }
            // Arms the startup timeout. The earlier message 100 is removed first so that only one
            // is pending; if onFinished has not run when it fires five seconds later, the auth
            // error toast appears.
            timeoutHandler.removeMessages(100);
            timeoutHandler.sendEmptyMessageDelayed(100, 5000);
        }

        // init second decoder
        if (!TextUtils.isEmpty(secondRtspUrl)) {
            // With both URLs present, the second client is created 100 ms later on the main looper
            // instead of now. release cancels that post if it runs first.
            if (!TextUtils.isEmpty(rtspUrl)) {
                // start second client later
                timeoutHandler.postDelayed(() -> {
                    startSecondClient(secondRtspUrl);
                }, 100);
            } else {
                // Only the second URL is set, so the second client is built immediately with the
                // same setup startSecondClient applies, plus the info listener.
                if (UrlTypes.isTcpUrl(secondRtspUrl)) {
                    secondClient = new TcpClient(contextRef.get(), secondRtspUrl, secondConnectionListener);
                    ((TcpClient) secondClient).setStateListener(this);
                } else {
                    secondClient = new SimpleRtspClient(contextRef.get(), secondRtspUrl, secondConnectionListener);
                }
                secondClient.setDecodeConfigListener(secondDecodeListener);
                if (secondSurface != null) {
                    secondClient.setCachedSurface(secondSurface);
                }
                if (started) {
                    secondClient.pause();
                }
                if (secondFrameListener != null) {
                    secondClient.addFrameListener(secondFrameListener);
                }
                if (stateListener != null) {
                    secondClient.setInfoListener(stateListener);
                }
            }
            // A second URL restarts the five-second window; removing first keeps a single pending
            // timeout when both URLs are set.
            timeoutHandler.removeMessages(100);
            timeoutHandler.sendEmptyMessageDelayed(100, 5000);
        }

        // init RC client
        if (!TextUtils.isEmpty(rcUrl)) {
            // The control client is created only here. Any OSD listener registered before this
            // point is handed over inside startRcClient.
            startRcClient(contextRef.get(), rcUrl);
        }

        Logcat.d("DoubleConnectionClient", "rtspUrl: " + rtspUrl + ", secondRtspUrl: " + secondRtspUrl
                + ", mRtspClient: " + firstClient + ", mSecondRtspClient: " + secondClient
                + ", rcurl: " + rcUrl);
    }

    /**
     * Handles three cases: an empty URL with a live client stops and drops it; a non-empty URL
     * with a live client replaces it; a non-empty URL with no client creates one. An empty URL
     * with no client does nothing. The decode listener is attached afterwards by updateUrl.
     */
    private void updateSecondUrl(String secondRtspUrl, boolean keepTempView) {
        Logcat.d("DoubleConnectionClient", "url: " + secondRtspUrl + ", secondClient: " + secondClient);
        // url为空，secondRtspClient不空，停止播放
        if (TextUtils.isEmpty(secondRtspUrl) && secondClient != null) {
            // 停止播放
            secondClient.stop();
            secondClient = null;
            return;
        }

        // url不空，secondRtspClient不空
        if (!TextUtils.isEmpty(secondRtspUrl) && secondClient != null) {
            // When keepTempView is true, the old client's surface is taken before stop() and
            // handed to the replacement, so the view keeps its output target; otherwise the new
            // client starts without one.
            Surface mixSurfaceTwo = keepTempView ? secondClient.getSurface() : null;
            Logcat.d("DoubleConnectionClient", "updateVideoUrlTwo, surface: " + mixSurfaceTwo);
            // 停止播放
            secondClient.stop();
            secondClient = null;
            // 重新创建
            if (UrlTypes.isTcpUrl(secondRtspUrl)) {
                secondClient = new TcpClient(contextRef.get(), secondRtspUrl, secondConnectionListener);
                ((TcpClient) secondClient).setStateListener(this);
            } else {
                secondClient = new SimpleRtspClient(contextRef.get(), secondRtspUrl, secondConnectionListener);
            }
            Logcat.d("DoubleConnectionClient", "updateVideoUrlTwo, surface: " + mixSurfaceTwo);

            // 保持surface
            if (mixSurfaceTwo != null) {
                secondClient.setCachedSurface(mixSurfaceTwo);
            }

            // 如果视频已经开始播放，暂停
            if (started) {
                // A client created after onFinished gets the same pause() call that onFinished
                // made on the existing clients.
                secondClient.pause();
            }

            // frame监听器
            if (secondFrameListener != null) {
                secondClient.addFrameListener(secondFrameListener);
            }

            // 状态监听器
            if (stateListener == null) {
                return;
            }

            secondClient.setInfoListener(stateListener);
            return;
        }

        // url不空，secondRtspClient为空
        if (!TextUtils.isEmpty(secondRtspUrl) && secondClient == null) {
            // No old client exists, so the surface saved by onSurfaceUpdated (secondSurface) is
            // used instead of one taken from a previous client.
            if (UrlTypes.isTcpUrl(secondRtspUrl)) {
                secondClient = new TcpClient(contextRef.get(), secondRtspUrl, secondConnectionListener);
                ((TcpClient) secondClient).setStateListener(this);
            } else {
                secondClient = new SimpleRtspClient(contextRef.get(), secondRtspUrl, secondConnectionListener);
            }
            // secondSurface
            if (secondSurface != null) {
                secondClient.setCachedSurface(secondSurface);
            }

            // 如果视频已经开始播放，暂停
            if (started) {
                secondClient.pause();
            }

            // frame监听器
            if (secondFrameListener != null) {
                secondClient.addFrameListener(secondFrameListener);
            }

            // 状态监听器
            if (stateListener == null) {
                return;
            }
            secondClient.setInfoListener(stateListener);
        }
    }

    /**
     * Stamps the format with its client's name when that client exists, stores it in slot 0 or 1,
     * and publishes both slots. Other index values are ignored.
     */
    private void setDecodeFormat(int clientIndex, DecodeFormat decodeFormat) {
        switch (clientIndex) {
            case 0:
                if (firstClient != null) {
                    // 设置视频名称
                    decodeFormat.setName(firstClient.getName());
                }
                // 更新视频信息
                decodeFormats[clientIndex] = decodeFormat;
                // The listener gets both slots each time. If only stream 0 has reported, for
                // example, it receives [format0, null].
                if (decodeFormatListener != null) {
                    decodeFormatListener.onDecodeFormat(decodeFormats);
                }
                break;
            case 1:
                if (secondClient != null) {
                    // 设置视频名称
                    decodeFormat.setName(secondClient.getName());
                }
                // 更新视频信息
                decodeFormats[clientIndex] = decodeFormat;
                if (decodeFormatListener != null) {
                    decodeFormatListener.onDecodeFormat(decodeFormats);
                }
                break;
        }
    }

    /**
     * Expects rcUrl in "host:port" form; the port must parse as an int. The result is kept in
     * rcClient, and this object receives its decode-config callbacks.
     */
    private void startRcClient(Context context, String rcUrl) {
        if (TextUtils.isEmpty(rcUrl)) {
            return;
        }

        // For example, "cam:5000" splits into "cam" and "5000". Any parts after the second are
        // ignored, and fewer than two parts are logged and rejected.
        String[] parts = rcUrl.split(":");
        if (parts.length < 2) {
            Logcat.e("DoubleConnectionClient", "invalid rc url: " + rcUrl);
            return;
        }
        // Integer.parseInt throws NumberFormatException when the port part is not a decimal
        // integer, and that exception escapes the constructor.
        rcClient = new WirelessRcClient(context, parts[0], Integer.parseInt(parts[1]));
        rcClient.setDecodeConfigCallback(this);
        if (osdListener != null) {
            rcClient.setOsdInfoListener(osdListener);
        }
    }

    private void showAuthError() {
        Toast.makeText(contextRef.get(), AuthMessages.message, Toast.LENGTH_SHORT).show();
        Log.e("DoubleConnectionClient", "Authentic failed, please send email to this address:support@mail.example");
    }

    /**
     * Runs from the delayed post in the constructor, so it can follow an early onFinished or
     * onSurfaceUpdated; it picks up started and secondSurface as they are at that moment.
     */
    private void startSecondClient(String secondRtspUrl) {
        // init second decoder
        if (UrlTypes.isTcpUrl(secondRtspUrl)) {
            secondClient = new TcpClient(contextRef.get(), secondRtspUrl, secondConnectionListener);
            ((TcpClient) secondClient).setStateListener(this);
        } else {
            secondClient = new SimpleRtspClient(contextRef.get(), secondRtspUrl, secondConnectionListener);
        }
        secondClient.setDecodeConfigListener(secondDecodeListener);
        if (secondSurface != null) {
            secondClient.setCachedSurface(secondSurface);
        }
        if (started) {
            secondClient.pause();
        }
        if (secondFrameListener != null) {
            secondClient.addFrameListener(secondFrameListener);
        }
    }

    /**
     * Same three-way logic as updateSecondUrl, applied to the first stream, its surface field and
     * its listeners.
     */
    private void updateFirstUrl(String firstRtspUrl, boolean keepTempView) {
        Logcat.d("DoubleConnectionClient", "url: " + firstRtspUrl + ", mRtspClient: " + firstClient);
        // url为空，mRtspClient不空，停止播放
        if (TextUtils.isEmpty(firstRtspUrl) && firstClient != null) {
            // 停止播放
            firstClient.stop();
            firstClient = null;
            return;
        }

        // url不空，mRtspClient不空
        if (!TextUtils.isEmpty(firstRtspUrl) && firstClient != null) {
            // Taking the surface before stop() matters, because firstClient is set to null right
            // after the stop.
            Surface mixSurfaceOne = keepTempView ? firstClient.getSurface() : null;
            Logcat.d("DoubleConnectionClient", "updateVideoUrlOne, surface: " + mixSurfaceOne);
            // 停止播放
            firstClient.stop();
            firstClient = null;
            // 重新创建
            if (UrlTypes.isTcpUrl(firstRtspUrl)) {
                firstClient = new TcpClient(contextRef.get(), firstRtspUrl, firstConnectionListener);
                ((TcpClient) firstClient).setStateListener(this);
            } else {
                firstClient = new SimpleRtspClient(contextRef.get(), firstRtspUrl, firstConnectionListener);
            }
            Logcat.d("DoubleConnectionClient", "updateVideoUrlOne, surface: " + mixSurfaceOne);

            // 保持surface
            if (mixSurfaceOne != null) {
                firstClient.setCachedSurface(mixSurfaceOne);
            }

            // 如果视频已经开始播放，暂停
            if (started) {
                // Keeps a replaced client consistent with onFinished having already paused the
                // running clients.
                firstClient.pause();
            }

            // frame监听器
            if (firstFrameListener != null) {
                firstClient.addFrameListener(firstFrameListener);
            }

            // 状态监听器
            if (stateListener == null) {
                return;
            }

            firstClient.setInfoListener(stateListener);
            return;
        }

        // url不空，mRtspClient为空
        if (!TextUtils.isEmpty(firstRtspUrl) && firstClient == null) {
            // With no previous client, the surface stored by onSurfaceCreate (firstSurface) is
            // cached on the new client.
            if (UrlTypes.isTcpUrl(firstRtspUrl)) {
                firstClient = new TcpClient(contextRef.get(), firstRtspUrl, firstConnectionListener);
                ((TcpClient) firstClient).setStateListener(this);
            } else {
                firstClient = new SimpleRtspClient(contextRef.get(), firstRtspUrl, firstConnectionListener);
            }
            // firstSurface
            if (firstSurface != null) {
                firstClient.setCachedSurface(firstSurface);
            }

            // 如果视频已经开始播放，暂停
            if (started) {
                firstClient.pause();
            }

            // frame监听器
            if (firstFrameListener != null) {
                firstClient.addFrameListener(firstFrameListener);
            }

            // 状态监听器
            if (stateListener == null) {
                return;
            }

            firstClient.setInfoListener(stateListener);
        }
    }

    @Override
    public void setFrameListener(FrameListener frameListener) {

    }

    @Override
    public void setDecodeConfigListener(IDecodeConfigListener decodeConfigListener) {
        // Only stored here. setDecodeFormat reads it each time a stream reports a format.
        decodeFormatListener = decodeConfigListener;
    }

    @Override
    public void onSurfaceChanged(Surface mixSurface) {
        // Hands the new surface straight to the second client as its output, then forgets any
        // surface still waiting for a second client to be created.
        if (secondClient != null) {
            secondClient.setOutputSurface(mixSurface);
        }
        secondSurface = null;
    }

    @Override
    public void connect(Object device) {

    }

    @Override
    public void disconnect(Object device) {

    }

    /**
     * Stops both streams and disconnects control, then clears every pending handler message and
     * post. This cancels both the timeout toast and a second-client start that has not run yet.
     * started returns to false.
     */
    @Override
    public void release() {
        if (firstClient != null) {
            firstClient.stop();
            firstClient = null;
        }
        if (secondClient != null) {
            secondClient.stop();
            secondClient = null;
        }
        if (rcClient != null) {
            rcClient.disconnect();
            rcClient = null;
        }
        timeoutHandler.removeCallbacksAndMessages(null);
        started = false;
        firstDecodeListener = null;
        secondDecodeListener = null;
        decodeFormatListener = null;
    }

    @Override
    public void onSurfaceDestroy(Surface mixSurface) {
        // Passes the given surface to the first client as its output and drops the surface saved
        // for a later first client.
        if (firstClient != null) {
            firstClient.setOutputSurface(mixSurface);
        }
        firstSurface = null;
    }

    @Override
    public void setRCProtocolListener(IRCProtocolListener rcListener) {
        if (rcClient != null) {
            rcClient.setRcProtocolListener(rcListener);
        }
    }

    @Override
    public List<ConnAttribute> getAttributes() {
        // Holds zero, one or two frame sources, with the first stream's entry placed before the
        // second's.
        List<ConnAttribute> attributes = new ArrayList<>();
        if (firstClient != null) {
            attributes.add(firstClient.getFrameSource());
        }
        if (secondClient != null) {
            attributes.add(secondClient.getFrameSource());
        }
        return attributes;
    }

    @Override
    public void onFinished() {
        // 标记已启动并取消超时提示
        started = true;
        // Reached through the Completable callback. It marks playback started, calls pause() on
        // each live client, and cancels the pending timeout so no auth toast appears.
        if (firstClient != null) {
            firstClient.pause();
        }
        if (secondClient != null) {
            secondClient.pause();
        }
        timeoutHandler.removeMessages(100);
    }

    @Override
    public Surface getSurface() {
        // Reports only the first stream's surface; the second stream's surface is not exposed
        // here.
        return firstClient == null ? null : firstClient.getSurface();
    }

    public void setFrameListenerAt(int position, FrameListener frameListener) {
        // Position 1 selects the first stream and 2 the second. The listener is attached and
        // remembered only if that client exists now; otherwise the call has no effect.
        if (secondClient != null && position == 2) {
            secondClient.addFrameListener(frameListener);
            secondFrameListener = frameListener;
        } else if (firstClient != null && position == 1) {
            firstClient.addFrameListener(frameListener);
            firstFrameListener = frameListener;
        }
    }

    @Override
    public void onSurfaceCreate(Surface mixSurface) {
        Logcat.d("DoubleConnectionClient", "onSurfaceCreate, mRtspClient: " + firstClient);
        // If the first client is not created yet, the surface is parked in firstSurface for the
        // creation path in updateFirstUrl.
        if (firstClient != null) {
            firstClient.setCachedSurface(mixSurface);
        } else {
            firstSurface = mixSurface;
        }
    }

    public void updateUrl(int type, String rtspUrl, boolean keepTempView) {
        // Type 1 changes the first stream and 2 the second; any other value changes nothing but
        // still re-attaches the listeners below.
        switch (type) {
            case 1:
                updateFirstUrl(rtspUrl, keepTempView);
                break;
            case 2:
                updateSecondUrl(rtspUrl, keepTempView);
                break;
        }
        // The update methods create clients without a decode-config listener, so the fixed
        // per-slot listeners are attached here to whichever clients now exist.
        if (firstClient != null) {
            firstClient.setDecodeConfigListener(firstDecodeListener);
        }
        if (secondClient != null) {
            secondClient.setDecodeConfigListener(secondDecodeListener);
        }
    }

    @Override
    public void onSurfaceUpdated(Surface mixSurface) {
        // Counterpart of onSurfaceCreate for the second stream: the surface goes to the live
        // client or waits in secondSurface.
        if (secondClient != null) {
            secondClient.setCachedSurface(mixSurface);
        } else {
            secondSurface = mixSurface;
        }
    }

    @Override
    public boolean isSurfaceAvailable() {
        // The non-short-circuit & evaluates both sides. The result is true when each stream is
        // absent or ready, so with no clients at all it is true.
        return (firstClient == null || firstClient.isReady()) & (secondClient == null || secondClient.isReady());
    }

    @Override
    public void setOSDInfoListener(IOSDInfoListener osdListener) {
        // With no control client yet, the listener is stored so that startRcClient can pass it on
        // when it creates one.
        if (rcClient != null) {
            rcClient.setOsdInfoListener(osdListener);
        } else {
            this.osdListener = osdListener;
        }
    }

    @Override
    public Object getDevice() {
        return null;
    }

    /**
     * Runs on the main looper, so the timeout check and the delayed second-client start run on the
     * same thread as UI callbacks.
     */
    private static class TimeoutHandler extends Handler {
        private final WeakReference<DualStreamClient> client;

        TimeoutHandler(WeakReference<DualStreamClient> ref) {
            super(Looper.getMainLooper());
            this.client = ref;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DualStreamClient client = this.client.get();
            // Message 100 is the startup timeout. It shows the error only while the client is
            // still alive and onFinished has not set started.
            if (msg.what == 100 && client != null && !client.started) {
                client.showAuthError();
            }
        }
    }

    /**
     * One instance per stream. clientIndex (0 or 1) selects the slot in decodeFormats that its
     * reports fill.
     */
    private static class DecodeFormatListener implements IDecodeConfigListener {
        private final WeakReference<DualStreamClient> clientRef;
        private final int clientIndex;

        private DecodeFormatListener(WeakReference<DualStreamClient> clientRef, int clientIndex) {
            this.clientRef = clientRef;
            this.clientIndex = clientIndex;
        }

        @Override
        public void onDecodeFormat(DecodeFormat... decodeFormats) {
            if (decodeFormats == null || decodeFormats.length == 0) {
                Logcat.w("DoubleConnectionClient", "get invalid decode format");
                return;
            }

            DualStreamClient client = clientRef.get();
            if (client != null) {
                // Only the first reported format is used. A null or empty array is dropped before
                // this point, and a collected client only leads to a log entry.
                DecodeFormat decodeFormat = decodeFormats[0];
                client.setDecodeFormat(clientIndex, decodeFormat);
            } else {
                Logcat.w("DoubleConnectionClient", "get decode format in invalid state(" +
                        "client = null, clientIndex: " + clientIndex + ", format length: "
                        + decodeFormats.length + ")");
            }
        }
    }
}
