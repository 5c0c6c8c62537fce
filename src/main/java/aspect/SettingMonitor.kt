package aspect

import app.data.LogFile

/** Keeps the advice-speed setting OthersFragment switches, and logs each change. */
object SettingMonitor {
    private var state = 0

    fun getSettingState(): Int = state

    fun setSettingState(value: Int) {
        state = value
        LogFile.write("advice speed $value")
    }
}
