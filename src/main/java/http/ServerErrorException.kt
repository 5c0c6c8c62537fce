package http

import com.ixdenix.ags.repo.net.model.ErrorResult
import java.io.IOException

/**
 * A non-2xx reply of the cloud server: the HTTP code and the server's ErrorResult body, if it sent one.
 * An IOException, so OkHttp hands it through the call to the suspended caller.
 */
class ServerErrorException(val code: Int, val result: ErrorResult?) : IOException("HTTP $code ${result?.message.orEmpty()}") {

    val status: Int get() = result?.status ?: code

    /**
     * The text the screens show and branch on: "599" (block in use) and "404" (not found) as the code,
     * otherwise the server's message, or the code when it sent none.
     */
    fun errorMessage(): String = when (status) {
        404, 599 -> status.toString()
        else -> result?.message?.takeIf { it.isNotEmpty() } ?: status.toString()
    }
}
