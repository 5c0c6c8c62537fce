/*
 * Downloads a file from url on the IO dispatcher and shows progress text while it runs. execute
 * returns whether the download succeeded together with the absolute path of the target file.
 */
package app.guide

import android.os.Environment
import app.net.FileDownloader
import app.resources.ResourceIds
import app.viewmodel.ProgressTask
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DownloadTask(val url: String, private val description: String, private val directory: String?, private val fileName: String) : ProgressTask() {

    override suspend fun execute(): Pair<Boolean, String> {
        showText(getFormattedString(ResourceIds.resIdFirst, description))
        return withContext(Dispatchers.IO) {
            // Starts at -1, so any first progress value other than -1 updates the text; later
            // repeats of the same value are skipped.
            var last = -1
            // A null or blank directory saves into the public Downloads folder; otherwise the file
            // goes into the app-specific external directory of that name.
            val downloadPath = if (directory.isNullOrBlank())
                File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)
            else
                File(context.getExternalFilesDir(directory), fileName)
            val result = FileDownloader().download(url, downloadPath) { p ->
                if (p != last) {
                    showText(getFormattedString(ResourceIds.resIdSecond, description, p))
                    last = p
                }
            }
            Pair(result, downloadPath.absolutePath)
        }
    }
}
