/*
 * Runs a password change form. A watcher on the three text fields copies each field's text into
 * the matching property and re-evaluates the confirm button after every edit. A click first checks
 * locally that the new password and its confirmation match, then calls the server in a background
 * job. A non-null result is an error message shown as a toast; null means success and closes the
 * screen.
 */
package com.ixdenix.ags.view.activity.mine

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import app.ags.net.AgsNet
import app.format.ContextUtils
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.log.InputValidators
import com.ixdenix.ags.view.activity.BaseActivity
import rtsp.MultiTextWatcher

class ChangePasswordActivity : BaseActivity(LayoutIds.changePassword) {

    private var oldPassword = ""
    private var newPassword = ""
    private var confirmPassword = ""

    private fun onConfirmClick(view: View) {
        // The button can be enabled while these two differ, because enablement only checks that
        // the confirmation is non-empty, so this is the only check for a mismatch.
        if (newPassword != confirmPassword) {
            val msg = getString(StringIds.passwordNotSame)
            ContextUtils.showToast(this, msg)
            return
        }
        launchJob {
            val errMsg = AgsNet.changePassword(oldPassword, newPassword)
            when {
                errMsg != null -> {
                    ContextUtils.showToast(this, errMsg)
                    return@launchJob
                }
                else -> finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLightStatusBar(true)

        findViewById<Button>(ViewIds.confirmButton).setOnClickListener(::onConfirmClick)
        val editList = arrayOf<EditText>(
            findViewById(ViewIds.oldPassword),
            findViewById(ViewIds.newPassword),
            findViewById(ViewIds.confirmPassword)
        )
        // The field ids decide which property is updated, so each id listed here must match one of
        // the views in editList.
        MultiTextWatcher(editList) { id, text ->
            when(id) {
                ViewIds.oldPassword -> oldPassword = text
                ViewIds.newPassword -> newPassword = text
                ViewIds.confirmPassword -> confirmPassword = text
            }
            // The new password must satisfy InputValidators.isPassword; the old password and
            // confirmation only need to be non-empty.
            val enabled = !TextUtils.isEmpty(oldPassword)
                    && !TextUtils.isEmpty(confirmPassword)
                    && InputValidators.isPassword(newPassword)
            findViewById<Button>(ViewIds.confirmButton).isEnabled = enabled
        }
    }

}
