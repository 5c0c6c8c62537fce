/*
 * Keeps one active link to the camera and routes display surfaces and listeners to it. A USB
 * broadcast receiver and checkConnectWithIntent feed attach and detach events into handlers that
 * create, swap or disconnect the single connectionClient: an AoaClient for accessories, a
 * UsbClient for USB devices, or a DualStreamClient for the wireless fallback. Surfaces and
 * listeners given before any client exists are cached in fields and pushed to each new client
 * through onSurfaceCreate and applyListeners. Callbacks report type 0 for USB, 1 for accessory and
 * 2 for wireless, and wireless starts only if setWirelessUrl ran first.
 */
package com.selrevio.imagetransmission.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.Surface;

import com.selrevio.imagetransmission.config.SettingsConfig;
import com.selrevio.imagetransmission.contract.protocol.IRCProtocolListener;
import com.selrevio.imagetransmission.contract.protocol.osd.IOSDInfoListener;
import com.selrevio.imagetransmission.decoder.IDecodeConfigListener;
import com.selrevio.imagetransmission.log.Logcat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.aoa.AoaClient;
import app.connection.ConnAttribute;
import app.connection.ConnectManager;
import app.connection.ConnectionHolder;
import app.rtsp.ConnectionParams;
import app.rtsp.DualStreamClient;

import app.usb.UsbClient;

import util.ThreadHub;
import app.util.UsbTypeChecker;

public class ConnectionManager {
    private static final String TAG = "ConnectionManager";
    /**
     * Global instance.
     */
    private static ConnectionManager instance;
    /**
     * Static caches of surfaces that arrived while no client existed; every new client takes
     * surfaceToDisplay, but only the wireless path also passes secondSurfaceToDisplay.
     */
    private static Surface surfaceToDisplay, secondSurfaceToDisplay;
    /**
     * These are kept even after being handed to a client, so applyListeners can reinstall them
     * whenever the client is replaced.
     */
    private FrameListener frameListener, secondFrameListener;
    private Context context;
    private ConnectManager connectionClient;
    /**
     * This and the next two listener fields hold a value only when it was set while no client
     * existed; the setters pass later listeners straight to the client without storing them.
     */
    private IRCProtocolListener rcProtocolListener;
    private IDecodeConfigListener decodeConfigListener;
    private IOSDInfoListener osdInfoListener;
    private ConnectionListener connectionListener;
    /**
     * Created lazily by getCameraController and bound to whichever wireless client is current at
     * that moment.
     */
    private ConnectionHolder cameraController;
    /**
     * Dispatches USB device and accessory attach and detach broadcasts to the matching handler; it
     * is registered in the constructor and unregistered in release.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Logcat.d(TAG, "action: " + action);
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                onUsbAttached(usbDevice);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                onUsbDetached(usbDevice);
            } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                onAoaDetached(accessory);
            } else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                onAoaAttached(accessory);
            }
        }
    };
    /**
     * Stays null until setWirelessUrl runs; while it is null, checkUsbConnectState never creates a
     * wireless client.
     */
    private ConnectionParams wirelessConfig;

    private ConnectionManager(Context context) {
        this.context = context;
        // Registering here ties the receiver to this singleton and to the context from the first
        // getInstance call.
        registerUsbReceiver();
    }

    /**
     * Pushes the cached listeners onto the current client; callers run it right after assigning a
     * new connectionClient, so that field must not be null here.
     */
    private void applyListeners() {
        if (rcProtocolListener != null) {
            connectionClient.setRCProtocolListener(rcProtocolListener);
        }

        if (decodeConfigListener != null) {
            connectionClient.setDecodeConfigListener(decodeConfigListener);
        }

        if (osdInfoListener != null) {
            connectionClient.setOSDInfoListener(osdInfoListener);
        }

        // DualStreamClient takes per-stream listeners at indices 1 and 2; other clients take only
        // the primary one, and the second listener is dropped for them.
        if (frameListener != null) {
            if (connectionClient instanceof DualStreamClient) {
                ((DualStreamClient) connectionClient).setFrameListenerAt(1, frameListener);
            } else {
                connectionClient.setFrameListener(frameListener);
            }
        }

        if (secondFrameListener != null) {
            if (connectionClient instanceof DualStreamClient) {
                ((DualStreamClient) connectionClient).setFrameListenerAt(2, secondFrameListener);
            }
        }
    }

