/*
 * Turns events from the EventBus "voice" channel into speech and beeps through a VoicePlayer. The
 * constructor builds the player on a background coroutine, then on the main dispatcher either
 * registers the observer or, if destroy already ran, releases the player. Each ExtendedStatus goes
 * first to adjustBeepRate, and the spoken announcements run only when that returns false. Each
 * announcement keeps its own last value or timestamp, so it repeats only on change or after its
 * interval. ShortPairs events are stored for the navigation text, ParamSet events reuse the last
 * status, and the companion holds one instance.
 */
package app.voice

import android.content.Context
import android.util.Log
import androidx.lifecycle.Observer
import app.data.LogFile
import app.ids.StringIds
import app.log.EventBus
import app.log.VoicePlayer
import app.protocol.ExtendedStatus
import app.protocol.ParamSet
import app.protocol.ShortPairs
import app.protocol.ShortQuad
import app.protocol.VoiceWarnings
import app.viewmodel2.DroneModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 语音服务：后台订阅EventBus事件并执行语音播报逻辑
 */
class VoiceService(context: Context) {
    private val appContext = context.applicationContext
    /**
     * The observer is kept in a field so destroy removes the same instance that was registered.
     */
    private val eventObserver = Observer<Any> { data ->
        onEvent(data)
    }
    private lateinit var player: VoicePlayer
    private var destroyed = false
    /**
     * This becomes true only after player is assigned, so destroy touches player only once it is
     * initialized.
     */
    private var registered = false
    private var lastStatus: ExtendedStatus? = null

    /**
     * Holds the latest ShortPairs for describeStatus and stays null until one arrives.
     */
    private var navigationInfo: ShortPairs? = null
    private var lastNavigationTime = 0L
    private var lastWarningTime = 0L
    /**
     * These start at 0, so a first status whose value is 0 speaks nothing for that field.
     */
    private var lastRoadType = 0
    private var lastSignalType = 0
    private var lastEventType = 0
    private var lastLaneTime = 0L

    init {
        Log.d(TAG, "voice service created")
        LogFile.write("voice service created")
        GlobalScope.launch(Dispatchers.Default) {
            player = VoicePlayer(appContext)
            // If destroy ran while the player was being built, the new player is released instead
            // of being registered.
            withContext(Dispatchers.Main) {
                if (destroyed) {
                    player.release()
                } else {
                    registered = true
                    EventBus.observeForever("voice", eventObserver)
                }
            }
        }
    }

    fun destroy() {
        Log.d(TAG, "voice service destroyed")
        LogFile.write("voice service destroyed")
        destroyed = true
        // This is called even when registration has not happened yet.
        EventBus.removeObserver("voice", eventObserver)
        if (registered) {
            player.release()
        }
    }

    private fun onEvent(data: Any?) {
        when (data) {
            is ExtendedStatus -> {
                lastStatus = data
                // While beep mode is active, none of the spoken announcements run for this status.
                if (!adjustBeepRate(data)) {
                    announceNavigation(data)
                    announceSignType(data)
                    announceRoadType(data)
                    announceEventType(data)
                    announceLaneGuidance(data)
                }
            }
            is ShortQuad -> {
                val text = VoiceWarnings.warnMessage(appContext, data)
                if (text.isBlank()) {
                    return
                }
                player.speak(text)
            }
            is ParamSet -> {
                val status = lastStatus
                // This needs an earlier status, and adjustBeepRate here also stops the player or
                // sets its beep interval.
                if (status != null && !adjustBeepRate(status)) {
                    announceRtkFixed(lastStatus, data)
                }
            }
            is ShortPairs -> {
                navigationInfo = data
            }
            is String -> {
                player.speak(data)
            }
        }
    }

    private fun announceSignType(status: ExtendedStatus) {
        val signType = status.flightStatus.toInt()
        // Speaks only when the value changes; a blank name still updates the stored value.
        if (signType != lastSignalType) {
            lastSignalType = signType
            val text = VoiceWarnings.flightStatusName(appContext, lastSignalType)
            if (!text.isBlank()) {
                player.speak(text)
            }
        }
    }

