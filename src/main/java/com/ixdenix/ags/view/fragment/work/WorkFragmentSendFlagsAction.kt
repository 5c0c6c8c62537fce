/*
 * A four-Int callback that packs three flags into one word, sends that word and the speaker value
 * to the active drone session, then starts telemetry. If no session is active, nothing is sent.
 */
package com.ixdenix.ags.view.fragment.work

import app.viewmodel2.DroneModel

object WorkFragmentSendFlagsAction : (Int, Int, Int, Int) -> Unit {
    override fun invoke(p1: Int, p2: Int, p3: Int, p4: Int) {
        sendFlags(p1, p2, p3, p4)
    }

    private fun sendFlags(breakFlag: Int, remoteFlag: Int, execFlag: Int, speaker: Int) {
        // For example, flags 1, 0, 1 give 1 or 0 or 4 = 5. A flag above 1 spills into the next
        // flag's bit.
        val word0 =
            (breakFlag shl 0) or          // 位0
                    (remoteFlag shl 1) or          // 位1
                    (execFlag shl 2)

        DroneModel.activeDroneSession?.setPair(62, word0)

        DroneModel.activeDroneSession?.setPair(27, speaker)

        DroneModel.activeDroneSession?.startTelemetry()
    }
}
