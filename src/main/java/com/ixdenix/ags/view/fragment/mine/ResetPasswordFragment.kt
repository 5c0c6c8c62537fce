/*
 * Drives a password-reset form: the user requests a verification code for an account, enters that
 * code, and types a new password twice. A text watcher copies each field's text into fields of the
 * fragment and decides which buttons are enabled. Requesting a code starts a 60-second countdown
 * that keeps the request button disabled. Confirming checks the code on the server, then resets
 * the password, and clears the session only if both calls report no error.
 */
package com.ixdenix.ags.view.fragment.mine

import android.os.CountDownTimer
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import callbacks.BaseFragment
import com.ixdenix.ags.view.activity.mine.LoginActivity
import com.ixdenix.ags.view.widget.SpinnerView
import com.ixdenix.ags.view.widget.ValidatedEditText
import com.ixdenix.ags.R
import app.log.InputValidators
import app.log.LoginForm
import app.ags.net.AgsNet
import app.ids.ViewIds
import rtsp.MultiTextWatcher
import app.format.ContextUtils

class ResetPasswordFragment : BaseFragment(R.layout.fragment_reset_password),
    View.OnClickListener {

    private val loginHelper = LoginForm()

    /**
     * Scoped to this fragment through ViewModelProvider(this) in setupViews; its textData changes
     * re-trigger the confirm-button check.
     */
    private lateinit var vm: LoginForm.SavedLoginViewModel

    /**
     * Created on first use; onDestroyView cancels it, so a running countdown does not tick after
     * the view is gone.
     */
    val countDownTimer: CountDownTimer by lazy { CodeCountDownTimer(this) }
    /**
     * Public so the nested timer can clear it when the countdown ends; while true, phone edits do
     * not re-enable the request button.
     */
    var isCodeRequested = false
    /**
     * Raw text of the phone field as last seen by the watcher; the timer reads it in onFinish.
     */
    private var phone: String = ""
    private var code: String = ""
    private var newPassword = ""
    private var confirmPassword = ""

    override fun setupViews() {
        vm = ViewModelProvider(this).get(LoginForm.SavedLoginViewModel::class.java)
        loginHelper.bind(
            requireView().findViewById<SpinnerView>(ViewIds.login_type),
            requireView().findViewById<SpinnerView>(ViewIds.country_code),
            requireView().findViewById<ValidatedEditText>(ViewIds.phone),
            vm
        )

        (activity as LoginActivity).hideTip()
        // Both buttons start disabled; only the watcher or onFinish enables them.
        requireView().findViewById<TextView>(ViewIds.confirm).isEnabled = false
        requireView().findViewById<TextView>(ViewIds.get_code).isEnabled = false
        requireView().findViewById<TextView>(ViewIds.get_code).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.confirm).setOnClickListener(this)

        requireView().findViewById<ValidatedEditText>(ViewIds.phone).apply {
            setValidator {
                isPhoneValid(it)
            }
        }
        requireView().findViewById<ValidatedEditText>(ViewIds.code).apply {
            setValidator(object : (String) -> Boolean {
                override fun invoke(it: String): Boolean {
                    return InputValidators.isFourDigitCode(it)
                }
            })
        }
        requireView().findViewById<ValidatedEditText>(ViewIds.new_password).apply {
            setValidator(object : (String) -> Boolean {
                override fun invoke(it: String): Boolean {
                    return InputValidators.isPassword(it)
                }
            })
        }
        requireView().findViewById<ValidatedEditText>(ViewIds.confirm_password).apply {
            setValidator(object : (String) -> Boolean {
                override fun invoke(it: String): Boolean {
                    return InputValidators.isPassword(it)
                }
            })
        }
        // Each edit stores the field's text, then recomputes the confirm button from all four
        // fields. The button does not require the two passwords to match; onClick checks that.
        MultiTextWatcher(
            arrayOf(
                requireView().findViewById<EditText>(ViewIds.phone),
                requireView().findViewById<EditText>(ViewIds.code),
                requireView().findViewById<EditText>(ViewIds.new_password),
                requireView().findViewById<EditText>(ViewIds.confirm_password)
            )
        ) { resourceId, value ->
            when (resourceId) {
                R.id.phone -> {
                    phone = value
                    // During a countdown the request button stays disabled even if the phone
                    // becomes valid.
                    if (!isCodeRequested) {
                        requireView().findViewById<TextView>(ViewIds.get_code).isEnabled =
                            requireView().findViewById<ValidatedEditText>(ViewIds.phone).valid
                    }
                }

                R.id.code -> {
                    code = value
                }

                R.id.new_password -> {
                    newPassword = value
                }

                R.id.confirm_password -> {
                    confirmPassword = value
                }
            }
            requireView().findViewById<TextView>(ViewIds.confirm).isEnabled =
                requireView().findViewById<ValidatedEditText>(ViewIds.phone).valid
                        && requireView().findViewById<ValidatedEditText>(ViewIds.code).valid
                        && InputValidators.isPassword(newPassword)
                        && InputValidators.isPassword(confirmPassword)
        }

        // Selection changes in the bound spinners do not fire the text watcher, so the same
        // confirm check is repeated here after the helper refreshes its views.
        observeLiveData(vm.textData) {
            loginHelper.updateViews()
            requireView().findViewById<TextView>(ViewIds.confirm).isEnabled =
                requireView().findViewById<ValidatedEditText>(ViewIds.phone).valid
                        && requireView().findViewById<ValidatedEditText>(ViewIds.code).valid
                        && InputValidators.isPassword(newPassword)
                        && InputValidators.isPassword(confirmPassword)
        }
    }

    override fun releaseResources() {}

    private fun isPhoneValid(phone: String): Boolean {
        return InputValidators.isEmail(phone) || InputValidators.isQqNumber(phone)
    }

    override fun onDestroyView() {
        countDownTimer.cancel()
        super.onDestroyView()
    }

    override fun onClick(v: View?) {
        // Shadows the phone field; the account sent to the server comes from loginHelper, not from
        // the raw text.
        val phone = loginHelper.getPhoneNumber()
        when (v?.id) {
            R.id.get_code -> {
                // Cancelling before start restarts the countdown from 60 seconds on every click.
                countDownTimer.cancel()
                countDownTimer.start()
                // The code is requested only once per countdown. Later clicks, if any arrive, just
                // restart the timer.
                if (!isCodeRequested) {
                    launchJob {
                        // The same flag value, 3, is passed when the code is checked below.
                        val tip = AgsNet.getVerifyCode(phone, 3)
                        if (tip != null) {
                            // The request may finish after the fragment has detached; the toast is
                            // then skipped.
                            activity?.let { ContextUtils.showToast(it, tip) }
                        }
                    }
                    requireView().findViewById<TextView>(ViewIds.get_code).isEnabled = false
                }
                isCodeRequested = true
            }

            R.id.confirm -> {
                // A mismatch stops here, so no server call is made.
                if (newPassword != confirmPassword) {
                    showToast(getString(R.string.password_not_same))
                    return
                }
                launchJob {
                    // The code is checked first, and the password is reset only if that check
                    // reports no error.
                    val error = AgsNet.checkVerifyCode(
                        account = phone, code = code, flag = 3
                    )
                    if (error != null) {
                        showToast(error)
                    } else {
                        val resetError = AgsNet.resetPassword(
                            account = phone, password = newPassword
                        )
                        // The session is cleared only after the reset succeeds.
                        if (resetError == null) {
                            (activity as LoginActivity).clearSession()
                        } else {
                            showToast(resetError)
                        }
                    }
                }
            }
        }
    }

    /**
     * A nested class, not an inner one, so it holds the fragment only through the explicit
     * reference.
     */
    class CodeCountDownTimer(private val fragment: ResetPasswordFragment) :
        CountDownTimer(
            60000, 1000
        ) {
        /**
         * Clears the request flag and restores the button label. The button is re-enabled only
         * when the last phone text passes isQqNumber.
         */
        override fun onFinish() {
            fragment.isCodeRequested = false
            fragment.requireView().findViewById<TextView>(ViewIds.get_code).isEnabled =
                    InputValidators.isQqNumber(fragment.phone)
            fragment.requireView().findViewById<TextView>(ViewIds.get_code).setText(R.string.login_get_sms)
        }

        /**
         * Runs about once per second. Integer division truncates, so 59400 ms left shows as "59s".
         */
        override fun onTick(millisUntilFinished: Long) {
            fragment.requireView().findViewById<TextView>(ViewIds.get_code).text =
                "${millisUntilFinished / 1000}s"
        }
    }
}
