package app.rtk.task

import app.device.task.FirmwareTask
import app.firmware.Upgradable
import app.guide.DownloadTask
import app.ids.StringIds
import app.log.UpgradeHelper
import app.viewmodel.ProgressTask

/**
 * Firmware upgrade of a device part (product name as the server's upgrade files know it): asks the
 * server for a version newer than the part's, downloads it and sends it to the part. With prompt
 * set, the user is told when there is none and asked before upgrading.
 */
class CommandMessage(
    private val device: Upgradable,
    private val product: String,
    private val version: Int,
    private val prompt: Boolean
) : ProgressTask() {

    override suspend fun execute(): Pair<Boolean, String?> {
        showMessage(getString2(StringIds.progressMessage))
        val (status, info) = UpgradeHelper.checkUpgradableByProduct(product, version)
        if (status <= 0 || info == null)
            return false to if (prompt) getString2(StringIds.noUpgradeMessage) else null
        if (prompt && askChoice(getString2(StringIds.upgradePromptTitle), info.content) != 1)
            return false to null
        val (downloaded, file) = startChild(
            DownloadTask(info.url, getString2(StringIds.downloadTitle), "firmware", "$product.bin")
        )
        if (!downloaded || file == null) return false to getString2(StringIds.firmwareUpdateFailed)
        return startChild(FirmwareTask(device, product, file))
    }
}
