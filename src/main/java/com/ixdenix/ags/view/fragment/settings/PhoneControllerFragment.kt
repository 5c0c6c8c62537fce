/*
 * Lets the user choose between a Bluetooth and a USB controller link and starts the matching
 * connection. The chosen type is stored through ConnectionConfig, which also decides the mode
 * shown when setupViews runs. In Bluetooth mode a BluetoothScanViewModel drives the scan, and its
 * scanning state and device list feed a progress bar, a retry button and the adapter; tapping a
 * device starts a Bluetooth session. USB mode stops scanning and starts a USB session at once.
 * onConnectionChanged then shows either the state panel or the retry button.
 */
package com.ixdenix.ags.view.fragment.settings

import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.config2.ConnectionConfig
import app.device.PnTask
import com.ixdenix.ags.R
import app.ui.param.BluetoothDeviceAdapter
import app.viewmodel.BluetoothScanViewModel
import app.viewmodel2.DroneModel
import com.ixdenix.api.widget.ButtonGroup

class PhoneControllerFragment : IControllerFragment() {

    /**
     * Same id-to-view cache as the lookup below, cleared when the view is destroyed.
     */
    private val viewCache = LinkedHashMap<Int, View>()

    private lateinit var viewModel: BluetoothScanViewModel

    private lateinit var adapter: BluetoothDeviceAdapter

    /**
     * Mode 0 saves bt and starts a scan. Mode 1 saves usb, stops any scan and opens a USB session.
     * Any other value hides the device list and passes through updateModeVisibility, which ignores
     * it.
     */
    private fun switchMode(mode: Int) {
        updateModeVisibility(mode)
        (findViewById(R.id.deviceList) as ListView).setVisibility(if (mode == 0) View.VISIBLE else View.GONE)
        when (mode) {
            0 -> {
                ConnectionConfig(requireContext()).setConnectionType("bt")
                viewModel.startScan(requireActivity())
            }
            1 -> {
                ConnectionConfig(requireContext()).setConnectionType("usb")
                viewModel.stopScan()
                DroneModel.startSession(requireContext(), "usb")
            }
        }
    }

    /**
     * For any mode other than 0 or 1 it returns before hiding the state panel, leaving every panel
     * unchanged.
     */
    private fun updateModeVisibility(mode: Int) {
        when (mode) {
            0 -> {
                (findViewById(R.id.btPanel) as LinearLayout).setVisibility(View.VISIBLE)
            }
            1 -> {
                (findViewById(R.id.btPanel) as LinearLayout).setVisibility(View.GONE)
            }
            else -> return
        }
        (findViewById(R.id.statePanel) as LinearLayout).setVisibility(View.GONE)
    }

    override fun setupViews() {
        super.setupViews()
        // Any stored type other than bt, including none, opens the screen in USB mode. Setup only
        // sets visibility for that mode; no scan or session starts until the user makes a
        // selection or taps retry.
        val initialMode = if (ConnectionConfig(requireContext()).connectionType() == "bt") 0 else 1
        val modeGroupView = findViewById(R.id.mode_group) as ButtonGroup
        modeGroupView.setItems(
            initialMode,
            intArrayOf(0, 1),
            arrayOf(
                getString(R.string.controller_bt),
                getString(R.string.controller_usb)
            )
        )
        updateModeVisibility(initialMode)
        modeGroupView.setOnSelectListener(object : ButtonGroup.OnSelectListener {
            override fun onSelect(v: ButtonGroup, c: Int) {
                switchMode(c)
            }
        })
        (findViewById(R.id.retryButton) as TextView).setVisibility(if (initialMode != 0) View.INVISIBLE else View.VISIBLE)
        adapter = BluetoothDeviceAdapter(requireContext())
        (findViewById(R.id.deviceList) as ListView).setAdapter(adapter)
        (findViewById(R.id.deviceList) as ListView).setOnItemClickListener { _, _, index, _ ->
            val device = adapter.getItem(index)
            // statusText holds the address being connected, so tapping the same device again while
            // it is pending does nothing. onConnectionChanged clears it so that the same device
            // can be tried again.
            if (viewModel.statusText != device.address) {
                viewModel.stopScan()
                DroneModel.startSession(requireContext(), "bt", device.address)
                viewModel.statusText = device.address
            }
        }
        // viewModel is lateinit and is assigned only here, after the listeners above are
        // registered. Those listeners use it only when the user acts, by which time it is set.
        viewModel = ViewModelProvider(this).get(BluetoothScanViewModel::class.java)
        observeLiveData(viewModel.scanningStatus){
            if (it != null) {
                val scanning = it
                (findViewById(R.id.progressBar) as ProgressBar).setVisibility(if (scanning) View.VISIBLE else View.GONE)
                (findViewById(R.id.retryButton) as TextView).setVisibility(if (scanning) View.GONE else View.VISIBLE)
            }
        }
        observeLiveData(viewModel.devicesStatus){
            if (it != null) {
                adapter.setItems(it)
            }
        }
        (findViewById(R.id.retryButton) as TextView).setOnClickListener(View.OnClickListener { switchMode(0) })
    }

    fun findViewById(id: Int): View? = viewCache.getOrPut(id) {
        view?.findViewById(id) ?: return null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releaseResources()
    }

    override fun onConnectionChanged(success: Boolean) {
        // Runs for success and failure alike, clearing the pending address and hiding the hint
        // panel before choosing which panel to show.
        viewModel.statusText = ""
        (findViewById(R.id.hintPanel) as LinearLayout).visibility = View.GONE
        if (success) {
            (findViewById(R.id.deviceList) as ListView).visibility = View.GONE
            (findViewById(R.id.statePanel) as LinearLayout).visibility = View.VISIBLE
        } else {
            (findViewById(R.id.retryButton) as TextView).visibility = View.VISIBLE
            (findViewById(R.id.statePanel) as LinearLayout).visibility = View.GONE
        }
    }

    override fun createPendingState(): PnTask = PnTask()

    override fun releaseResources() {
        viewCache.clear()
    }

    companion object {
    }

}
