/*
 * Downloads two id lists, fcu and bat, and answers whether an id is on them. initWhiteList stores
 * the key and starts a background download that replaces fcuEntries and, in restricted mode,
 * batEntries. checkFcu and checkBat then read those sets. Until the download finishes, fcuEntries
 * is empty, so checkFcu returns 0 once a key is set.
 */
package app.viewmodel2

import android.content.Context
import app.data.HashUtils
import app.data.LogFile
import app.net.FileDownloader
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object WhiteList {
    private var cloudKey = ""
    var batEntries = setOf<String>()
        private set
    var fcuEntries = setOf<String>()
        private set

    var isBatAllowAll = true
        private set

    private var fcuAllowAll = true

    /**
     * Each line becomes one entry. A missing or unreadable file is printed, and result keeps
     * whatever lines were read before the error.
     */
    private fun readLines(file: File, result: MutableSet<String>) {
        try {
            val reader = BufferedReader(FileReader(file))
            while (true) {
                val line = reader.readLine() ?: break
                result.add(line.replace("\r\n", ""))
            }
            reader.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 1: allowed, 0: list is empty, -1: not in the list
    fun checkFcu(id: String): Int {
        // An empty cloudKey means no setting was accepted, so every id passes. Otherwise the list
        // holds the MD5 hex of the id followed by cloudKey.
        return if (cloudKey != "") {
            if (fcuEntries.isEmpty())
                0
            else if (!fcuEntries.contains(HashUtils.md5HexOfString(id + cloudKey)))
                -1
            else 1
        } else 1
    }

    /**
     * The setting splits on ':' into list file name and key. For example, a:k stores key k with
     * battery checks open, while a:k:x, or any third part, also enables battery checks.
     */
    fun initWhiteList(context: Context, wl: String) {
        if (wl.isBlank())
            return
        val parts = wl.split(":")
        if (parts.size < 2)
            return
        cloudKey = parts[1]
        if (parts.size > 2) {
            fcuAllowAll = false
            isBatAllowAll = false
        }
        val externalDir = context.getExternalFilesDir("fcu")
        GlobalScope.launch(Dispatchers.IO) {
            val tempFile = File(externalDir, "temp")
            val downloader = FileDownloader()
            // Downloads to temp and renames only on success, so a failed download keeps the last
            // fcu.txt, which is still read below.
            if (!downloader.download(
                    "http://cloud.vendor.example/upgrade/" + parts[0],
                    tempFile
                ) {}
            ) {
                LogFile.write("cannot download fcu list")
            } else {
                tempFile.renameTo(File(externalDir, "fcu.txt"))
            }
            val set = mutableSetOf<String>()
            readLines(File(externalDir, "fcu.txt"), set)
            fcuEntries = set
            if (!isBatAllowAll) {
                val tempFile = File(externalDir, "temp")
                // The battery list name is the fcu name up to its first dot plus -bat.txt, so
                // list.txt gives list-bat.txt.
                val name = parts[0].split(".")[0] + "-bat.txt"
                if (!downloader.download("http://cloud.vendor.example/upgrade/$name", tempFile) {}) {
                    LogFile.write("cannot download bat list")
                } else {
                    tempFile.renameTo(File(externalDir, "bat.txt"))
                }
                val set1 = mutableSetOf<String>()
                readLines(File(externalDir, "bat.txt"), set1)
                batEntries = set1
            }
        }
    }

    // 1: allowed, 0: list is empty, -1: not in the list
    fun checkBat(id: String): Int {
        // Battery ids are compared as given, without hashing or a key.
        return if (!isBatAllowAll) {
            if (batEntries.isEmpty())
                0
            else if (!batEntries.contains(id))
                -1
            else 1
        } else 1
    }
}