    private void notifyDisconnected(int connectionType) {
        if (connectionListener != null) {
            connectionListener.onDisconnected(connectionType);
        }
    }

    private void onAoaDetached(UsbAccessory accessory) {
        if (UsbTypeChecker.isAoaAccessory(accessory)) {
            // Only an AoaClient is disconnected, and the instanceof check already rejects null.
            // connectionClient is not cleared afterwards, so the same client object remains in
            // place.
            if (connectionClient != null && connectionClient instanceof AoaClient) {
                connectionClient.disconnect(accessory);
                notifyDisconnected(1);
            } else {
                Logcat.w(TAG, "mConnectionManager(" + connectionClient + ") is invalid type");
            }
        } else {
            Logcat.d(TAG, "onAoaDetached, invalid accessory: " + accessory);
        }
    }

    private void onUsbDetached(UsbDevice device) {
        if (UsbTypeChecker.isUsbDevice(device)) {
            // Mirrors onAoaDetached for plain USB devices and reports type 0; devices that fail
            // the check are ignored without a log.
            if (connectionClient != null && connectionClient instanceof UsbClient) {
                connectionClient.disconnect(device);
                notifyDisconnected(0);
            } else {
                Logcat.w(TAG, "mConnectionManager(" + connectionClient + ") is invalid type");
            }
        }
    }

    /**
     * Scans currently connected hardware in priority order: the first AOA accessory, else the
     * first matching USB device, else the wireless stream. Only one candidate is used, because
     * each loop breaks on its first match.
     */
    private void checkUsbConnectState() {
        Logcat.d(TAG, "checkUsbConnectState..");
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbAccessory[] usbAccessoryList = usbManager.getAccessoryList();
        boolean hasDevice = false;
        if (usbAccessoryList != null && usbAccessoryList.length != 0) {
            for (UsbAccessory accessory : usbAccessoryList) {
                if (UsbTypeChecker.isAoaAccessory(accessory)) {
                    onAoaAttached(accessory);
                    hasDevice = true;
                    break;
                }
            }
        }

        if (!hasDevice) {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            if (deviceList.size() > 0) {
                for (UsbDevice device : deviceList.values()) {
                    if (UsbTypeChecker.isUsbDevice(device)) {
                        onUsbAttached(device);
                        hasDevice = true;
                        break;
                    }
                }
            } else {
                Logcat.w(TAG, "no usb device attached");
            }
        }

        if (hasDevice) return;

        // Wireless is tried only when the preference allows it, and that preference defaults to
        // true.
        if (!SettingsConfig.getSupportWirelessConnection(context)) return;

        // Skips when no wireless parameters were set or a client already exists, so an active USB
        // or accessory client is never replaced here.
        if (wirelessConfig == null  || connectionClient != null) return;

        // The wrapper listener reports type 2 for both events, whatever type the stream client
        // passes in.
        connectionClient = new DualStreamClient(context, wirelessConfig,
                new ConnectionListener() {
                    @Override
                    public void onConnected(int connectionType) {
                        notifyConnected(2);
                    }

                    @Override
                    public void onDisconnected(int connectionType) {
                        notifyDisconnected(2);
                    }
                });

        applyListeners();

        Logcat.d(TAG, "mConnectionClient: " + connectionClient + ", mSurfaceToDisplay: "
                + surfaceToDisplay + "mSecondSurfaceToDisplay: " + secondSurfaceToDisplay);

        if (surfaceToDisplay != null) {
            connectionClient.onSurfaceCreate(surfaceToDisplay);
        }

        // The second surface goes through onSurfaceUpdated, the same call
        // notifySecondSurfaceCreate uses.
        if (secondSurfaceToDisplay != null) {
            connectionClient.onSurfaceUpdated(secondSurfaceToDisplay);
        }

    }

