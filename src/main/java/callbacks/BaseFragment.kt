/*
 * Serves as a base for fragments: it inflates the layout given by id and connects a
 * ProgressViewModel's progress events to the host activity's loading and confirm dialogs.
 * onViewCreated creates and observes the view model before the subclass's setupViews runs, so
 * enqueueTask and runTask work only after that point, since vm is lateinit. A Notice shows the
 * loading dialog, a TitleMessage asks the user and resumes the view model with 1 or 0, and any
 * other event closes the loading dialog. A ProgressResult is also passed to onLoadResult. The host
 * activity must be a BaseActivity, because event handling casts to it.
 */
package callbacks

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.data.LogFile
import app.format.ContextUtils
import app.log.PumpWorkTask
import app.viewmodel.ProgressTask
import app.viewmodel.ProgressViewModel
import com.ixdenix.ags.view.activity.BaseActivity
import com.ixdenix.ags.view.dialog.ConfirmDialog
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

abstract class BaseFragment(private val layoutId: Int) : Fragment() {
    abstract fun setupViews()
    open fun releaseResources() {}

    val views: MutableMap<Int, View> = mutableMapOf()
    private var pendingTask: PumpWorkTask? = null
    private lateinit var vm: ProgressViewModel

    /**
     * Keeps one PumpWorkTask per fragment: a previous task is cancelled, given the new work
     * instead of being replaced, and handed to the view model again.
     */
    fun runTask(work: () -> Unit) {
        pendingTask?.cancel()
        if (pendingTask == null) {
            pendingTask = PumpWorkTask(work)
        } else {
            pendingTask!!.setWork(work)
        }
        enqueueTask(pendingTask!!)
    }

    private fun observeViewModel() {
        vm = createViewModel()
        // Observing with viewLifecycleOwner ties the subscription to the view, so a recreated view
        // subscribes afresh.
        vm.progress.observe(viewLifecycleOwner) { handleEvent(it) }
    }

    private fun handleEvent(event: Any?) {
        val activity = activity as BaseActivity
        when (event) {
            is ProgressViewModel.Notice -> {
                // When flag is set, the dialog gets a callback that cancels the view model's task;
                // otherwise it has none.
                if (event.flag) {
                    activity.showLoadingDialog(event.text) { vm.cancelTask() }
                } else {
                    activity.showLoadingDialog(event.text)
                }
            }

            is ProgressViewModel.TitleMessage -> {
                activity.dismissLoading()
                // The dialog cannot be cancelled, so the user must choose: positive resumes with 1
                // and negative with 0.
                ConfirmDialog(requireContext(), event.title, event.subtitle)
                    .withCancelable(false)
                    .setPositiveListener { vm.resume(1) }
                    .setNegativeListener { vm.resume(0) }
                    .show()
            }

            else -> {
                activity.dismissLoading()
                if (event is ProgressViewModel.ProgressResult) {
                    onLoadResult(event.isSuccess, event.message)
                    vm.clearStatus()
                }
            }
        }
    }

    protected fun <T> observeLiveData(livedata: LiveData<T>, observer: Observer<T>) {
        livedata.observe(viewLifecycleOwner, observer)
    }

    /**
     * By default, only the message is shown, as a short toast unless it is null or blank; success
     * is ignored here.
     */
    protected open fun onLoadResult(success: Boolean, message: String?) {
        if (!message.isNullOrBlank()) {
            showToast(message)
        }
    }

    fun showProgressDialog(text: String, callback: (() -> Unit)? = null) {
        (requireActivity() as BaseActivity).showLoadingDialog(text, callback)
    }

    protected fun showToastResId(resId: Int) {
        ContextUtils.showToastResId(requireContext(), resId)
    }

    fun showToast(msg: String) {
        ContextUtils.showToast(requireContext(), msg)
    }

    fun showErrorToast(msg: String) {
        ContextUtils.showLongToast(requireContext(), msg)
    }

    fun hideProgressDialog() {
        (requireActivity() as BaseActivity).dismissLoading()
    }

    protected fun enqueueTask(task: ProgressTask) {
        vm.start(task)
    }

    /**
     * Reaches only the task made by runTask, not tasks passed straight to enqueueTask.
     */
    fun cancelTask() {
        pendingTask?.cancel()
    }

    fun launchJob(job: suspend () -> Unit): Job {
        // The coroutine runs in the view's lifecycle scope, so it is cancelled when the view is
        // destroyed.
        return viewLifecycleOwner.lifecycleScope.launch {
            job()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(layoutId, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releaseResources()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must come before setupViews so that vm is initialized if setupViews starts a task.
        observeViewModel()
        setupViews()
        LogFile.write("enter ${this.javaClass.simpleName}")
    }

    protected open fun createViewModel(): ProgressViewModel =
        ViewModelProvider(this)[ProgressViewModel::class.java]

    protected fun getStatusBarHeight(): Int {
        val resources = requireActivity().resources
        // The platform dimension is found by name at runtime and then read in pixels.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return resources.getDimensionPixelSize(resourceId)
    }
}
