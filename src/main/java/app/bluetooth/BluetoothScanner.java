/*
 * Wraps the default Bluetooth adapter to run two kinds of search: classic discovery, whose
 * ACTION_FOUND broadcasts are reported to a ScanListener, and low-energy scanning, whose callback
 * results are kept in a map by address with an expiry time. Both paths pass their events through
 * one Handler, so both device maps are updated on the handler's thread rather than on callback
 * threads. A BroadcastReceiver registered in the constructor also watches adapter state. A scan or
 * discovery requested while the adapter is off is marked pending and started when STATE_ON
 * arrives. release() unregisters that receiver and stops both searches.
 */
package app.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
public class BluetoothScanner {
    /**
     * Carries no members; startScan only checks that one is passed, and a null request makes
     * startScan return without scanning.
     */
    public interface ScanRequest {

    }

    /**
     * Both callbacks are made from the Handler's thread: onDeviceFound for each new or renamed
     * device, and onDiscoveryFinished once per finished discovery.
     */
    public interface ScanListener {
        void onDeviceFound(BluetoothDevice device);
        void onDiscoveryFinished();
    }

    /**
     * Returns quietly on devices with no adapter. If Bluetooth is off, it opens the system enable
     * prompt, and the user's answer reaches the activity's onActivityResult under requestCode.
     */
    @SuppressLint("MissingPermission")
    public static void requestEnable(Activity activity, int requestCode) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        if (!adapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * One low-energy sighting; expiry is a wall-clock time in milliseconds, and the 101 sweep
     * compares it with the current time.
     */
    private class ScanResult {
        BluetoothDevice device;
        long expiry;
        int rssi;

        ScanResult(BluetoothDevice device, long expiry, int rssi) {
            this.device = device;
            this.expiry = expiry;
            this.rssi = rssi;
        }
    }

    /**
     * Does no work on the scan callback thread; each sighting is posted as message 100, to be
     * merged on the Handler's thread.
     */
    private class LeScanCallbackImpl implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] bytes) {
            long now = System.currentTimeMillis();
            // Expiry is five seconds after the sighting, so a device seen at t=10000 expires at
            // 15000 unless seen again.
            handler.obtainMessage(100, new ScanResult(device, now + 5000, rssi)).sendToTarget();
        }
    }

    /**
     * With no adapter the constructor returns before creating the callback or registering the
     * receiver. Each public instance method checks for a null adapter first, so release() then
     * never unregisters a receiver that was never registered.
     */
    public BluetoothScanner(Context context) {
        this.context = context;
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        scanCallback = new LeScanCallbackImpl();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.context.registerReceiver(receiver, filter);
    }

    /**
     * Reports a device when its address is not yet stored or its name differs from the stored one.
     * A stored null name counts as a change, so a device that never reports a name is reported
     * again on each sighting.
     */
    private void handleDevice(BluetoothDevice device) {
        boolean found = false;
        String address = device.getAddress();
        BluetoothDevice old = foundDevices.get(address);
        if (old != null) {
            String name = old.getName();
            if (name == null || !name.equals(device.getName())) {
                found = true;
            }
        } else {
            found = true;
        }
        if (found) {
            foundDevices.put(address, device);
            if (listener != null) {
                listener.onDeviceFound(device);
            }
        }
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        return adapter.isEnabled();
    }

    /**
     * Clears earlier results, then either starts scanning with the five-second expiry sweep
     * (message 101) or leaves the start to the STATE_ON broadcast.
     */
    public void startScan(ScanRequest request) {
        if (adapter == null || request == null) {
            return;
        }
        scanResults.clear();
        if (adapter.isEnabled()) {
            adapter.startLeScan(scanCallback);
            handler.sendEmptyMessageDelayed(101, 5000);
        } else {
            pendingScan = true;
        }
    }

    /**
     * The listener is stored before the enabled check, so a pending discovery started later on
     * STATE_ON can reuse it.
     */
    @SuppressLint("MissingPermission")
    public void startDiscovery(ScanListener listener) {
        if (adapter == null || listener == null) {
            return;
        }
        this.listener = listener;
        foundDevices.clear();
        if (adapter.isEnabled()) {
            adapter.startDiscovery();
        } else {
            pendingDiscovery = true;
        }
    }

    /**
     * Removing queued 101 messages ends the self-rescheduling sweep; 100 messages already queued
     * are still handled after this.
     */
    public void stopScan() {
        if (adapter == null) {
            return;
        }
        adapter.stopLeScan(scanCallback);
        handler.removeMessages(101);
        scanResults.clear();
        pendingScan = false;
    }

    /**
     * Unregistering first means no further broadcasts reach the receiver, so no later STATE_ON can
     * start a pending search after release().
     */
    public void release() {
        if (adapter == null) {
            return;
        }
        context.unregisterReceiver(receiver);
        cancelDiscovery();
        stopScan();
    }

    /**
     * Dropping the listener means a later DISCOVERY_FINISHED, handled as message 203, finds no
     * listener and reports nothing.
     */
    @SuppressLint("MissingPermission")
    public void cancelDiscovery() {
        if (adapter == null) {
            return;
        }
        adapter.cancelDiscovery();
        foundDevices.clear();
        listener = null;
        pendingDiscovery = false;
    }

    // private
    private ScanListener listener;
    private Context context;
    private LeScanCallbackImpl scanCallback;
    private BluetoothAdapter adapter;
    private HashMap<String, BluetoothDevice> foundDevices = new HashMap<>();
    private HashMap<String, ScanResult> scanResults = new HashMap<>();
    private boolean pendingScan = false;
    private boolean pendingDiscovery = false;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds the
     * scanner. Message codes: 100 for a low-energy sighting, 101 for the expiry sweep, 202 for a
     * classic device found, 203 for discovery finished.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            long now = System.currentTimeMillis();
            switch (message.what) {
                case 100: {
                    ScanResult result = (ScanResult)message.obj;
                    String address = result.device.getAddress();
                    ScanResult old = scanResults.get(address);
                    if (old == null) {
                        scanResults.put(address, result);
                    } else if (old.device.getAddress().equals(address)) {
                        String oldName = old.device.getName();
                        String newName = result.device.getName();
                        if (
                            (newName != null && !newName.equals("") && !newName.equals(oldName)) || old.rssi != result.rssi
                        ) {
                            scanResults.put(address, result);
                            // reporting a change needs a scan request, which is never kept
                            throw new NullPointerException();
                        }
                        // Keeps the stored object and only moves its expiry forward: a repeat
                        // sighting at 12000 moves the entry's expiry to 17000.
                        old.expiry = result.expiry;
                    }
                } break;
                case 101: {
                    for (Map.Entry<String, ScanResult> e : scanResults.entrySet()) {
                        if (e.getValue().expiry < now) {
                            // reporting an expired result needs a scan request, which is never kept
                            throw new NullPointerException();
                        }
                    }
                    // The sweep reschedules itself every five seconds until stopScan removes it.
                    sendEmptyMessageDelayed(101, 5000);
                } break;
                case 202: {
                    BluetoothDevice device = (BluetoothDevice)message.obj;
                    handleDevice(device);
                } break;
                case 203: {
                    if (listener != null) {
                        listener.onDiscoveryFinished();
                    }
                } break;
            }
        }
    };
    /**
     * Found and finished events are forwarded as Handler messages so they are handled in order
     * with the other messages. DISCOVERY_STARTED clears foundDevices directly in onReceive
     * instead.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothDevice.ACTION_FOUND: {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    handler.obtainMessage(202, device).sendToTarget();
                } break;
                case BluetoothAdapter.ACTION_STATE_CHANGED: {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    // Every state other than STATE_ON, including turning on and turning off, is
                    // ignored here.
                    if (state != BluetoothAdapter.STATE_ON) {
                        break;
                    }
                    if (pendingScan) {
                        pendingScan = false;
                        adapter.startLeScan(scanCallback);
                        handler.sendEmptyMessageDelayed(101, 5000);
                    }
                    if (pendingDiscovery) {
                        // Calls startDiscovery again with the stored listener; that call clears
                        // foundDevices and, now that the adapter is on, starts discovery.
                        startDiscovery(listener);
                    }
                } break;
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED: {
                    foundDevices.clear();
                } break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED: {
                    handler.sendEmptyMessage(203);
                }
            }
        }
    };
}
