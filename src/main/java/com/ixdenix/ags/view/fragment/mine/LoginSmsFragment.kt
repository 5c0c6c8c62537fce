/*
 * Handles login with a phone number and an SMS code. The phone form is bound to a
 * SavedLoginViewModel as on the password screen, and the code field must pass a four-digit check.
 * Pressing get_code requests a code through AgsNet.getVerifyCode and disables the button. It also
 * starts a 60-second CodeCountDownTimer that shows the remaining seconds on that button. When the
 * countdown finishes, it restores the label and re-enables the button if the phone is valid. The
 * codeSent flag keeps phone edits from re-enabling get_code during the countdown. onDestroyView
 * cancels the timer and clears the flag. Login needs both a valid phone and a valid code, and
 * passes both to LoginActivity.loginSms.
 */
package com.ixdenix.ags.view.fragment.mine

import android.os.CountDownTimer
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.ags.net.AgsNet
import app.format.ContextUtils
import app.ids.ViewIds
import app.log.InputValidators
import app.log.LoginForm
import callbacks.BaseFragment
import com.ixdenix.ags.view.activity.mine.LoginActivity
import com.ixdenix.ags.view.widget.SpinnerView
import com.ixdenix.ags.view.widget.ValidatedEditText
import com.ixdenix.ags.R
import rtsp.MultiTextWatcher

class LoginSmsFragment : BaseFragment(R.layout.fragment_login_sms), View.OnClickListener {
    val viewCache = mutableMapOf<Int, View?>()

    fun findCachedView(id: Int): View? = viewCache.getOrPut(id) { view?.findViewById(id) }

    override fun releaseResources() {
        viewCache.clear()
    }
    /**
     * True from a get_code click until the countdown finishes or the view is destroyed. While it is set, phone edits cannot
     * re-enable get_code.
     */
    private var codeSent = false

    private val smsState = LoginForm()

    private lateinit var viewModel: LoginForm.SavedLoginViewModel
    /**
     * Created on first access and reused, so every click restarts the same timer instead of
     * stacking new ones.
     */
    private val countDownTimer: CodeCountDownTimer by lazy { CodeCountDownTimer(this) }

    override fun setupViews() {
        viewModel = ViewModelProvider(this)[LoginForm.SavedLoginViewModel::class.java]
        smsState.bind(
            (findCachedView(ViewIds.login_type) as SpinnerView),
            (findCachedView(ViewIds.country_code) as SpinnerView),
            (findCachedView(ViewIds.phone) as ValidatedEditText),
            viewModel
        )
        ((findCachedView(ViewIds.login)) as TextView).isEnabled = false
        ((findCachedView(ViewIds.get_code)) as TextView).isEnabled = false
        ((findCachedView(ViewIds.get_code)) as TextView).setOnClickListener(this)
        ((findCachedView(ViewIds.login)) as TextView).setOnClickListener(this)
        ((findCachedView(ViewIds.change_mode)) as TextView).setOnClickListener(this)
        (findCachedView(ViewIds.code) as ValidatedEditText).setValidator { InputValidators.isFourDigitCode(it) }
        val phoneAndCodeViews =
            arrayOf<EditText>(
                findCachedView(ViewIds.phone) as ValidatedEditText,
                findCachedView(ViewIds.code) as ValidatedEditText
            )
        // get_code follows phone validity only on phone edits while no code is pending; login is
        // recomputed on every edit to either field.
        MultiTextWatcher(phoneAndCodeViews) { id, text ->
            if (id == R.id.phone && !codeSent) {
                ((findCachedView(ViewIds.get_code)) as TextView).isEnabled = (findCachedView(ViewIds.phone) as ValidatedEditText).valid
            }
            ((findCachedView(ViewIds.login)) as TextView).isEnabled =  (findCachedView(ViewIds.phone) as ValidatedEditText).valid && (findCachedView(ViewIds.code) as ValidatedEditText).valid
        }
        observeLiveData(viewModel.textData, ::onPhoneStateChanged)
    }

    private fun onPhoneStateChanged(phoneNumber: String) {
        smsState.updateViews()
        ((findCachedView(ViewIds.login)) as TextView).isEnabled = (findCachedView(ViewIds.phone) as ValidatedEditText).valid && (findCachedView(ViewIds.code) as ValidatedEditText).valid
    }


    override fun onDestroyView() {
        // Stops ticks from touching views after the view is gone; resetting codeSent lets a
        // recreated view request a code again.
        countDownTimer.cancel()
        codeSent = false
        super.onDestroyView()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.get_code -> {
                // Cancel then start restarts the countdown from 60 seconds.
                countDownTimer.cancel()
                countDownTimer.start()
                // Only the first click of a countdown sends a request and disables the button; a
                // click while codeSent is already true only restarts the countdown.
                if (!codeSent) {
                    launchJob {
                        val errorMessage =
                            AgsNet.getVerifyCode(smsState.getPhoneNumber(), 1)
                        if (errorMessage != null) {
                            // The toast needs an attached activity, so it is skipped if the
                            // fragment has left it.
                            activity?.let { ContextUtils.showToast(it, errorMessage) }
                        }
                    }
                    ((findCachedView(ViewIds.get_code)) as TextView).isEnabled = false
                }
                // Set after the check, so the request above goes out only once per countdown.
                codeSent = true
            }

            R.id.change_mode -> (activity as LoginActivity).goNextStep()
            R.id.login -> {
                val phone = smsState.getPhoneNumber()
                // The code is read as raw field text, so it is sent exactly as typed.
                val code = (findCachedView(ViewIds.code) as ValidatedEditText).text.toString()
                (activity as LoginActivity).loginSms(phone, code)
            }
        }
    }

    // Counts down the delay before another SMS code can be requested.
    class CodeCountDownTimer(private val fragment: LoginSmsFragment) :
        CountDownTimer(60_000, 1000) {
        /**
         * Fires about once a second; the integer division truncates, so 59,999 ms remaining shows
         * as "59s".
         */
        override fun onTick(millisUntilFinished: Long) {
            ((fragment.findCachedView(ViewIds.get_code)) as TextView).text =
                "${millisUntilFinished / 1000}s"
        }

        /**
         * After 60 seconds, get_code is enabled only if the phone is currently valid, and its
         * countdown text is replaced by the normal label.
         */
        override fun onFinish() {
            fragment.apply {
                codeSent = false
                ((fragment.findCachedView(ViewIds.get_code)) as TextView).isEnabled = (fragment.findCachedView(ViewIds.phone) as ValidatedEditText).valid
                (fragment.findCachedView(ViewIds.get_code) as TextView).setText(R.string.login_get_sms)
            }
        }
    }
}
