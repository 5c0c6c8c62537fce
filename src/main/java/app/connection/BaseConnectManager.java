/*
 * Manages a USB link to a device or accessory of type E. connect checks USB permission and, when
 * it is missing, requests it through a broadcast. A permitted device reaches the subclass through
 * onDeviceAttached, either directly from connect or later from the permission receiver. Subclasses
 * create the transport wrapper and the wired parser; this class forwards listeners and surface
 * callbacks to the parser when one exists, queues outgoing data on the wrapper, and reports byte
 * and loss counts. release unregisters the receiver and frees both wrapper and parser, while
 * disconnect frees only the wrapper.
 */
package app.connection;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.view.Surface;
import android.widget.Toast;

import com.selrevio.imagetransmission.connection.FrameListener;
import com.selrevio.imagetransmission.contract.parser.WiredRCParser;
import com.selrevio.imagetransmission.contract.protocol.IRCProtocolListener;
import com.selrevio.imagetransmission.contract.protocol.osd.IOSDInfoListener;
import com.selrevio.imagetransmission.decoder.IDecodeConfigListener;
import com.selrevio.imagetransmission.log.Logcat;

import app.auth.AuthMessages;
import app.model3.StreamControl;
import app.model3.ThermalCameraListener;
import app.transport.BaseWrapper;
import protocol.ParseResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * E is expected to be UsbDevice or UsbAccessory: connect ignores any other type, and the receiver
 * casts the granted extra back to E.
 */
public abstract class BaseConnectManager<E> implements ConnectManager<E>, StreamControl {

    protected Context context;
    protected FrameListener frameListener;
    protected IDecodeConfigListener decodeConfigListener;
    protected IRCProtocolListener rcProtocolListener;
    protected UsbManager usbManager;
    /**
     * wrapper and wiredParser are created by subclasses, and every use of them here is guarded by
     * a null check, so calls made before attachment or after release do nothing or return a
     * default.
     */
    protected BaseWrapper wrapper;
    protected WiredRCParser wiredParser;

    public BaseConnectManager(Context context) {
        this.context = new WeakReference<>(context).get();
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // initialize runs inside this constructor, before any subclass field initializers have
        // run, so it cannot rely on them.
        initialize();
    }

    protected abstract void initialize();

    /**
     * Android throws IllegalArgumentException when the receiver was never registered, so release
     * still completes when no permission request was made; the error is only logged.
     */
    private void unregisterUsbReceiver() {
        try {
            context.unregisterReceiver(usbPermissionReceiver);
        } catch (IllegalArgumentException exception) {
            Logcat.e("BaseConnectManager", exception.getMessage());
        }
    }

