/*
 * Stores the account name, group id, password and a Gson-serialized UserInfo in the private
 * "userConfig" preference file, opened through the application context. UserInfo is the only
 * structured value. Its setter and getter catch any exception from Gson, print it and carry on.
 */
package app.config2

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.google.gson.Gson
import com.ixdenix.ags.model.UserInfo

class UserConfigStore(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("userConfig", Context.MODE_PRIVATE)

    var account: String
        get() = prefs.getString("account", "")!!
        set(value) {
            prefs.edit().putString("account", value).apply()
        }

    var group: Long
        get() = prefs.getLong("group", 0)
        set(group) {
            prefs.edit().putLong("group", group).apply()
        }

    fun getPassword(): String {
        return prefs.getString("password", "")!!
    }

    /**
     * Null removes the key. If serialization throws, the exception is printed and the previously
     * stored value stays in place.
     */
    fun setUserInfo(userInfo: UserInfo?) {
        if (userInfo == null) {
            prefs.edit().remove("userInfo").apply()
            return
        }
        try {
            val infoStr = Gson().toJson(userInfo)
            prefs.edit().putString("userInfo", infoStr).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns null both when nothing is stored and when the stored text fails to parse, so a
     * caller cannot tell the two cases apart.
     */
    fun getUserInfo(): UserInfo? {
        val infoStr = prefs.getString("userInfo", "")!!
        if (TextUtils.isEmpty(infoStr)) {
            return null
        }
        try {
            return Gson().fromJson(infoStr, UserInfo::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
