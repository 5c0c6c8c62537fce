/*
 * Lets the user bind a phone number to the account, or change it when launched with the "change"
 * extra, using a verification code. A LoginForm is bound to the country-code spinner, the phone
 * field and a SavedLoginViewModel, and it builds the number that is sent. Button enabling follows
 * the validity of the phone and code fields. Send clicks restart a PhoneResendTimer, which later
 * clears codeSent. A successful bind saves the returned user info in three places and finishes
 * with RESULT_OK.
 */
package com.ixdenix.ags.view.activity.mine

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.ids.LayoutIds
import app.ids.SessionState
import app.ids.StringIds
import app.ids.ViewIds
import com.ixdenix.ags.view.activity.BaseActivity
import com.ixdenix.ags.view.widget.SpinnerView
import com.ixdenix.ags.view.widget.ValidatedEditText
import app.config2.UserConfigStore
import app.log.LoginForm
import app.ags.net.AgsNet
import app.format.ContextUtils
import rtsp.MultiTextWatcher

class BindPhoneActivity : BaseActivity(LayoutIds.bindPhone), View.OnClickListener {
    private val resendTimer by lazy { PhoneResendTimer(this) }
    // Set once a code has been requested; cleared again when the resend timer runs out
    internal var codeSent = false
    private var changeMode = false

    /**
     * The number sent to the server, for both the code request and the bind, comes from this
     * helper's getPhoneNumber rather than from the raw field text.
     */
    private val phoneHelper = LoginForm()
    private lateinit var vm: LoginForm.SavedLoginViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setLightStatusBar(true)

        // Obtained through ViewModelProvider, so the same instance comes back when the activity is
        // recreated, for example after rotation.
        vm = ViewModelProvider(this).get(LoginForm.SavedLoginViewModel::class.java)
        phoneHelper.bindCodeOnly(
            findViewById<SpinnerView>(ViewIds.country_code),
            findViewById<ValidatedEditText>(ViewIds.phone),
            vm
        )
        // These are assigned after bindCodeOnly has received the view model, so these two values
        // are the ones in place once onCreate returns.
        vm.loginType = 0
        vm.text = ""

        changeMode = intent.getBooleanExtra("change", false)
        findViewById<TextView>(ViewIds.title).text = getString(if (changeMode) StringIds.changePhone else StringIds.bindPhone)
        findViewById<TextView>(ViewIds.bind).text = getString(if (changeMode) StringIds.changePhone else StringIds.bindPhone)
        findViewById<TextView>(ViewIds.change_tip).visibility = if (changeMode) View.VISIBLE else View.GONE

        findViewById<TextView>(ViewIds.send_code).setOnClickListener(this)
        findViewById<TextView>(ViewIds.bind).setOnClickListener(this)


        // Every edit to either field recomputes both buttons: bind needs both fields valid, while
        // send needs only a valid phone field, so send can turn back on during a countdown.
        MultiTextWatcher(arrayOf(findViewById<ValidatedEditText>(ViewIds.phone), findViewById<ValidatedEditText>(ViewIds.code))) { _, _ ->
            findViewById<TextView>(ViewIds.bind).isEnabled =
                findViewById<ValidatedEditText>(ViewIds.code).valid && findViewById<ValidatedEditText>(ViewIds.phone).valid
            findViewById<TextView>(ViewIds.send_code).isEnabled =
                findViewById<ValidatedEditText>(ViewIds.phone).valid
        }
        // Only the code field gets a validator in this activity; it accepts exactly what
        // InputValidators.isFourDigitCode accepts.
        findViewById<ValidatedEditText>(ViewIds.code).setValidator(PhoneCodeValidator)
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            ViewIds.send_code -> {
                resendTimer.cancel()
                resendTimer.start()
                // While codeSent is still true, a click only restarts the countdown and requests
                // nothing.
                if (!codeSent) {
                    launchJob {
                        AgsNet.getVerifyCode(phoneHelper.getPhoneNumber(), 8)?.let {
                            ContextUtils.showToast(
                                this@BindPhoneActivity,
                                it
                            )
                        }
                    }
                    findViewById<TextView>(ViewIds.send_code).isEnabled = false
                }
                codeSent = true
            }
            ViewIds.bind -> {
                val phoneValue = phoneHelper.getPhoneNumber()
                val codeValue = findViewById<ValidatedEditText>(ViewIds.code).text.toString()
                Log.v("devlog", "phoneValue:$phoneValue")
                launchJob {
                    // This screen passes 1 where BindEmailActivity passes 2; a non-null error is
                    // shown as a toast and the screen stays open.
                    val (userInfo, error) = AgsNet.bindPhoneEmail(phoneValue, codeValue, 1)
                    if (error != null) {
                        ContextUtils.showToast(this@BindPhoneActivity, error)
                    } else {
                        val resId = if (changeMode) StringIds.changeSuccess else StringIds.bindSuccess
                        ContextUtils.showToastResId(this@BindPhoneActivity, resId)
                        // The user info is stored in the config store, the session state and
                        // AgsNet before the activity finishes with RESULT_OK.
                        UserConfigStore(this@BindPhoneActivity).setUserInfo(userInfo)
                        SessionState.user = userInfo
                        AgsNet.saveUserInfo(userInfo)
                        finishWithExtras(RESULT_OK)
                    }
                }
            }
        }

    }
}
