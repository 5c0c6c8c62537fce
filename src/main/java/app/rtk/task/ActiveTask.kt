/*
 * Activates the device with the id given at construction through AgsNet after showing a progress
 * message; any non-null error becomes one fixed failure message.
 */
package app.rtk.task

import app.ags.net.AgsNet
import app.ids.StringIds
import app.viewmodel.ProgressTask

class ActiveTask(devId: String) : ProgressTask() {
    private val deviceId = devId
    override suspend fun execute(): Pair<Boolean, String?> {
        showMessage(getString2(StringIds.activateProgressMessage))
        val err = AgsNet.activateQxDevice(deviceId)
        return if (err != null) {
            false to getString2(StringIds.activateFailedMessage)
        } else {
            true to "OK"
        }
    }
}
