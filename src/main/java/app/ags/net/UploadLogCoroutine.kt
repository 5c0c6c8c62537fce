package app.ags.net

import com.ixdenix.ags.repo.net.model.DroneLog
import java.io.File

/**
 * Uploads the log file, then registers the uploaded file's URL as a drone log.
 */
internal suspend fun uploadLogCoroutine(file: File, logTime: Long, droneId: String) {
    val part = AgsNet.createFilePart("file", file, "application/octet-stream")
    val result = AgsNet.service.uploadDroneFiles(part)
    // This runs only after the upload succeeds, because it needs the URL the upload returns.
    AgsNet.service.addDroneLog(DroneLog(logTime, result.url, droneId))
}