    /**
     * Handles the permission result for both request actions. On a grant it passes the device or
     * accessory from the intent extras to onDeviceAttached, the same path connect takes when
     * permission is already held. A refused device shows the AuthMessages toast, while a refused
     * accessory returns silently.
     */
    private BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selrevio.image.device.ACTION_USB_PERMISSION".equals(action)) {
                if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    Toast.makeText(BaseConnectManager.this.context, AuthMessages.message, Toast.LENGTH_SHORT).show();
                    return;
                }
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                onDeviceAttached((E) usbDevice);
            } else if ("com.selrevio.image.accessory.ACTION_USB_PERMISSION".equals(action)) {
                if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    return;
                }
                UsbAccessory usbAccessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                onDeviceAttached((E) usbAccessory);
            }
        }
    };

    /**
     * From Android S a PendingIntent must state its mutability; FLAG_MUTABLE lets the system add
     * the grant flag and the device or accessory extras that the receiver reads.
     */
    private static int permissionIntentFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /**
     * From Android Tiramisu a runtime receiver must declare whether it is exported;
     * RECEIVER_NOT_EXPORTED limits it to broadcasts from this app, and the permission intents
     * carry this app's package.
     */
    private void registerUsbReceiver(String action) {
        IntentFilter filter = new IntentFilter(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(usbPermissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbPermissionReceiver, filter);
        }
    }

    /**
     * With permission already held, onDeviceAttached runs at once. Otherwise connect returns right
     * after the request, and attachment happens later in usbPermissionReceiver if the user grants
     * it. Both requests use request code 1000 but distinct actions, so their PendingIntents stay
     * separate.
     */
    @Override
    public void connect(E e) {
        if (e instanceof UsbAccessory) {
            UsbAccessory usbAccessory = (UsbAccessory) e;
            if (!usbManager.hasPermission(usbAccessory)) {
                registerUsbReceiver("com.selrevio.image.accessory.ACTION_USB_PERMISSION");
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 1000,
                        new Intent("com.selrevio.image.accessory.ACTION_USB_PERMISSION").setPackage(context.getPackageName()),
                        permissionIntentFlags());
                usbManager.requestPermission(usbAccessory, mPermissionIntent);
                return;
            }
        } else if (e instanceof UsbDevice) {
            UsbDevice usbDevice = (UsbDevice) e;
            if (!usbManager.hasPermission(usbDevice)) {
                registerUsbReceiver("com.selrevio.image.device.ACTION_USB_PERMISSION");
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 1000,
                        new Intent("com.selrevio.image.device.ACTION_USB_PERMISSION").setPackage(context.getPackageName()),
                        permissionIntentFlags());
                usbManager.requestPermission(usbDevice, mPermissionIntent);
                return;
            }
        } else {
            // Anything that is neither a device nor an accessory is dropped without reaching
            // onDeviceAttached.
            return;
        }
        onDeviceAttached(e);
    }

    /**
     * Ignores its argument and frees only the wrapper, leaving the parser, the listeners and the
     * permission receiver in place.
     */
    @Override
    public void disconnect(E e) {
        if (this.wrapper != null) {
            this.wrapper.release();
            this.wrapper = null;
        }
    }

    /**
     * Unregisters the receiver, frees the wrapper and the parser, and drops the stored
     * decode-config listener; the frame and RC listener fields keep their values.
     */
    @Override
    public void release() {
        unregisterUsbReceiver();
        if (this.wrapper != null) {
            this.wrapper.release();
            this.wrapper = null;
        }
        if (wiredParser != null) {
            wiredParser.release();
            wiredParser = null;
        }
        decodeConfigListener = null;
    }

    /**
     * The listener goes to the parser when one exists and is kept in frameListener in either case.
     */
    @Override
    public void setFrameListener(FrameListener listener) {
        if (wiredParser != null) {
            wiredParser.setFrameListener(listener);
        }
        frameListener = listener;
    }

    @Override
    public void addFrameListener(FrameListener listener) {
        setFrameListener(listener);
    }

    /**
     * Wired links carry no thermal camera: there is nothing to report to it.
     */
    @Override
    public void setInfoListener(ThermalCameraListener listener) {
    }

    /**
     * Unlike setFrameListener, the field is written only when no parser exists yet; with a parser
     * present the listener goes to the parser alone and decodeConfigListener keeps its old value.
     */
    @Override
    public void setDecodeConfigListener(IDecodeConfigListener listener) {
        if (wiredParser != null) {
            wiredParser.setDecodeConfigListener(listener);
        } else {
            decodeConfigListener = listener;
        }
    }

    /**
     * Same split as setDecodeConfigListener: the listener goes to the parser if there is one,
     * otherwise to the rcProtocolListener field.
     */
    @Override
    public void setRCProtocolListener(IRCProtocolListener listener) {
        if (wiredParser != null) {
            wiredParser.setRCProtocolListener(listener);
        } else {
            rcProtocolListener = listener;
        }
    }

    /**
     * OSD info listeners are accepted and dropped.
     */
    @Override
    public void setOSDInfoListener(IOSDInfoListener listener) {
    }

    @Override
    public void onSurfaceCreate(Surface surface) {
        if (wiredParser != null) {
            wiredParser.onSurfaceCreate(surface);
        }
    }

    /**
     * Surface size changes and updates are not forwarded; only create and destroy reach the
     * parser.
     */
    @Override
    public void onSurfaceChanged(Surface surface) {

    }

    @Override
    public void onSurfaceUpdated(Surface surface) {

    }

    @Override
    public void onSurfaceDestroy(Surface surface) {
        if (wiredParser != null) {
            wiredParser.onSurfaceDestroy(surface);
        }
    }

    /**
     * Without a parser this reports true, while getSurface returns null in the same state.
     */
    @Override
    public boolean isSurfaceAvailable() {
        if (wiredParser != null) {
            return wiredParser.isSurfaceAvailable();
        }
        return true;
    }

    /**
     * 已获得USB权限的设备，由子类建立连接
     */
    protected abstract void onDeviceAttached(E e);

    /**
     * Outgoing results are queued on the wrapper; without a wrapper they are logged and dropped,
     * not buffered.
     */
    protected void sendData(ParseResult result) {
        if (wrapper != null) {
            wrapper.enqueue(result);
        } else {
            Logcat.e("BaseConnectManager", "mWrapper is null, device not connected!!!");
        }
    }

    @Override
    public Surface getSurface() {
        if (wiredParser != null) {
            return wiredParser.getSurface();
        }
        return null;
    }

    /**
     * 获取连接的当前状态
     */
    protected abstract ConnAttribute createAttribute();

    /**
     * 获取连接的属性
     */
    @Override
    public List<ConnAttribute> getAttributes() {
        // 子类给出自己的连接属性
        List<ConnAttribute> list = new ArrayList<>();
        // Builds a fresh one-element list from the subclass snapshot on each call, so a caller may
        // keep or change it.
        list.add(createAttribute());
        return list;
    }

    /**
     * 获取解析器记录的丢失数量
     */
    protected long getLossCount() {
        // The loss count comes from the parser, and is 0 without one.
        if (wiredParser != null) {
            return wiredParser.getLossCount();
        }
        return 0;
    }

    /**
     * 返回收到的字节数
     */
    protected long getByteCount() {
        if (wrapper == null) {
            return 0;
        }
        // Reads through the wrapper's takeBytesReceived; with no wrapper it returns 0.
        return wrapper.takeBytesReceived();
    }

}
