package app.net

import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request

/** Fetches a url into a file, reporting whole percents while the length is known. */
class FileDownloader(private val client: OkHttpClient = OkHttpClient()) {

    /** Returns true when the whole body was written; the progress callback gets 0..100. */
    fun download(url: String, target: File, onProgress: (Int) -> Unit): Boolean = try {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = response.body
            if (!response.isSuccessful || body == null) return false
            val total = body.contentLength()
            target.parentFile?.mkdirs()
            var done = 0L
            body.byteStream().use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        if (total > 0) onProgress((done * 100 / total).toInt())
                    }
                }
            }
            total <= 0 || done == total
        }
    } catch (e: java.io.IOException) {
        false
    }
}
