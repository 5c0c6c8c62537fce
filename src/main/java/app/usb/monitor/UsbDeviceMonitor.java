package app.usb.monitor;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Watches USB devices that pass the filter between start and stop: reports them plugged in and
 * out, asks the user for access and reports the answer.
 */
public class UsbDeviceMonitor {

    private static final String ACTION_USB_PERMISSION = "app.usb.monitor.USB_PERMISSION";

    public interface Listener {
        /** A device is plugged in; access has not been asked for yet. */
        void onDevicePresent(UsbDevice device);

        /** Access to the device is held; granted is true when the user has just given it. */
        void onDeviceAttached(UsbDevice device, Info info, boolean granted);

        /** A device reported attached is unplugged. */
        void onDeviceDetached(UsbDevice device, Info info);

        /** A device is unplugged. */
        void onDeviceRemoved(UsbDevice device);

        /** The user refused access. */
        void onCancel();
    }

    /** The device as the monitor saw it. */
    public static class Info {
        public final String deviceName;

        Info(UsbDevice device) {
            deviceName = device.getDeviceName();
        }
    }

    private final Context context;
    private final Listener listener;
    private final UsbManager usbManager;
    private final Set<String> attached = new HashSet<>();
    private DeviceFilter filter;
    private boolean started;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null || !accepts(device)) return;
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                listener.onDevicePresent(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                listener.onDeviceRemoved(device);
                if (attached.remove(device.getDeviceName())) {
                    listener.onDeviceDetached(device, new Info(device));
                }
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    reportAttached(device, true);
                } else {
                    listener.onCancel();
                }
            }
        }
    };

    public UsbDeviceMonitor(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public void setFilter(DeviceFilter filter) {
        this.filter = filter;
    }

    private boolean accepts(UsbDevice device) {
        return filter == null || filter.matches(device);
    }

    private void reportAttached(UsbDevice device, boolean granted) {
        attached.add(device.getDeviceName());
        listener.onDeviceAttached(device, new Info(device), granted);
    }

    public void start() {
        if (started) return;
        started = true;
        IntentFilter intentFilter = new IntentFilter(ACTION_USB_PERMISSION);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, intentFilter);
        }
    }

    public void stop() {
        if (!started) return;
        started = false;
        context.unregisterReceiver(receiver);
        attached.clear();
    }

    /** The plugged-in devices that pass the filter. */
    public List<UsbDevice> attachedDevices() {
        List<UsbDevice> devices = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (accepts(device)) devices.add(device);
        }
        return devices;
    }

    /** Reports the device attached at once when access is held, else asks the user. */
    public void requestPermission(UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            reportAttached(device, false);
            return;
        }
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
        usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags));
    }
}
