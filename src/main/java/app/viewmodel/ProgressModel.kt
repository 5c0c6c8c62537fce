/*
 * Runs a ProgressTask in viewModelScope and reports it through one progress LiveData carrying
 * TitleMessage, forwarded messages or a final ProgressResult. start gives the task scope, context
 * and listener; when the task calls onProgress its coroutine suspends until the UI calls resume
 * with a chosen Int. Only one continuation is held, so resume answers the latest prompt.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

open class ProgressViewModel(app: Application) : AndroidViewModel(app) {
    private val progressLive = MutableLiveData<Any?>()
    val progress: LiveData<Any?> get() = progressLive
    private var currentTask: ProgressTask? = null
    private var pendingContinuation: CancellableContinuation<Int>? = null

    protected fun mutableProgress(): MutableLiveData<Any?> = progressLive

    fun cancelTask() {
        currentTask?.cancel()
    }

    fun clearStatus() {
        progressLive.postValue(null)
    }

    override fun onCleared() {
        super.onCleared()
        currentTask?.cancel()
    }

    /**
     * These fields are set before launch so execute can use them from its first step.
     */
    fun start(task: ProgressTask) {
        task.scope = viewModelScope
        task.notifier = listener
        task.context = getApplication()
        currentTask = task
        viewModelScope.launch {
            val result = task.execute()
            // Cleared before the result is posted, so cancelTask afterwards does nothing.
            currentTask = null
            progressLive.postValue(ProgressResult(result.first, result.second))
        }
    }

    // Resumes the task waiting in onProgress with the chosen value.
    fun resume(selection: Int) {
        val pending = pendingContinuation
        pending?.resume(selection)
        // Nulled after resuming, so a repeat call with no pending prompt does nothing.
        pendingContinuation = null
    }

    private val listener = object : ProgressCallback {
        override suspend fun onProgress(title: String, subtitle: String?): Int {
            progressLive.postValue(TitleMessage(title, subtitle))
            return suspendCancellableCoroutine { cont ->
                cont.invokeOnCancellation { cont.cancel() }
                // Held for resume; the suspension ends only through resume or cancellation.
                pendingContinuation = cont
            }
        }

        override fun onMessage(msg: Any) {
            progressLive.postValue(msg)
        }
    }

    interface ProgressCallback {
        suspend fun onProgress(title: String, message: String?): Int
        fun onMessage(msg: Any)
    }

    class ProgressResult(val isSuccess: Boolean, val message: String?)
    class TitleMessage(val title: String, val subtitle: String?)
    class Notice(val text: String, val flag: Boolean)
}
