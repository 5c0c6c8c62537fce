/*
 * Start a suspend block with a receiver at once in the calling thread, without dispatching. Each
 * function casts the block to a plain function that takes the continuation last, so a call returns
 * either COROUTINE_SUSPENDED, meaning the result will arrive later through that continuation, or
 * the final value.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine2

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

// Runs the block in the caller's thread under the completion's context and resumes the completion
// directly unless the block suspended.
internal fun <R, T> (suspend R.() -> T).startCoroutineCancellable(
    receiver: R, completion: Continuation<T>
) {
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        val oldValue = updateThreadContext(context, null)
        try {
            @Suppress("UNCHECKED_CAST")
            (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, actualCompletion)
        } finally {
            // Restored in finally, so the caller's thread context is back before the completion is
            // resumed, even when the block throws.
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        actualCompletion.resumeWith(Result.failure(e))
        // Returning here keeps the completion from being resumed a second time.
        return
    }
    if (value === COROUTINE_SUSPENDED) return
    @Suppress("UNCHECKED_CAST")
    actualCompletion.resumeWith(Result.success(value as T))
}

// Returns the block's final state, or COROUTINE_SUSPENDED while it or its children are still running.
fun <T, R> ScopeCoroutine<in T>.runUndispatched(receiver: R, block: suspend R.() -> T): Any? {
    val completed = try {
        @Suppress("UNCHECKED_CAST")
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (completed === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    // Hands the state to the scope. If children are still running, the scope finishes later, and a
    // failure is rethrown to the caller.
    val result = makeCompletingOnce(completed)
    if (result === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    if (result is CompletedExceptionally) throw result.cause
    return result.unboxState()
}
