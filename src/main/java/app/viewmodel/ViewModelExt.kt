/*
 * Extensions that launch a suspend block in the view model's scope on the given context. One of
 * them passes any Exception's toString() text to a failure block.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.launch

fun ViewModel.runJob(context : CoroutineContext, job: suspend () -> Unit) {
    viewModelScope.launch(context) {
        job()
    }
}

fun ViewModel.runJobWithFailure(context : CoroutineContext, job: suspend () -> Unit, failedJob: suspend (error : String) -> Unit) {
    viewModelScope.launch(context) {
        try {
            job()
        } catch (e: Exception) {
            failedJob(e.toString())
        }
    }
}