    /**
     * Connects an AOA accessory, reusing an existing AoaClient or replacing a client of any other
     * type.
     */
    private void onAoaAttached(UsbAccessory accessory) {
        if (!UsbTypeChecker.isAoaAccessory(accessory)) {
            Logcat.d(TAG, "onAoaAttached, invalid accessory: " + accessory);
            return;
        }
        // A second report of the accessory already held, whether it comes from the broadcast or
        // from checkConnectWithIntent, returns here without reconnecting.
        if (connectionClient != null
                && accessory.equals(connectionClient.getDevice())) {
            Logcat.w(TAG, "attached device is same to connected device " + accessory);
            return;
        }
        // Listeners hear type 1 before connect() is called below, so onConnected does not yet mean
        // the link is up.
        notifyConnected(1);

        // When switching from another client type, the old client's surface is read before it is
        // released and then handed to the new AoaClient.
        if (connectionClient != null && !(connectionClient instanceof AoaClient)) {
            final Surface surface = connectionClient.getSurface();
            Logcat.d(TAG, "surface..." + surface);
            connectionClient.release();
            connectionClient = new AoaClient(context);
            if (surface != null) {
                Logcat.d(TAG, "set surface...");
                connectionClient.onSurfaceCreate(surface);
            }
            applyListeners();
        } else if (connectionClient == null) {
            connectionClient = new AoaClient(context);
            // A fresh client gets the cached surface only if it does not already report one;
            // secondSurfaceToDisplay is not passed on this path.
            if (surfaceToDisplay != null && !connectionClient.isSurfaceAvailable()) {
                Logcat.d(TAG, "set surface...");
                connectionClient.onSurfaceCreate(surfaceToDisplay);
            }
            applyListeners();
        }

        connectionClient.connect(accessory);
    }

    /**
     * Get singleton instance of ConnectionManager.
     *
     * @param context Application context.
     */
    public static ConnectionManager getInstance(Context context) {
        // Double-checked locking: the context is used only on the first call, and later arguments
        // are ignored until release clears instance.
        if (instance == null) {
            synchronized (ConnectionManager.class) {
                if (instance == null) {
                    instance = new ConnectionManager(context);
                }
            }
        }
        return instance;
    }

    private void notifyConnected(int connectionType) {
        if (connectionListener != null) {
            connectionListener.onConnected(connectionType);
        }
    }

    /**
     * Follows the same flow as onAoaAttached but for USB devices, reporting type 0 and using
     * UsbClient; devices that fail the check are dropped silently.
     */
    private void onUsbAttached(UsbDevice usbDevice) {
        if (UsbTypeChecker.isUsbDevice(usbDevice)) {

            if (connectionClient != null
                    && usbDevice.equals(connectionClient.getDevice())) {
                Logcat.w(TAG, "attached device is same to connected device " + usbDevice);
                return;
            }
            notifyConnected(0);
            if (connectionClient != null && !(connectionClient instanceof UsbClient)) {
                final Surface surface = connectionClient.getSurface();
                Logcat.d(TAG, "surface..." + surface);
                connectionClient.release();
                connectionClient = new UsbClient(context);
                if (surface != null) {
                    connectionClient.onSurfaceCreate(surface);
                }
                applyListeners();
            } else if (connectionClient == null) {
                connectionClient = new UsbClient(context);
                if (surfaceToDisplay != null && !connectionClient.isSurfaceAvailable()) {
                    Logcat.d(TAG, "set surface...");
                    connectionClient.onSurfaceCreate(surfaceToDisplay);
                }
                applyListeners();
            }
            connectionClient.connect(usbDevice);
        }

    }

