/*
 * Drives process2 and processCoroutine through SessionState.networkAvailable: with it false only
 * the local block runs; with it true the remote block runs, and if that throws the local block
 * runs after it.
 */
package app.ags.net

import app.ids.SessionState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** The net layer asks the server while the network is up, and the local store when it is down or fails. */
class OfflinePathTest {

    @After
    fun tearDown() {
        // networkAvailable is shared state, so it is reset to keep one test's value from reaching
        // another.
        SessionState.networkAvailable = false
    }

    @Test
    fun remoteWhenVisibleLocalOtherwiseOrOnFailure() = runBlocking {
        val ran = mutableListOf<String>()
        SessionState.networkAvailable = false
        process2({ ran += "local" }, { ran += "remote" })
        SessionState.networkAvailable = true
        process2({ ran += "local" }, { ran += "remote" })
        process2({ ran += "local" }, { ran += "remote"; throw IllegalStateException("down") })
        assertEquals(listOf("local", "remote", "remote", "local"), ran)

        // processCoroutine puts the value of whichever block supplied the result into the Ref's
        // element.
        val result = Ref.ObjectRef<Any?>()
        processCoroutine(result, { "local" }, { throw IllegalStateException("down") })
        assertEquals("local", result.element)
        SessionState.networkAvailable = false
        processCoroutine(result, { "local2" }, { "remote" })
        assertEquals("local2", result.element)
    }
}
