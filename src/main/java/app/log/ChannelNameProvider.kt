/*
 * Fills fixed slots of a caller-supplied channel-name array with localized valve or centrifugal
 * labels, chosen by drone type and connection state, and returns that same array. The two valve
 * branches write identical labels, so a type matching both just writes them twice; the centrifugal
 * check is separate.
 */
package app.log

import android.content.Context
import com.ixdenix.ags.R
import app.protocol.VoiceWarnings

object ChannelNameProvider {
    /**
     * The array is changed in place; it needs at least 24 slots when a valve branch applies and 31
     * when isGpsWarning holds, or indexing throws.
     */
    fun fillChannelNames(context: Context, channelNames: Array<String?>, droneType: Int, connected: Boolean): Array<String?> {
        if (VoiceWarnings.isWarningOne(droneType) && connected) {
            channelNames[7] = context.getString(R.string.device_valve_switch)
            channelNames[8] = context.getString(R.string.device_valve_ins)
            channelNames[23] = context.getString(R.string.device_valve_size)
        }

        if (VoiceWarnings.isWarnCodeGroup(droneType)) {
            channelNames[7] = context.getString(R.string.device_valve_switch)
            channelNames[8] = context.getString(R.string.device_valve_ins)
            channelNames[23] = context.getString(R.string.device_valve_size)
        }

        if (VoiceWarnings.isGpsWarning(droneType)) {
            channelNames[30] = context.getString(R.string.device_centrifugal_size)
        }
        return channelNames
    }
}
