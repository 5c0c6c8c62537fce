package app.ags.net

import app.data.LogFile
import http.ServerErrorException
import app.ids.StringIds
import java.util.concurrent.CancellationException

/**
 * Failures become a pair: success gives (value, null), failure (null, message); cancellation is
 * rethrown.
 */
internal suspend fun <T> mapContinuation(block: suspend () -> T): Pair<T?, String?> {
        return try {
            block().also { LogFile.write("net success") } to null
        } catch (e: ServerErrorException) {
            val t: T? = null
            val error = AgsNet.errorMessage(e)
            LogFile.write("net error: ${error}")
            t to error
        } catch (e: Throwable) {
            e.printStackTrace()
            // a cancelled request leaves no error message
            if (e is CancellationException) throw e
            LogFile.write("net error: ${e}")
            // Any other failure maps to the generic network error string.
            val error: String = AgsNet.app.getString(StringIds.networkError)
            val t: T? = null
            t to error
        }
}
