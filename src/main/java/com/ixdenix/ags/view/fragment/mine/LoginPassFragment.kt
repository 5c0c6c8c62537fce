/*
 * Handles login with a phone number and password. LoginForm binds the login-type and country-code
 * spinners and the phone field to a SavedLoginViewModel, whose textData this screen observes to
 * refresh the form. The login button starts disabled and is recomputed from the valid flags of the
 * phone and password fields. This happens both from a text watcher on those two fields and from
 * the LiveData observer. A click passes the form's phone number and the raw password text to
 * LoginActivity.loginPassword. The change-mode and forgot-password buttons hand control back to
 * the activity.
 */
package com.ixdenix.ags.view.fragment.mine

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.ids.ViewIds
import app.log.InputValidators
import app.log.LoginForm
import callbacks.BaseFragment
import com.ixdenix.ags.view.activity.mine.LoginActivity
import com.ixdenix.ags.view.widget.SpinnerView
import com.ixdenix.ags.view.widget.ValidatedEditText
import com.ixdenix.ags.R
import rtsp.MultiTextWatcher

class LoginPassFragment : BaseFragment(R.layout.fragment_login_pass) {
    val viewCache = mutableMapOf<Int, View?>()

    fun findCachedView(id: Int): View? = viewCache.getOrPut(id) { view?.findViewById(id) }

    override fun releaseResources() {
        viewCache.clear()
    }
    /**
     * Holds the phone and spinner state once bound in setupViews; getPhoneNumber and updateViews
     * depend on that binding.
     */
    private val loginState = LoginForm()
    private lateinit var viewModel: LoginForm.SavedLoginViewModel

    private fun onLoginClick(view: View) {
        // The phone number comes from the bound form, not straight from the phone field's text.
        val phone = loginState.getPhoneNumber()
        val password = (findCachedView(ViewIds.password) as ValidatedEditText).text.toString()
        (activity as LoginActivity).loginPassword(phone, password)
    }

    private fun onBackClick(view: View) {
        (activity as LoginActivity).goNextStep()
    }

    private fun onForgotClick(view: View) {
        (activity as LoginActivity).showResetPassword()
    }

    /**
     * Refreshes the bound views first, then recomputes login from the phone and password valid
     * flags.
     */
    private fun onLoginStateChanged(phoneNumber: String) {
        loginState.updateViews()
        ((findCachedView(ViewIds.login)) as TextView).isEnabled = (findCachedView(ViewIds.phone) as ValidatedEditText).valid && (findCachedView(ViewIds.password) as ValidatedEditText).valid
    }

    override fun setupViews() {
        // Must run before bind and observeLiveData, which both read this lateinit property;
        // reading it earlier would throw.
        viewModel = getSavedLoginViewModel()
        loginState.bind(
            (findCachedView(ViewIds.login_type) as SpinnerView),
            (findCachedView(ViewIds.country_code) as SpinnerView),
            (findCachedView(ViewIds.phone) as ValidatedEditText),
            viewModel
        )
        (findCachedView(ViewIds.login) as TextView).setOnClickListener(::onLoginClick)
        (findCachedView(ViewIds.change_mode) as TextView).setOnClickListener(::onBackClick)

        (findCachedView(ViewIds.login) as TextView).isEnabled = false
        (findCachedView(ViewIds.password) as ValidatedEditText).setValidator { InputValidators.isPassword(it) }
        (findCachedView(ViewIds.forgot_password) as TextView).setOnClickListener(::onForgotClick)
        val phoneAndPwdViews =
            arrayOf<EditText>(
                findCachedView(ViewIds.phone) as ValidatedEditText,
                findCachedView(ViewIds.password) as ValidatedEditText
            )
        // The id and text are ignored; enablement is read from each field's own valid flag.
        MultiTextWatcher(phoneAndPwdViews) { _, _ ->
            ((findCachedView(ViewIds.login)) as TextView).isEnabled = (findCachedView(ViewIds.phone) as ValidatedEditText).valid && (findCachedView(ViewIds.password) as ValidatedEditText).valid
        }
        observeLiveData(viewModel.textData, ::onLoginStateChanged)
    }

    private fun getSavedLoginViewModel(): LoginForm.SavedLoginViewModel {
        // Scoping to this fragment keeps the same view model instance while the fragment survives
        // configuration changes.
        return ViewModelProvider(this)[LoginForm.SavedLoginViewModel::class.java]
    }
}
