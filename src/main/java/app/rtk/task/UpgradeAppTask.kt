/*
 * Checks whether a newer app build is available, asks the user to confirm, and downloads the
 * package as a child task. It returns the download's result string when that string ends with
 * "apk".
 */
package app.rtk.task

import app.guide.DownloadTask
import app.ids.StringIds
import app.log.UpgradeHelper
import app.viewmodel.ProgressTask
import app.viewmodel2.DroneModel

class UpgradeAppTask(private val promptUser: Boolean = true) : ProgressTask() {

    override suspend fun execute(): Pair<Boolean, String?> {
        val linkConnected = DroneModel.isLinkConnected()
        if (promptUser)
            showMessage(getString2(StringIds.progressMessage))
        val (status, info) = UpgradeHelper.checkCurrentAppUpgradable(context, linkConnected)
        // A status of zero or below means there is nothing to install; silent runs return an empty
        // message instead of the notice.
        if (status <= 0)
            return false to if (promptUser) getString2(StringIds.noUpgradeMessage) else ""
        // Only choice 1 continues; any other answer ends the task with no message.
        if (askChoice(
                getString2(StringIds.upgradePromptTitle),
                info!!.content
            ) != 1
        ) {
            return false to null
        }
        val downloaded = startChild(
            DownloadTask(
                info.url,
                getString2(StringIds.downloadTitle),
                null, fileName = "ags2.apk"
            )
        )
        if (downloaded.first && downloaded.second!!.endsWith("apk")) {
            return true to downloaded.second
        }
        return false to null
    }
}
