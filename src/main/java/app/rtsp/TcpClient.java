/*
 * Drives a camera over a TCP control link: once the server connection opens it builds a
 * TcpRcParser and a WirelessPort over the socket streams, joins them in a TcpWrapper, and sends a
 * timed series of startup requests through that wrapper. The parser reports camera events back to
 * this object, which keeps the recording state and relays events to a single registered camera
 * listener. Every request helper checks that rcWrapper is a TcpWrapper, so calls made before
 * onServerConnected do nothing. Listeners and a surface set before connecting are handed to each
 * new parser.
 */
package app.rtsp;

import android.content.Context;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import app.model3.CameraStateListener;
import app.model3.CameraWorkMode;
import app.model3.PointTempInfo;
import app.model3.RectTempInfo;
import app.model3.ThermalCameraListener;
import app.model3.TripodConfig;
import app.transport.TcpWrapper;
import com.selrevio.imagetransmission.connection.ConnectionListener;
import com.selrevio.imagetransmission.contract.parser.ParseCallback;
import com.selrevio.imagetransmission.contract.parser.TcpRcParser;
import com.selrevio.imagetransmission.contract.protocol.camera.CameraInfo;
import com.selrevio.imagetransmission.log.Logcat;
import java.io.InputStream;
import java.io.OutputStream;
import usb.transport.WirelessPort;

/**
 * Implements ThermalCameraListener and ParseCallback so the parser built in onServerConnected can
 * report to it; those callbacks update local state, send follow-up requests or forward to
 * cameraListener.
 */
public class TcpClient extends WirelessClient implements ThermalCameraListener, ParseCallback {

    /**
     * Stays -1 until the first status arrives. After that it is set by onRecordStatus,
     * onRecordResult and onDisconnect.
     */
    private int recordStatus = -1;
    /**
     * The only downstream receiver of camera events; record callbacks read it as a
     * CameraStateListener, which compiles only because ThermalCameraListener is a subtype of it.
     * When null, events are dropped.
     */
    private ThermalCameraListener cameraListener;

    /**
     * Last boot auto-record flag from onBootRecordStatus; stop() resets it to false.
     */
    private boolean autoRecord = false;
    /**
     * Filled once in the constructor with the real display size, then passed to every parser built
     * in onServerConnected.
     */
    private final DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Holds the most recent TripodConfig received in onRegionInfo.
     */
    private TripodConfig statusListener;

    /**
     * Reads the real display metrics and fixes the stream type from the address before any
     * connection exists, so both are ready when onServerConnected builds the parser.
     */
    public TcpClient(Context context, String address, ConnectionListener listener) {
        super(context, address, listener);
         WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                manager.getDefaultDisplay().getRealMetrics(displayMetrics);
        currentState = resolveStreamType(address);
    }

    @Override
    protected void onMessage(Message msg) {
        super.onMessage(msg);
    }

    /**
     * Sends requestPlayback through the wrapper; the last step of initCameraState.
     */
    private void startHeartbeat() {
        if (rcWrapper instanceof TcpWrapper) {
            ((TcpWrapper) rcWrapper).requestPlayback();
        }
    }
    
    /**
     * Sends requestStatus; scheduled at delay 300 after connecting.
     */
    private void requestVersion() {
        if (rcWrapper instanceof TcpWrapper) {
            ((TcpWrapper) rcWrapper).requestStatus();
        }
    }

    /**
     * Selects channel 0 through requestCameraInfo; the last startup step, at delay 500.
     */
    private void requestInitialInfo() {
        requestCameraInfo(0);
    }

    private void enableVideo() {
        if (rcWrapper instanceof TcpWrapper) {
            ((TcpWrapper) rcWrapper).setFlag(true);
        }
    }

    /**
     * Sends requestInfo; scheduled at delay 200.
     */
    private void requestStreamInfo() {
        if (rcWrapper instanceof TcpWrapper) {
            ((TcpWrapper) rcWrapper).requestInfo();
        }
    }

