/*
 * Keeps the telemetry link's address and ports, the RTSP URL and the h16Uart setting in the
 * private "device" preference file. Each get reads the file and each set writes it with apply().
 * The file is opened through the application context, so an instance kept for a long time does not
 * hold on to an Activity.
 */
package app.config2

import android.content.Context
import android.content.SharedPreferences

class DevicePrefs(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("device", Context.MODE_PRIVATE)

    var h16Uart: Int
        get() = prefs.getInt("h16uart", 1)
        set(value) {
            prefs.edit().putInt("h16uart", value).apply()
        }

    /** The drone's radio address for the UDP telemetry link. */
    var linkAddress: String
        get() = prefs.getString("linkaddress", "192.168.144.10")!!
        set(value) {
            prefs.edit().putString("linkaddress", value).apply()
        }

    /** The drone's UDP telemetry port. */
    var linkPort: Int
        get() = prefs.getInt("linkport", 14550)
        set(value) {
            prefs.edit().putInt("linkport", value).apply()
        }

    /** Our UDP telemetry port. */
    var localPort: Int
        get() = prefs.getInt("localport", 14550)
        set(value) {
            // linkPort and localPort fall back to the same default, so when neither has been set
            // the local and remote ports match.
            prefs.edit().putInt("localport", value).apply()
        }

    var rtspUrl: String
        get() = prefs.getString("rtspurl", "")!!
        set(value) {
            prefs.edit().putString("rtspurl", value).apply()
        }
}
