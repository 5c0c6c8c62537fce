/*
 * Lets the user set a new password by typing it twice, then sends it in a background job. A text
 * watcher copies both fields into newPassword and confirmPassword and enables submit only while
 * both pass InputValidators.isPassword. The click handler checks that the two match before any
 * request is made. On success the host LoginActivity moves on, and on failure the returned message
 * is shown. View lookups are cached per id in viewCache until releaseResources clears it.
 */
package com.ixdenix.ags.view.fragment.mine

import android.view.View
import android.widget.Button
import android.widget.EditText
import app.ags.net.AgsNet
import app.ids.ViewIds
import app.log.InputValidators
import callbacks.BaseFragment
import com.ixdenix.ags.view.activity.mine.LoginActivity
import com.ixdenix.ags.R
import rtsp.MultiTextWatcher

class LoginNewPassFragment : BaseFragment(R.layout.fragment_new_password){
    val viewCache = mutableMapOf<Int, View?>()

    /**
     * Each id is looked up once and then reused; a null result is not kept, since getOrPut
     * recomputes null entries, so a later call searches again.
     */
    fun findCachedView(id: Int): View? = viewCache.getOrPut(id) { view?.findViewById(id) }

    override fun releaseResources() {
        // Emptying the cache makes the next lookup search the current view hierarchy instead of
        // returning views from a destroyed one.
        viewCache.clear()
    }
    private var newPassword = ""
    private  var confirmPassword = ""
    override fun setupViews() {
        val passwordViews = arrayOf<EditText>(
            findCachedView(ViewIds.new_password) as EditText,
            findCachedView(ViewIds.confirm_password) as EditText
        )
        // Each edit stores the changed field's text, then recomputes submit from both stored
        // values, so the button reflects the latest state of both fields.
        MultiTextWatcher(passwordViews) { id, text ->
            when (id) {
                R.id.new_password ->  newPassword = text
                R.id.confirm_password ->  confirmPassword = text
            }
            ((findCachedView(ViewIds.submit)) as Button).isEnabled = InputValidators.isPassword(newPassword) && InputValidators.isPassword(confirmPassword)
        }
        (findCachedView(ViewIds.submit) as Button).setOnClickListener(::onSubmitClick)
    }


    private fun onSubmitClick(view: View) {
        // Equality is checked only here, so submit can be enabled with two valid but different
        // entries; that case shows a toast and sends nothing.
        if (newPassword != confirmPassword) {
            showToastResId(R.string.password_not_same)
            return
        }
        launchJob {
            val errorMessage = AgsNet.changePassword("",
                newPassword
            )
            // A null message is treated as success.
            if (errorMessage != null) {
                showToast(errorMessage)
            } else {
                (activity as LoginActivity).navigateAfterLogin()
            }
        }
    }

}
