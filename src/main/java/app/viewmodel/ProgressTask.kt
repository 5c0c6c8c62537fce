package app.viewmodel

import android.content.Context
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/**
 * A piece of work run by ProgressViewModel.start: it posts progress notices, may ask the user a
 * question, waits for a result code set from a callback, and ends with (success, message).
 */
abstract class ProgressTask {
    @get:JvmName("scope")
    lateinit var scope: CoroutineScope
    lateinit var notifier: ProgressViewModel.ProgressCallback
    lateinit var context: Context

    private var result = CompletableDeferred<Int>()
    private var child: ProgressTask? = null

    /** The work; the pair is (success, message). Tasks written with start() run that. */
    open suspend fun execute(): Pair<Boolean, String?> = start()

    open suspend fun start(): Pair<Boolean, String?> = false to null

    /** Ends a pending awaitResult (and a running child's) with -1. */
    open fun cancel() {
        child?.cancel()
        completeWith(-1)
    }

    fun getScope(): CoroutineScope = scope

    /** Shows a loading notice; cancellable lets the user cancel the task from it. */
    fun postProgress(text: String, cancellable: Boolean = false) {
        notifier.onMessage(ProgressViewModel.Notice(text, cancellable))
    }

    fun showMessage(text: String) = postProgress(text)

    fun showText(text: String) = postProgress(text)

    fun showProgress(text: String) = postProgress(text)

    fun postMessage(text: String) = postProgress(text)

    fun getString(id: Int): String = context.getString(id)

    fun getString2(id: Int): String = context.getString(id)

    fun getText(id: Int): String = context.getString(id)

    fun getFormattedString(id: Int, vararg args: Any?): String = context.getString(id, *args)

    /** Waits until completeWith is called (also when it was called before) and returns its code. */
    suspend fun awaitResult(): Int {
        val code = result.await()
        result = CompletableDeferred()
        return code
    }

    fun completeWith(code: Int) {
        result.complete(code)
    }

    fun setResultCode(code: Int) = completeWith(code)

    fun reportResult(code: Int) = completeWith(code)

    /** Asks a question with title and message; returns 1 for the positive answer, 0 otherwise. */
    suspend fun askChoice(title: String, message: String?): Int = notifier.onProgress(title, message)

    /** Runs another task in this task's scope, with its notices, and returns its result. */
    suspend fun startChild(task: ProgressTask): Pair<Boolean, String?> {
        task.scope = scope
        task.notifier = notifier
        task.context = context
        child = task
        try {
            return task.execute()
        } finally {
            child = null
        }
    }
}
