/*
 * Base for tasks that run as suspend functions, report progress through a shared callback and can
 * pause until a number arrives. A parent passes its context, scope and notifier to a child before
 * running it, and cancel always goes to the task that is running at the time.
 */
package app.viewmodel

import android.content.Context
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

abstract class BaseMapView {
    lateinit var context : Context
    lateinit var scope : CoroutineScope
    lateinit var notifier : ProgressViewModel.ProgressCallback
    /**
     * Holds the suspended awaitResult call. completeWith or cancel resumes it once and then sets
     * it to null, so it is never resumed a second time.
     */
    private var continuation: CancellableContinuation<Int>? = null
    private var parentTask : BaseMapView? = null

    protected fun getString(id : Int): String {
        return context.getString(id)
    }

    protected fun getFormattedString(id : Int, vararg args: Any): String {
        return context.getString(id, *args)
    }

    protected suspend fun askChoice(title : String, message : String) : Int {
        return notifier.onProgress(title, message)
    }

    protected suspend fun startChild(task : BaseMapView) : Pair<Boolean, String> {
        // These are lateinit, so they must be copied before the child's execute runs. While the
        // child runs, cancel on this task is passed on to it.
        task.context = context
        task.scope = scope
        task.notifier = notifier
        parentTask = task
        val ret = task.execute()
        parentTask = null
        return ret
    }

    abstract suspend fun execute() : Pair<Boolean, String>

    // Cancels the running child task if there is one, otherwise resumes the pending wait with -1
    open fun cancel() {
        val task = parentTask
        if (task != null)
            task.cancel()
        else {
            continuation?.resume(-1)
            continuation = null
        }
    }

    /**
     * Suspends until completeWith supplies a value or cancel supplies -1.
     */
    protected suspend fun awaitResult() : Int {
        return suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation {
                cont.cancel()
            }
            continuation = cont
        }
    }

    protected fun completeWith(result : Int) {
        continuation?.resume(result)
        continuation = null
    }

    protected fun postProgress(message : String, done : Boolean = false) {
        notifier.onMessage(ProgressViewModel.Notice(message, done))
    }
}
