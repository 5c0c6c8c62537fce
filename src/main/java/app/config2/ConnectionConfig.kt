package app.config2

import android.content.Context
import android.content.SharedPreferences

/** The phone controller link to reopen at start: its type ("bt", "usb") and the saved device address. */
class ConnectionConfig(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("connection", Context.MODE_PRIVATE)

    fun connectionType(): String = prefs.getString("type", "bt")!!

    fun setConnectionType(type: String) {
        prefs.edit().putString("type", type).apply()
    }

    fun savedDevice(): String = prefs.getString("device", "")!!

    fun saveDevice(address: String) {
        prefs.edit().putString("device", address).apply()
    }
}
