/*
 * Uploads the file first, then submits the AppLog carrying the returned URL.
 */
package app.ags.net

import com.ixdenix.ags.repo.net.model.AppLog
import java.io.File

internal suspend fun uploadAppLog(file: File, log: AppLog) {
    val part = AgsNet.createFilePart("file", file, "application/octet-stream")
    val result = AgsNet.getService().uploadAppLogFile(part)
    // Set before addAppLog so the submitted record points at the uploaded file.
    log.fileUrl = result.url
    AgsNet.getService().addAppLog(log)
}
