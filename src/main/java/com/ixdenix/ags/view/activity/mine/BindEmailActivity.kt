/*
 * Lets the user bind an email address to the account, or change it when launched with the "change"
 * extra, using a verification code sent to that address. onCreate picks the titles for the mode
 * and ties each button's enabled state to whether the address and code fields are valid. onClick
 * handles the send and bind buttons. Each send click restarts an EmailResendTimer, whose finish
 * clears codeSent so that a new request can go out. A successful bind stores the returned user
 * info in UserConfigStore, SessionState and AgsNet, then finishes with RESULT_OK.
 */
package com.ixdenix.ags.view.activity.mine

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import app.ids.LayoutIds
import app.ids.SessionState
import app.ids.StringIds
import app.ids.ViewIds
import com.ixdenix.ags.view.activity.BaseActivity
import com.ixdenix.ags.view.widget.ValidatedEditText
import app.config2.UserConfigStore
import app.ags.net.AgsNet
import app.format.ContextUtils
import rtsp.MultiTextWatcher

class BindEmailActivity : BaseActivity(LayoutIds.bindEmail), View.OnClickListener {
    /**
     * Built lazily on the first send click, and that one instance is reused, so every later click
     * cancels and restarts the same countdown.
     */
    private val resendTimer by lazy { EmailResendTimer(this) }
    // Set once a code has been requested; cleared again when the resend timer runs out
    internal var codeSent = false
    /**
     * Read from the "change" intent extra and false when the extra is absent; it picks the title,
     * the button text and the success message.
     */
    private var changeMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setLightStatusBar(true)

        changeMode = intent.getBooleanExtra("change", false)
        findViewById<TextView>(ViewIds.title).text = getString(if (changeMode) StringIds.changeEmail else StringIds.bindEmail)
        findViewById<TextView>(ViewIds.bind).text = getString(if (changeMode) StringIds.changeEmail else StringIds.bindEmail)
        findViewById<TextView>(ViewIds.change_tip).visibility = if (changeMode) View.VISIBLE else View.GONE

        // Every edit to either field recomputes both buttons: bind needs both fields valid, while
        // send needs only a valid address, so send can turn back on during a countdown.
        MultiTextWatcher(arrayOf(findViewById<ValidatedEditText>(ViewIds.email), findViewById<ValidatedEditText>(ViewIds.code))) { _, _ ->
            findViewById<TextView>(ViewIds.bind).isEnabled =
                findViewById<ValidatedEditText>(ViewIds.code).valid && findViewById<ValidatedEditText>(ViewIds.email).valid
            findViewById<TextView>(ViewIds.send_code).isEnabled =
                findViewById<ValidatedEditText>(ViewIds.email).valid
        }
        findViewById<ValidatedEditText>(ViewIds.code).setValidator(EmailCodeValidator)
        findViewById<ValidatedEditText>(ViewIds.email).setValidator(EmailAddressValidator)

        findViewById<TextView>(ViewIds.send_code).setOnClickListener(this)
        findViewById<TextView>(ViewIds.bind).setOnClickListener(this)
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            ViewIds.send_code -> {
                resendTimer.cancel()
                resendTimer.start()
                // While codeSent is still true, a click only restarts the countdown and requests
                // nothing, so one code goes out per countdown.
                if (!codeSent) {
                    launchJob {
                        // A non-null result from the request is shown to the user as a toast.
                        AgsNet.getVerifyCode(getEmailText(), 8)?.let {
                            ContextUtils.showToast(
                                this@BindEmailActivity,
                                it
                            )
                        }
                    }
                    findViewById<TextView>(ViewIds.send_code).isEnabled = false
                }
                codeSent = true
            }
            ViewIds.bind -> {
                val phoneValue = getEmailText()
                val codeValue = findViewById<ValidatedEditText>(ViewIds.code).text.toString()
                Log.v("devlog", "phoneValue:$phoneValue")
                launchJob {
                    // This screen passes 2 where BindPhoneActivity passes 1; a non-null error is
                    // shown and the user stays on the screen.
                    val (userInfo, error) = AgsNet.bindPhoneEmail(phoneValue, codeValue, 2)
                    if (error != null) {
                        ContextUtils.showToast(this@BindEmailActivity, error)
                    } else {
                        val resId = if (changeMode) StringIds.changeSuccess else StringIds.bindSuccess
                        ContextUtils.showToastResId(this@BindEmailActivity, resId)
                        // The returned user info is written to the config store, the session state
                        // and AgsNet before the activity finishes.
                        UserConfigStore(this@BindEmailActivity).setUserInfo(userInfo)
                        SessionState.user = userInfo
                        AgsNet.saveUserInfo(userInfo)
                        finishWithExtras(RESULT_OK)
                    }
                }
            }
        }

    }

    private fun getEmailText() = findViewById<ValidatedEditText>(ViewIds.email).text.toString()
}
