/*
 * Runs a Bluetooth discovery for the UI and publishes, through LiveData, the distinct devices
 * found and whether a scan is in progress. A main-looper handler stops the scan after 20 seconds
 * unless discovery finishes or is stopped first. Clearing the view model releases the scanner and
 * drops the handler.
 */
package app.viewmodel

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.bluetooth.BluetoothScanner

class BluetoothScanViewModel : ViewModel(), BluetoothScanner.ScanListener {
    private var scanner: BluetoothScanner? = null
    /**
     * Message 1 is the scan timeout. startScan posts it, and stopScan, onDiscoveryFinished and
     * onCleared each remove it.
     */
    private var timeoutHandler : TimeoutHandler? = TimeoutHandler()
    private var devices = mutableListOf<BluetoothDevice>()

    private val devicesLiveData: MutableLiveData<List<BluetoothDevice>> =
        MutableLiveData<List<BluetoothDevice>>()

    val devicesStatus: MutableLiveData<List<BluetoothDevice>>
        get() = devicesLiveData

    private val scanningLiveData: MutableLiveData<Boolean> = MutableLiveData<Boolean>()

    val scanningStatus: MutableLiveData<Boolean>
        get() = scanningLiveData

    var statusText : String = ""

    fun startScan(act : Activity) {
        if (scanner == null)
            scanner = BluetoothScanner(act.applicationContext)
        BluetoothScanner.requestEnable(act, 100)
        scanner?.startDiscovery(this)
        // The same list instance is cleared and published again, so observers receive the mutable
        // list itself rather than a copy.
        devices.clear();
        devicesLiveData.value = devices
        scanningLiveData.value = true

        // The timeout is 20000 ms. Calling startScan again before it fires queues another message
        // instead of replacing the first one.
        timeoutHandler?.sendEmptyMessageDelayed(1, 20000)
    }

    override fun onCleared() {
        super.onCleared()
        scanner?.release()
        timeoutHandler?.removeMessages(1)
        timeoutHandler = null
    }

    fun stopScan() {
        scanner?.cancelDiscovery()
        scanningLiveData.value = false
        timeoutHandler?.removeMessages(1)
    }

    override fun onDeviceFound(device: BluetoothDevice?) {
        if (device != null) {
            // Devices are matched by address, so a repeated report of a known device is not added
            // and does not notify observers.
            var replace = devices.firstOrNull{it.address == device.address }
            if (replace == null) {
                devices.add(device)
                devicesLiveData.value = devices
            }
        }
    }

    override fun onDiscoveryFinished() {
        scanningLiveData.value = false
        timeoutHandler?.removeMessages(1)
    }

    /**
     * It is an inner class so it can call stopScan. It runs on the main thread, where LiveData
     * values may be set directly.
     */
    private inner class TimeoutHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            stopScan()
        }
    }
}
