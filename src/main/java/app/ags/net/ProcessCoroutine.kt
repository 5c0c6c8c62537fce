package app.ags.net

import app.ids.SessionState
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

suspend fun processCoroutine(
    result: Ref.ObjectRef<Any?>,
    first: suspend () -> Any?,
    second: suspend () -> Any?
) {
    try {
        // When not visible, first is used; when visible, second is used.
        if (!SessionState.networkAvailable) {
            result.element = first()
        } else {
            result.element = second()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // Cancellation is rethrown and skips the retry; an error from the retried first() is not caught.
        if (e is CancellationException) throw e
        // on failure, retry with the first source
        result.element = first()
    }
}
