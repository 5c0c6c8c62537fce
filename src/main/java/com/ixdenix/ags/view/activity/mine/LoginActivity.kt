/*
 * Hosts the login flow, swapping one fragment per step into R.id.container. Two fields track the
 * flow: step remembers the login method last shown (password or SMS), and currentStep remembers
 * whatever screen is shown. Both go into the saved state. loginSms and loginPassword run a network
 * login and pass the result to loginNet. On success, loginNet stores the user in UserConfigStore,
 * SessionState and AgsNet, then either forces the new-password step or leaves for the screen named
 * by the "target" extra. The remaining public methods switch steps, hide the tip or end the
 * session.
 */
package com.ixdenix.ags.view.activity.mine

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.ixdenix.ags.model.UserInfo
import com.ixdenix.ags.view.activity.BaseActivity
import com.ixdenix.ags.view.activity.ManageActivity
import com.ixdenix.ags.view.fragment.mine.LoginNewPassFragment
import com.ixdenix.ags.view.fragment.mine.LoginPassFragment
import com.ixdenix.ags.view.fragment.mine.LoginSmsFragment
import com.ixdenix.ags.view.fragment.mine.RegisterFragment
import com.ixdenix.ags.view.fragment.mine.ResetPasswordFragment
import com.ixdenix.ags.R
import app.config2.UserConfigStore
import app.ids.SessionState
import app.ids.ViewIds
import app.format.ContextUtils
import app.ags.net.AgsNet

class LoginActivity : BaseActivity(R.layout.activity_login) {
    /**
     * "mine" and "manage" pick the next activity after login. Any other value, including the empty
     * default, just finishes.
     */
    private lateinit var target: String
    /**
     * Only showStep(0) and showStep(1) assign this, so it stays 0 or 1 while other screens are
     * shown.
     */
    private var step: Int = 0
    lateinit var loginHelper: UserConfigStore
    /**
     * Can hold any step. onBackPressed reads it to block back on step 4.
     */
    private var currentStep: Int = 0
    /**
     * Once hideTip sets this to false, showStep no longer touches the tip's visibility.
     */
    private var tipVisible: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setLightStatusBar(true)
        this.target = this.intent.getStringExtra("target") ?: ""
        val type = this.intent.getStringExtra("type")
        this.loginHelper = UserConfigStore(this)
        if (savedInstanceState != null) {
            this.step = savedInstanceState.getInt("step", 0)
            this.currentStep = savedInstanceState.getInt("currentStep", 0)
        }
        // On restore the FragmentManager brings back the shown fragment itself, so a fragment is
        // added only on a fresh start.
        if (savedInstanceState == null) {
            val initStep = if (type == "new_pass") {
                4
            } else {
                0
            }
            this.showStep(initStep)
        }
        findViewById<TextView>(ViewIds.tipView).setOnClickListener { showStep(3) }
    }

    // Steps: 0 password login, 1 SMS login, 3 register, 4 new password, 5 reset password
    private fun showStep(step: Int) {
        this.currentStep = step
        // Steps 3, 4 and 5 leave step unchanged, so goPrevStep can still return to the last login
        // method. An unknown number shows the password screen without updating step.
        val targetFragment = when (step) {
            1 -> {
                this.step = 1
                LoginSmsFragment()
            }
            0 -> {
                this.step = 0
                LoginPassFragment()
            }
            4 -> {
                LoginNewPassFragment()
            }
            5 -> {
                ResetPasswordFragment()
            }
            3 -> {
                RegisterFragment()
            }
            else -> {
                LoginPassFragment()
            }
        }
        if (this.tipVisible) {
            // The tip shows only on the two login screens. INVISIBLE keeps its layout space.
            val shouldShowTip = step == 0 || step == 1
            findViewById<TextView>(ViewIds.tipView).visibility = if (shouldShowTip) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
        }
        // replace without addToBackStack, so back leaves the activity rather than returning to an
        // earlier step.
        this.supportFragmentManager.beginTransaction()
            .replace(R.id.container, targetFragment)
            .commit()
    }

    /**
     * Clears the user from all three stores, then finishes with RESULT_OK through
     * finishWithExtras.
     */
    fun clearSession() {
        UserConfigStore(this).setUserInfo(null)
        SessionState.user = null
        AgsNet.saveUserInfo(null)
        this.finishWithExtras(Activity.RESULT_OK)
    }

    fun navigateAfterLogin() {
        if (this.target == "mine") {
            this.openActivity(MineActivity::class.java)
        } else if (this.target == "manage") {
            this.openActivity(ManageActivity::class.java)
        }
        this.finish()
    }

    /**
     * Re-shows the login screen for the remembered method, for example from register (3) back to
     * SMS login when step is 1.
     */
    fun goPrevStep() {
        when (this.step) {
            0 -> this.showStep(0)
            1 -> this.showStep(1)
        }
    }

    /**
     * Toggles between password login (0) and SMS login (1).
     */
    fun goNextStep() {
        when (this.step) {
            0 -> this.showStep(1)
            1 -> this.showStep(0)
        }
    }

    fun loginSms(phone: String, code: String) {
        this.launchJob {
            val (user: UserInfo?, error: String?) = AgsNet.loginBySms(phone, code)
            this.loginNet(phone, user, error)
        }
    }

    fun loginPassword(phone: String, password: String) {
        this.launchJob {
            val (user: UserInfo?, error: String?) = AgsNet.loginWithPassword(phone, password)
            this.loginNet(phone, user, error)
        }
    }

    /**
     * An error clears the user in AgsNet and SessionState, but UserConfigStore is left as it was.
     * A null user with no error does nothing.
     */
    private suspend fun loginNet(account: String, user: UserInfo?, error: String?) {
        if (error != null) {
            ContextUtils.showToast(this, error)
            AgsNet.saveUserInfo(null)
            SessionState.user = null
        } else {
            val store = UserConfigStore(this)
            if (user != null) {
                store.setUserInfo(user)
                // The phone number given at login is stored as the account.
                store.account = account
                SessionState.user = user
                AgsNet.saveUserInfo(user)
                // A user without a password (hasPwd 0) stays here on the new-password screen
                // instead of navigating away.
                if (user.hasPwd == 0) {
                    this.showStep(4)
                } else {
                    this.navigateAfterLogin()
                }
                // Accounts of type 4 sync their data right after login
                if (user.accountType == 4) {
                    // Only a successful sync is reported. A returned error message is dropped
                    // silently.
                    val syncError: String? = AgsNet.syncAll()
                    if (syncError == null) {
                        ContextUtils.showToastResId(this, R.string.data_synced)
                    }
                }
            }
        }
    }

    fun showResetPassword() {
        this.showStep(5)
    }

    fun hideTip() {
        this.tipVisible = false
        findViewById<TextView>(ViewIds.tipView).visibility = View.INVISIBLE
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("step", this.step)
        outState.putInt("currentStep", this.currentStep)
    }

    override fun onBackPressed() {
        // Back is ignored on the new-password screen, so that step cannot be dismissed.
        if (this.currentStep == 4) return
        super.onBackPressed()
    }

    companion object
}
