/*
 * Lists Bluetooth devices through BaseItemAdapter, starting from an empty list, and renders each
 * one as a single line built from the R.string.device_name_address format.
 */
package app.ui.param

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.view.View
import android.widget.TextView
import com.ixdenix.ags.R
import rtsp.BaseItemAdapter

class BluetoothDeviceAdapter(private val context: Context) :
    BaseItemAdapter<BluetoothDevice, BluetoothDeviceAdapter.DeviceViewHolder>(
        context,
        R.layout.item_bluetooth_device, emptyList()
    ) {

    override fun createHolder(view: View): DeviceViewHolder {
        return DeviceViewHolder(view)
    }

    override fun bindViewHolder(data: BluetoothDevice, position: Int, vh: DeviceViewHolder) {
        // A device with no name shows the literal text "null", and the name is trimmed before
        // being formatted together with the address.
        val name = data.name ?: "null"
        vh.nameView.text = context.getString(
            R.string.device_name_address, name.trim(), data.address
        )
    }

    class DeviceViewHolder(view: View) {
        val nameView: TextView = view.findViewById(R.id.title)
    }
}
