package app.firmware

import java.io.InputStream

/** A device part that takes a firmware stream and reports progress (percent, phase). */
interface Upgradable {
    fun setProgressListener(callback: (Int, Int) -> Unit)

    fun clearProgressListener(callback: (Int, Int) -> Unit)

    fun sendStream(inp: InputStream)

    fun finishUpload()
}
