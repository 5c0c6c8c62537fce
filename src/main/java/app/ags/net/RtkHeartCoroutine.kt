package app.ags.net

import app.ids.SessionState

/**
 * 发送 RTK 心跳
 */
internal class RtkHeartCoroutine {
    suspend fun run() {
        // SessionState.rtcmType is read on every call, so the current value is sent.
        AgsNet.service.sendRtkHeartbeat(SessionState.rtcmType)
    }
}
