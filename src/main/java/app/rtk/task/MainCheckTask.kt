/*
 * Checks for an app upgrade at startup and, failing that, starts voice playback; UpgradeHelper
 * supplies the code and version, and DownloadTask fetches the file as a child task.
 */
package app.rtk.task

import app.config2.AppConfig
import app.guide.DownloadTask
import app.ids.StringIds
import app.log.UpgradeHelper
import app.log.VoicePlayer
import app.viewmodel.ProgressTask
import app.voice.VoiceService

class MainCheckTask: ProgressTask() {
    override suspend fun execute(): Pair<Boolean, String?> {
        val p = UpgradeHelper.checkAll(context)
        val code = p.first
        val version = p.second
        if (code > 0) {
            val title = getString(StringIds.Common_Message_Title_Information_ID)
            // Only choice 1 counts as acceptance, and version must be non-null whenever code is
            // positive, since the !! throws otherwise.
            val ok = askChoice(title, version!!.content) == 1
            if (ok) {
                val downloadTask = DownloadTask(version.url,
                    getString(StringIds.Upgrade_Download_Title_ID), null, "ags2.apk")
                val downloaded = startChild(downloadTask)
                // A downloaded path ending in apk is returned at once, so the voice steps below
                // run only when no upgrade was downloaded.
                if (downloaded.first && (downloaded.second as String).endsWith("apk")) {
                    return Pair(true, downloaded.second as String)
                }
            }
        }
        startChild(VoicePlayer.PlayTask())
        if (AppConfig(context).voice == 1) {
            VoiceService.start(context)
        }
        return Pair(true, null)
    }
}
