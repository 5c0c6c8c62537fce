/*
 * Collects a phone number for a group member and returns it to the calling activity as its result.
 * onCreate binds the login-type and country-code spinners and the phone field to a LoginViewModel
 * through LoginForm, then relabels the title and hint. Each change to the phone field stores the
 * text in phoneNum and enables the confirm button only while the field reports itself valid.
 * Tapping confirm finishes with RESULT_OK and the number under the extra key
 * "extra_group_members_phone".
 */
package com.ixdenix.ags.view.activity.team

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.list.ToolbarActivity
import app.log.LoginForm
import com.ixdenix.ags.view.widget.SpinnerView
import com.ixdenix.ags.view.widget.ValidatedEditText
import rtsp.MultiTextWatcher

class MemberPhoneNumActivity : ToolbarActivity(LayoutIds.activity_member_phone_num) {

    private val binder = LoginForm()
    /**
     * Holds the latest text from the phone watcher, and onConfirmClick reads it.
     */
    lateinit var phoneNum : String
    private lateinit var vm : LoginForm.LoginViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view model is scoped to this activity, so it outlives configuration changes, and it
        // must exist before binder.bind receives it.
        vm =
            ViewModelProvider(this).get(LoginForm.LoginViewModel::class.java)

        val loginTypeView = findViewById<SpinnerView>(ViewIds.login_type)
        val countryCodeView = findViewById<SpinnerView>(ViewIds.country_code)
        val phoneView = findViewById<ValidatedEditText>(ViewIds.phone)

        binder.bind(
            loginTypeView,
            countryCodeView,
            phoneView,
            vm
        )

        val inputTitle = findViewById<TextView>(ViewIds.title)
        inputTitle.setText(StringIds.phone_number)
        val inputText = findViewById<ValidatedEditText>(ViewIds.phone)
        inputText.hint = getString(StringIds.phone_number)

        MultiTextWatcher( findViewById<ValidatedEditText>(ViewIds.phone))
        { _: Int, text: String ->
            phoneNum = text
            findViewById<Button>(ViewIds.confirm)
                .isEnabled = findViewById<ValidatedEditText>(ViewIds.phone).valid
        }

        findViewById<Button>(ViewIds.confirm).setOnClickListener(this@MemberPhoneNumActivity::onConfirmClick)
    }

    private fun onConfirmClick(view: View) {
        finishWithExtras(
            RESULT_OK,
            "extra_group_members_phone",
            phoneNum
        )
    }
}