    /**
     * Returns 2 only for an exact match of one of the two literal strings, port included, and 1
     * for anything else, such as the same host with another port. The result becomes currentState
     * and is passed to the TcpRcParser constructor.
     */
    private int resolveStreamType(String address) {
        return "192.168.144.26:37255".equals(address) || "192.168.144.25:37255".equals(address)
                ? 2 : 1;
    }

    /**
     * Sends requestSettings; the only startup request sent at once rather than delayed.
     */
    private void requestParams() {
        if (rcWrapper instanceof TcpWrapper) {
            ((TcpWrapper) rcWrapper).requestSettings();
        }
    }

    /**
     * Sends requestReset; scheduled at delay 400.
     */
    private void requestThermal() {
        if (rcWrapper instanceof TcpWrapper) {
            ((TcpWrapper) rcWrapper).requestReset();
        }
    }

    /**
     * Clears the wrapper flag that enableVideo sets; used by stop().
     */
    private void disableVideo() {
        if (rcWrapper instanceof TcpWrapper) {
            ((TcpWrapper) rcWrapper).setFlag(false);
        }
    }

    /**
     * Passes type to setChannel; startup uses 1 and 2 at delay 100 and 0 at delay 500.
     */
    private void requestCameraInfo(int type) {
        Logcat.d("TcpClient", "requestCameraInfo, type: " + type);
        if (rcWrapper instanceof TcpWrapper) {
            ((TcpWrapper) rcWrapper).setChannel(type);
        }
    }

    /**
     * Channels 1 then 2 are set, then the flag is enabled and requestPlayback sent, all in one
     * step at delay 100.
     */
    private void initCameraState() {
        requestCameraInfo(1);
        requestCameraInfo(2);
        enableVideo();
        startHeartbeat();
    }

    @Override
    public void stop() {
        // The flag is cleared through the wrapper before delegating, so that request goes out
        // ahead of the superclass stop logic.
        disableVideo();
        autoRecord = false;
        super.stop();
    }

    @Override
    public void pause() {
        super.pause();
        Logcat.d("TcpClient", "onAuthenticated");
    }

    @Override
    protected void onServerConnected(InputStream inputStream, OutputStream outputStream) {
        // Superclass handling runs first; then a fresh parser is built for this connection, with
        // this object as its status, connection and parse listener.
        super.onServerConnected(inputStream, outputStream);
        parser = new TcpRcParser(contextRef.get(), displayMetrics, currentState);
        parser.setStatusListener(this);
        parser.setConnectionListener(this);
        parser.setParseCallback(this);
        Logcat.d("TcpClient", "TcpClient onServerConnected: " + parser + ", mCachedSurface: " + cachedSurface + ", streamType: " + currentState);
        // Hands state set before the connection existed to the new parser: the cached surface,
        // decode config listener and frame listener, each only when non-null.
        if (cachedSurface != null) {
            parser.onSurfaceCreate(cachedSurface);
        }
        if (decodeConfigListener != null) {
            parser.setDecodeConfigListener(decodeConfigListener);
        }
        if (frameListener != null) {
            parser.setFrameListener(frameListener);
        }
        // rcWrapper is assigned only here, from the parser and a WirelessPort over the same
        // streams; until then every request helper is a no-op.
        streamHandler = new WirelessPort(inputStream, outputStream);
        streamHandler.setListener(this);
        rcWrapper = new TcpWrapper(parser, streamHandler);
        
        Logcat.d("TcpClient", "onServerConnected, mCameraListener = " + cameraListener);
        // setInfoListener only reassigns the same field, so this just logs the listener in place
        // at connect time.
        if (cameraListener != null) {
            setInfoListener(cameraListener);
        }
        // rcCallback is told the link is ready before any startup request is sent.
        if (rcCallback != null) {
            rcCallback.onFinished();
        }
        // Startup order: settings at once, then postDelayed steps at delays 100 to 500: channel
        // setup with playback, info, status, reset, and finally channel 0.
        requestParams();
        postDelayed(this::initCameraState, 100);
        postDelayed(this::requestStreamInfo, 200);
        postDelayed(this::requestVersion, 300);
        postDelayed(this::requestThermal, 400);
        postDelayed(this::requestInitialInfo, 500);
    }

