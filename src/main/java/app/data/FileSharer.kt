/*
 * Builds a content URI for the file through a FileProvider and opens a chooser that offers the
 * file by ACTION_SEND.
 */
package app.data

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/** Hands a local file to another app through the system share sheet. */
object FileSharer {

    fun shareFile(activity: Activity, authority: String, path: String, title: String) {
        val uri = FileProvider.getUriForFile(activity, authority, File(path))
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "*/*"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the chosen app read the URI without storage access of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(Intent.createChooser(intent, title))
    }
}
