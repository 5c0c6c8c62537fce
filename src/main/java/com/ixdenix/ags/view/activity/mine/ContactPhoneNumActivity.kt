/*
 * Edits the contact phone number. A LoginForm binder ties the country code spinner and phone field
 * to the view model, and the field is prefilled from the session user. A text watcher keeps
 * phoneNum current and enables save only while the field reports itself valid. Saving sends
 * phoneNum to the server; on success it updates the in-memory session user, persists that user
 * through UserConfigStore, and closes the screen.
 */
package com.ixdenix.ags.view.activity.mine

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.ags.net.AgsNet
import app.config2.UserConfigStore
import app.format.ContextUtils
import app.ids.LayoutIds
import app.ids.SessionState
import app.ids.StringIds
import app.ids.ViewIds
import app.list.ToolbarActivity
import app.log.LoginForm
import com.ixdenix.ags.view.widget.SpinnerView
import com.ixdenix.ags.view.widget.ValidatedEditText
import rtsp.MultiTextWatcher

class ContactPhoneNumActivity : ToolbarActivity(LayoutIds.contactPhoneNum) {

    private val formBinder = LoginForm()
    private lateinit var viewModel: LoginForm.LoginViewModel
    /**
     * Assigned in onCreate, before the save listener exists, so onSaveClick always sees a value.
     */
    lateinit var phoneNum: String


    private fun onSaveClick(view: View) {
        launchJob {
            val err = AgsNet.concatPhone(phoneNum)
            if (err != null) {
                ContextUtils.showToast(this, err)
                return@launchJob
            }

            // With no session user, the local update and persist step is skipped, but the screen
            // still closes.
            SessionState.user?.let {
                it.concatPhone = phoneNum
                UserConfigStore(this@ContactPhoneNumActivity).setUserInfo(it)
            }
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[LoginForm.LoginViewModel::class.java]

        formBinder.bindCodeOnly(
            findViewById<SpinnerView>(ViewIds.countryCode),
            findViewById<ValidatedEditText>(ViewIds.phone),
            viewModel
        )
        findViewById<TextView>(ViewIds.title).setText(StringIds.contactPhoneTitle)
        findViewById<SpinnerView>(ViewIds.hiddenSpinner).visibility = View.GONE
        phoneNum = SessionState.user?.concatPhone ?: ""
        findViewById<ValidatedEditText>(ViewIds.phone).setText(phoneNum)
        // Computed here because the watcher is attached after setText and only reacts to later
        // edits, so a valid prefilled number would otherwise leave the button in its default
        // state.
        findViewById<Button>(ViewIds.submitButton).isEnabled = findViewById<ValidatedEditText>(ViewIds.phone).valid
        val viewList = arrayOf<EditText>(findViewById(ViewIds.phone))
        // Only one field is watched, so the field id is ignored.
        MultiTextWatcher(viewList) { _, text ->
            phoneNum = text
            findViewById<Button>(ViewIds.submitButton).isEnabled = findViewById<ValidatedEditText>(ViewIds.phone).valid
        }
        findViewById<Button>(ViewIds.submitButton).setOnClickListener(::onSaveClick)
    }

}
