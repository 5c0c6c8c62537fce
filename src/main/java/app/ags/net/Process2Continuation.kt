/*
 * Runs action2 when SessionState reports a network and action1 otherwise, treating action1 as the
 * fallback.
 */
package app.ags.net

import app.ids.SessionState
import java.util.concurrent.CancellationException

suspend fun process2(action1: suspend () -> Unit, action2: suspend () -> Unit) {
    try {
        if (!SessionState.networkAvailable) {
            action1.invoke()
        } else {
            action2.invoke()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // Cancellation is rethrown so the fallback does not run in a cancelled coroutine.
        if (e !is CancellationException) {
            action1.invoke()
        } else {
            throw e
        }
    }
}
