/*
 * Base ViewModel that launches jobs in viewModelScope, so they are cancelled when the model is
 * cleared, exposes one nullable message LiveData under two accessors, and runs onStart at most
 * once.
 */
package app.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch

abstract class BaseViewModel : ViewModel() {
    protected var messageLive = MutableLiveData<String?>()
    private var started = false

    fun addJob(block: suspend () -> Unit) {
        viewModelScope.launch { block() }
    }

    fun addJob(dispatcher: CoroutineDispatcher, block: suspend () -> Unit) {
        viewModelScope.launch(dispatcher) { block() }
    }

    fun getMessage(): MutableLiveData<String?> {
        return messageLive
    }

    /** The same LiveData as getMessage(), for callers that read it as a property. */
    @get:JvmName("messageLiveData")
    val message: MutableLiveData<String?> get() = messageLive

    fun clearMessage() {
        // setValue must run on the main thread, unlike postValue.
        messageLive.setValue(null)
    }

    fun startOnce() {
        // started is never reset, so repeat calls do nothing.
        if (started) return
        started = true
        onStart()
    }

    abstract fun onStart()
}