    private void registerUsbReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        context.registerReceiver(usbReceiver, filter);
    }

    private void unregisterUsbReceiver() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example on a second release; it is caught and only printed.
        try {
            context.unregisterReceiver(usbReceiver);
        } catch (RuntimeException re) {
            re.printStackTrace();
        }
    }

    /**
     * Entry point for a launch intent: an accessory extra wins over a device extra. With neither,
     * or with a null intent, it falls back to scanning attached hardware and then wireless.
     */
    public void checkConnectWithIntent(Intent intent) {
        boolean hasDevice = false;

        if (intent != null) {
            UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
            Logcat.d(TAG, "accessory: " + accessory);
            if (accessory != null) {
                onAoaAttached(accessory);
                hasDevice = true;
            }

            if (!hasDevice) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                Logcat.d(TAG, "usbDevice: " + usbDevice);
                if (usbDevice != null) {
                    onUsbAttached(usbDevice);
                    hasDevice = true;
                }
            }
        }

        if (!hasDevice) {
            checkUsbConnectState();
        }
    }

    /**
     * Get camera controller.
     */
    public ConnectionHolder getCameraController() {
        // Returns null unless the wireless client is active; the holder is created once and then
        // reused.
        if (connectionClient instanceof DualStreamClient) {
            if (cameraController == null) {
                cameraController = new ConnectionHolder((DualStreamClient) connectionClient);
            }
            return cameraController;
        }
        return null;
    }

    public List<ConnAttribute> getConnectionAttrs() {
        // Returns a new empty list when no client exists, so callers never get null.
        return connectionClient != null ? connectionClient.getAttributes() : new ArrayList<>();
    }

    /**
     * Get SDK version.
     */
    public String getSDKVersion() {
        return "2.5.14";
    }

    /**
     * Reuses the existing params object and overwrites all three values on every call.
     */
    void initWirelessConfig(String url1, String localIp, String userPass) {
        if (wirelessConfig == null) {
            wirelessConfig = new ConnectionParams();
        }
        wirelessConfig.setNonce(userPass);
        wirelessConfig.setSessionUrl(url1);
        wirelessConfig.setRealm(localIp);
    }

    /**
     * Check if the surface is available.
     */
    public boolean isSurfaceAvailable() {
        return connectionClient != null ? connectionClient.isSurfaceAvailable() : true;
    }

    /**
     * Notify that the second Surface has been created.
     *
     * @param surface The surface to display.
     */
    public void notifySecondSurfaceCreate(Surface surface) {
        Logcat.d(TAG, "notifySecondSurfaceCreate, surface: " + surface);
        // With a client present, the surface goes straight to it and is not cached; without one,
        // it waits in secondSurfaceToDisplay for the wireless path.
        if (connectionClient != null) {
            connectionClient.onSurfaceUpdated(surface);
        } else {
            Logcat.d(TAG, "device not connected yet, cache surface");
            secondSurfaceToDisplay = surface;
        }
    }

    /**
     * Notify that the second Surface has been destroyed.
     *
     * @param surface The surface to display.
     */
    public void notifySecondSurfaceDestroy(Surface surface) {
        Logcat.d(TAG, "notifySecondSurfaceDestroy, surface: " + surface);
        if (connectionClient != null) {
            // The client is told through onSurfaceChanged rather than onSurfaceDestroy; the cached
            // second surface is cleared either way.
            connectionClient.onSurfaceChanged(surface);
        }
        secondSurfaceToDisplay = null;
    }

    /**
     * Notify that the Surface has been created.
     *
     * @param surface The surface to display.
     */
    public void notifySurfaceCreate(Surface surface) {
        Logcat.d(TAG, "notifySurfaceCreate, surface: " + surface);
        // Follows the same caching rule as the second surface; the cached value is consumed when
        // the next client is created.
        if (connectionClient != null) {
            connectionClient.onSurfaceCreate(surface);
        } else {
            Logcat.d(TAG, "device not connected yet, cache surface");
            surfaceToDisplay = surface;
        }

    }

    /**
     * Notify that the Surface has been destroyed.
     *
     * @param surface The surface to display.
     */
    public void notifySurfaceDestroy(Surface surface) {
        Logcat.d(TAG, "notifySurfaceDestroy, surface: " + surface);
        if (connectionClient != null) {
            connectionClient.onSurfaceDestroy(surface);
        }
        // Cleared even when a client exists, so a destroyed surface is never handed to a later
        // client.
        surfaceToDisplay = null;
    }

    /**
     * Release the ConnectionManager.
     */
    public void release() {
        // The receiver is removed first so USB broadcasts stop reaching this manager before the
        // client is torn down. Clearing instance makes the next getInstance build a fresh manager
        // that registers again.
        unregisterUsbReceiver();
        instance = null;
        if (connectionClient != null) {
            // The RC listener is detached before release; frame listeners, secondSurfaceToDisplay
            // and connectionListener are left as they are.
            connectionClient.setRCProtocolListener(null);
            connectionClient.release();
            connectionClient = null;
        }
        surfaceToDisplay = null;
        rcProtocolListener = null;
        decodeConfigListener = null;
        osdInfoListener = null;
        // Shuts down the shared ThreadHub, the same hub SettingsConfig.initConfig runs its config
        // read on.
        ThreadHub.getInstance().shutdown();
    }

    /**
     * Set connection listener.
     */
    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    /**
     * Set the DecodeConfig listener
     *
     * @param listener The DecodeConfig Listener
     */
    public void setDecodeConfigListener(IDecodeConfigListener listener) {
        // The listener is cached only when no client exists; a client created later gets it
        // through applyListeners.
        if (connectionClient != null) {
            connectionClient.setDecodeConfigListener(listener);
        } else {
            decodeConfigListener = listener;
        }
    }


    /**
     * Set the Frame listener
     */
    public void setFrameListeners(FrameListener frameListener, FrameListener secondFrameListener) {
        // Unlike the other setters, both listeners are always stored, so a later client swap
        // reinstalls them. A null argument is skipped, so it does not remove a listener already on
        // the client.
        this.frameListener = frameListener;
        this.secondFrameListener = secondFrameListener;
        if (connectionClient != null) {
            if (frameListener != null) {
                if (connectionClient instanceof DualStreamClient) {
                    ((DualStreamClient) connectionClient).setFrameListenerAt(1, frameListener);
                } else {
                    connectionClient.setFrameListener(frameListener);
                }
            }

            if (secondFrameListener != null) {
                if (connectionClient instanceof DualStreamClient) {
                    ((DualStreamClient) connectionClient).setFrameListenerAt(2, secondFrameListener);
                }
            }
        }
    }

    /**
     * Set the OSDInfo listener
     *
     * @param listener The OSDInfo Listener
     */
    public void setOsdInfoListener(IOSDInfoListener listener) {
        if (connectionClient != null) {
            connectionClient.setOSDInfoListener(listener);
        } else {
            osdInfoListener = listener;
        }
    }

    /**
     * Set RC Protocol listener. If not connected, cache it.
     */
    public void setRCProtocolListener(IRCProtocolListener listener) {
        if (connectionClient != null) {
            connectionClient.setRCProtocolListener(listener);
        } else {
            rcProtocolListener = listener;
        }
    }

    /**
     * Set Wireless Config
     */
    public void setWirelessUrl(String url1, String userPass) {
        // Stores the URL and credential in wirelessConfig, with a fixed constant as the third
        // argument. It must run before checkConnectWithIntent for the wireless fallback to start.
        initWirelessConfig(url1, userPass, "192.168.144.12:5864");
    }

    /**
     * Update video url.
     *
     * @param index Video stream window index.
     */
    public void updateVideoUrl(int index, String url, boolean start) {
        // Has no effect unless the wireless client is active.
        if (connectionClient instanceof DualStreamClient) {
            ((DualStreamClient) connectionClient).updateUrl(index, url, start);
        }
    }
}
