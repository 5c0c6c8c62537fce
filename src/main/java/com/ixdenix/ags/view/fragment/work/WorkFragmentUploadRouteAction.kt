/*
 * A callback that delegates to the fragment's uploadRouteFromDialog each time it is invoked.
 */
package com.ixdenix.ags.view.fragment.work

class WorkFragmentUploadRouteAction(private val fragment: WorkFragment) : () -> Unit {
    override fun invoke() {
        onCall()
    }

    private fun onCall() {
        fragment.uploadRouteFromDialog()
    }
}
