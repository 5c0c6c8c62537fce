/*
 * A shared callback object that does nothing when invoked, for actions that need no work.
 */
package com.ixdenix.ags.view.fragment.work

object WorkFragmentEmptyAction : () -> Unit {
    override fun invoke() {
    }
}