    private fun announceEventType(status: ExtendedStatus) {
        val eventType = status.abMode.toInt()
        if (eventType != lastEventType) {
            lastEventType = eventType
            val text = VoiceWarnings.abModeName(appContext, lastEventType)
            if (!text.isBlank()) {
                player.speak(text)
            }
        }
    }

    private fun announceRoadType(status: ExtendedStatus) {
        val roadType = status.flightMode.toInt()
        if (roadType != lastRoadType) {
            lastRoadType = roadType
            val text = VoiceWarnings.voiceFlightModeName(appContext, lastRoadType)
            if (!text.isBlank()) {
                player.speak(text)
            }
        }
    }

    private fun announceLaneGuidance(status: ExtendedStatus) {
        val now = System.currentTimeMillis()
        // Runs at most every 10000 ms, and only when the player is idle. A busy player leaves
        // lastLaneTime unchanged, so the next status tries again.
        if (now - lastLaneTime < 10000L) {
            return
        }
        if (!player.isIdle()) {
            return
        }
        lastLaneTime = now
        val items = VoiceWarnings.buildStatusList(appContext, status)
        items.forEach { item ->
            player.enqueue(item)
        }
    }

    private fun announceRtkFixed(status: ExtendedStatus?, param: ParamSet?) {
        val now = System.currentTimeMillis()
        // The timestamp updates even when the condition below fails, so a match can wait up to
        // 5000 ms.
        if (now - lastWarningTime < 5000L) {
            return
        }
        lastWarningTime = now
        // Missing values become -1, which never match the 1 and 3 checked below.
        val rtkState = status?.rtkState?.toInt() ?: -1
        val rotateType = param?.rotateType?.toInt() ?: -1
        if (rtkState == 1 && rotateType == 3) {
            val text = appContext.getString(StringIds.voice_rtk_fixed)
            player.enqueue(text)
        }
    }

    private fun announceNavigation(status: ExtendedStatus) {
        val now = System.currentTimeMillis()
        // Runs at most every 3000 ms, and the extra phrases below follow only non-blank status
        // text.
        if (now - lastNavigationTime < 3000L) {
            return
        }
        lastNavigationTime = now
        val connected = DroneModel.isConnected()
        val text = VoiceWarnings.describeStatus(appContext, status, navigationInfo, connected)
        if (!text.isBlank()) {
            player.speak(text)
            val roadType = status.flightMode.toInt()
            // Mode 18 adds the hovering phrase and returns, so the going-home check is skipped.
            if (roadType == 18) {
                player.speak(appContext.getString(StringIds.voice_hovering))
                return
            }
            if (roadType == 19 || roadType == 7) {
                player.speak(appContext.getString(StringIds.voice_going_home))
            }
        }
    }

    /**
     * Returns true when beep mode is on and false when both types are 0 or below, after stopping
     * the player.
     */
    private fun adjustBeepRate(status: ExtendedStatus): Boolean {
        val sourceType = status.getSourceType()
        val dirType = status.getDirType()
        if (sourceType <= 0 && dirType <= 0) {
            player.stop()
            return false
        }
        // an interval of 0 is used when either type is 2
        var interval = 0
        // For example, sourceType 1 with distance 4 and dirType 0 gives dirDist 1000, so dist is 4
        // and the interval is 4*30+200 = 320. A dist of 10 or more gives 500.
        if (sourceType != 2 && dirType != 2) {
            val sourceDist = if (sourceType > 0) {
                status.sourceDistance.toFloat()
            } else {
                1000f
            }
            val dirDist = if (dirType > 0) {
                status.dirDistance.toFloat()
            } else {
                1000f
            }
            val dist = if (sourceDist <= dirDist) { sourceDist } else { dirDist }
            interval = if (dist >= 10f) { 500 } else { (dist * 30 + 200).toInt() }
        }
        player.setBeepInterval(interval)
        return true
    }

    companion object {
        private const val TAG = "robin"

        /**
         * Only one service is held here at a time.
         */
        private var instance: VoiceService? = null
        
        /**
         * 启动语音服务
         */
        fun start(context: Context) {
            // Any previous instance is overwritten without being destroyed.
            instance = VoiceService(context)
        }

        /**
         * 停止语音服务
         */
        fun stop() {
            // After destroy the reference is cleared, so a second stop does nothing.
            instance?.destroy()
            instance = null
        }
    }
}
