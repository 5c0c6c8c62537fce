/*
 * Runs the 60-second resend countdown on BindPhoneActivity's send button and updates it once a
 * second; 59000 ms left is shown as "59s" because the division truncates. When it finishes, it
 * clears codeSent, shows the resend text and enables sending only if the phone field is valid.
 */
package com.ixdenix.ags.view.activity.mine

import android.os.CountDownTimer
import android.widget.TextView
import app.ids.StringIds
import app.ids.ViewIds
import com.ixdenix.ags.view.widget.ValidatedEditText

internal class PhoneResendTimer(private val activity: BindPhoneActivity) :
    CountDownTimer(6000 * 10L, 1000) {
    override fun onTick(millisUntilFinished: Long) {
        activity.findViewById<TextView>(ViewIds.send_code).text = ("${millisUntilFinished / 1000}s")
    }

    override fun onFinish() {
        activity.codeSent = false
        activity.findViewById<TextView>(ViewIds.send_code).apply {
            isEnabled =
                activity.findViewById<ValidatedEditText>(ViewIds.phone).valid
            setText(StringIds.resend)
        }
    }
}