    @Override
    public void onDisconnect() {
        // After the superclass handles the disconnect, the record status is forced to 0 and pushed
        // to the listener, so an active recording is not still shown once the link is gone.
        super.onDisconnect();
        recordStatus = 0;
        CameraStateListener listener = cameraListener;
        if (listener != null) {
            listener.onRecordStatus(recordStatus);
        }
    }

    @Override
    public void onRegionInfo(TripodConfig config) {
        // The field is copied to a local before the null check so that setInfoListener(null) from
        // another thread between check and call cannot cause a NullPointerException; the
        // forwarding methods below use the same pattern.
        ThermalCameraListener listener = this.cameraListener;
        if (listener != null) {
            listener.onRegionInfo(config);
        }
        // Stored after forwarding, whether or not a listener is set.
        statusListener = config;
    }

    @Override
    public void setInfoListener(ThermalCameraListener listener) {
        Logcat.d("TcpClient", "setCameraListener: " + listener);
        this.cameraListener = listener;
    }

    @Override
    public void onRangeChanged(float range, float level) {
        ThermalCameraListener listener = this.cameraListener;
        if (listener != null) {
            listener.onRangeChanged(range, level);
        }
    }

    @Override
    public void onDistanceChanged(int distance) {
        ThermalCameraListener listener = this.cameraListener;
        if (listener != null) {
            listener.onDistanceChanged(distance);
        }
    }

    @Override
    public void onEmissivityChanged(float emissivity) {
        ThermalCameraListener listener = this.cameraListener;
        if (listener != null) {
            listener.onEmissivityChanged(emissivity);
        }
    }

    @Override
    public void onZoomLevelChanged(int level) {
        ThermalCameraListener listener = this.cameraListener;
        if (listener != null) {
            listener.onZoomLevelChanged(level); }
    }

    @Override
    public void onTempRangeModeChanged(int mode) {
        ThermalCameraListener listener = this.cameraListener;
        if (listener != null) {
            listener.onTempRangeModeChanged(mode);
        }
    }

    @Override
    public void onShutterStateChanged(boolean isShutting) {
        ThermalCameraListener listener = this.cameraListener;
        if (listener != null) {
            listener.onShutterStateChanged(isShutting);
        }
    }

    @Override
    public void onFrameRateChanged(int frameRate) {
        ThermalCameraListener listener = this.cameraListener;
        if (listener != null) {
            listener.onFrameRateChanged(frameRate);
        }
    }

    @Override
    public void onAutoShutterChanged(boolean enable) {
        ThermalCameraListener listener = this.cameraListener;
        if (listener != null) {
            listener.onAutoShutterChanged(enable);
        }
    }

    @Override
    public void onPaletteIndexChanged(int index) {
        ThermalCameraListener listener = this.cameraListener;
        if (listener != null) {
            listener.onPaletteIndexChanged(index);
        }
    }

    @Override
    public void onPseudoColorEnabledChanged(boolean enabled) {
        ThermalCameraListener listener = this.cameraListener;
        if (listener != null) {
            listener.onPseudoColorEnabledChanged(enabled);
        }
    }

    @Override
    public void onZoomChanged(float zoom) {
        ThermalCameraListener listener = this.cameraListener;
        if (listener != null) {
            listener.onZoomChanged(zoom);
        }
    }

    @Override
    public void onTempMeasureEnabled(boolean isMeasure) {
        ThermalCameraListener listener = this.cameraListener;
        if (listener != null) {
            listener.onTempMeasureEnabled(isMeasure);
        }
    }

    @Override
    public void onImageModeChanged(int imageMode) {
        ThermalCameraListener listener = this.cameraListener;
        if (listener != null) {
            listener.onImageModeChanged(imageMode);
        }
    }

    @Override
    public void onAmbientTempChanged(float temp) {
        ThermalCameraListener listener = this.cameraListener;
        if (listener != null) {
            listener.onAmbientTempChanged(temp);
        }
    }

    @Override
    public void onRectTempInfo(RectTempInfo rectTempInfo) {
        Logcat.d("TcpClient", "onThermalRectInfo, mCameraListener: " + cameraListener);
        ThermalCameraListener listener = this.cameraListener;
        if (listener != null) {
            listener.onRectTempInfo(rectTempInfo);
        }
    }

