/*
 * Checks that BluetoothDeviceAdapter's row for a device shows its name without surrounding spaces,
 * followed by its address in parentheses.
 */
package app.ui.param

import android.bluetooth.BluetoothAdapter
import android.widget.FrameLayout
import android.widget.TextView
import com.ixdenix.ags.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The device list of the link choice shows each device through the app's format string. */
@RunWith(RobolectricTestRunner::class)
class BluetoothDeviceAdapterTest {

    @Test
    fun rowShowsTrimmedNameAndAddress() {
        val context = RuntimeEnvironment.getApplication()
        // The permission is granted first, because reading a device name on newer platform
        // versions requires BLUETOOTH_CONNECT.
        shadowOf(context).grantPermissions("android.permission.BLUETOOTH_CONNECT")
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB")
        shadowOf(device).setName(" Sprayer 7 ")

        val adapter = BluetoothDeviceAdapter(context)
        adapter.setItems(listOf(device))
        // A FrameLayout serves as the parent so the row can be inflated against it.
        val row = adapter.getView(0, null, FrameLayout(context))!!

        assertEquals("Sprayer 7 (00:11:22:33:AA:BB)", row.findViewById<TextView>(R.id.title).text.toString())
    }
}