    @Override
    public void onMaxMinPointChanged(PointTempInfo maxPoint, PointTempInfo minPoint) {
        ThermalCameraListener listener = this.cameraListener;
        if (listener != null) {
            listener.onMaxMinPointChanged(maxPoint, minPoint);
        }
    }

    @Override
    public void onFocusPositionChanged(int coordinateX, int coordinateY) {
        ThermalCameraListener listener = this.cameraListener;
        if (listener != null) {
            listener.onFocusPositionChanged(coordinateX, coordinateY);
        }
    }

    @Override
    public void onAlarmInfo(CameraWorkMode workMode) {
        ThermalCameraListener listener = this.cameraListener;
        if (listener != null) {
            listener.onAlarmInfo(workMode);
        }
    }

    @Override
    public void onErrorMessage(String msg) {
        ThermalCameraListener listener = this.cameraListener;
        if (listener != null) {
            listener.onErrorMessage(msg);
        }
    }

    @Override
    public void onPointTempInfo(PointTempInfo pointTempInfo) {
        ThermalCameraListener listener = this.cameraListener;
        if (listener != null) {
            listener.onPointTempInfo(pointTempInfo);
        }
    }

    @Override
    public void onCameraInfo(CameraInfo info) {
        // info must be non-null, because getCameraType is called on it before forwarding.
        Logcat.d("TcpClient", "onCameraInfoChanged, info: " + info + ", camera listener: " + cameraListener);
        // A camera type of 123 runs onIdle first, so a work mode request is sent before the
        // listener sees the info.
        if (info.getCameraType() == 123) {
            onIdle();
        }
        ThermalCameraListener listener = this.cameraListener;
        if (listener != null) {
            listener.onCameraInfo(info);
        }
    }

    /**
     * recordStatus changes only on success: (1, true) sets 1 and (0, true) sets 0, while (1,
     * false) or any other index keeps the previous value. The listener still receives the raw
     * index and result every time.
     */
    @Override
    public void onRecordResult(int index, boolean result) {
        Logcat.d("TcpClient", "onRecordResult, type: " + index + ", succeed: " + result);
        if (index == 1 && result) {
            recordStatus = 1;
        } else if (index == 0 && result){
            recordStatus = 0;
        }
        CameraStateListener listener = cameraListener;
        if (listener != null) {
            listener.onRecordResult(index,result);
        } else {
            Logcat.d("TcpClient", "mRecordListener is null");
        }
    }

    @Override
    public void onIdle() {
        // Superclass idle handling runs first; the work mode request is sent only once a
        // TcpWrapper is in place.
        super.onIdle();
        if (rcWrapper instanceof TcpWrapper) {
            ((TcpWrapper) rcWrapper).requestWorkMode();
        }
    }

    @Override
    public void onBootRecordStatus(boolean isAutoRecord) {
        Logcat.d("TcpClient", "onBootRecordStatus, autoRecord: " + isAutoRecord);
        // Stored before forwarding, so the flag is kept even with no listener.
        autoRecord = isAutoRecord;
        CameraStateListener listener = cameraListener;
        if (listener != null) {
            listener.onBootRecordStatus(isAutoRecord);
        }
    }

    @Override
    public void onEvent() {
        // Answers the event by asking the wrapper to sync time; does nothing before
        // onServerConnected.
        if (rcWrapper instanceof TcpWrapper) {
            ((TcpWrapper) rcWrapper).syncTime();
        }
    }

    @Override
    public void onRecordStatus(int status) {
        // The log reads recordStatus before it is overwritten, so it shows the previous and new
        // status side by side.
        Logcat.d("TcpClient", "onRecordStatus, record status: " + recordStatus + ", status: " + status + ", mRecordListener is not null ?: " + (cameraListener != null));
        // Overwrites whatever onRecordResult or onDisconnect last set.
        recordStatus = status;
        CameraStateListener listener = cameraListener;
        if (listener != null) {
            listener.onRecordStatus(status);
        }
    }
}
