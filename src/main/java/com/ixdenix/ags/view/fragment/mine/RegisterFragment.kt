/*
 * Runs a registration form in which text watchers copy each input into a field. After every
 * change, the register button is enabled only when the four validated inputs pass, the name is
 * non-empty and the agreement box is checked. Requesting a code starts a 60-second
 * CodeCountDownTimer that relabels the code button and re-enables it when it ends. isCodeSent lets
 * only the first tap of a countdown reach the network. Registering checks that the passwords
 * match, verifies the code, registers by email or phone, and on success stores the user and hands
 * navigation to LoginActivity.
 */
package com.ixdenix.ags.view.fragment.mine

import android.content.Intent
import android.net.Uri
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import app.ags.net.AgsNet
import app.config2.UserConfigStore
import app.ids.SessionState
import app.ids.ViewIds
import app.log.InputValidators
import app.log.LoginForm
import app.format.showToast

import callbacks.BaseFragment

import com.ixdenix.ags.model.UserInfo
import com.ixdenix.ags.view.activity.BaseActivity
import com.ixdenix.ags.view.activity.WebViewActivity
import com.ixdenix.ags.view.activity.mine.LoginActivity
import com.ixdenix.ags.view.widget.SpinnerView
import com.ixdenix.ags.view.widget.ValidatedEditText
import com.ixdenix.ags.R

import rtsp.MultiTextWatcher

private const val PRIVACY_URL = "file:///android_asset/agreement.html"
private const val COMPANY_HOST = "cloud.vendor.example"

class RegisterFragment : BaseFragment(R.layout.fragment_register), View.OnClickListener {

    /**
     * Assigned in setupViews before authHelper.bind receives it; its textData drives
     * authHelper.updateViews.
     */
    private lateinit var vm: LoginForm.SavedLoginViewModel

    /**
     * Maps view ids to views of the current hierarchy; releaseResources clears it after the view
     * is destroyed, so a later view never gets views from the old one.
     */
    val viewCache: MutableMap<Int, View> = mutableMapOf()

    /**
     * These mirror the inputs and are written only by the MultiTextWatcher; because name starts
     * empty, the register button stays disabled until a name is typed.
     */
    private var phone = ""
    private var code = ""
    private var password = ""
    private var confirmPassword = ""
    private var name = ""
    /**
     * This is true from a code request until the countdown finishes or the view is destroyed.
     */
    private var isCodeSent = false
    /**
     * Built on first use of timer and reused for every countdown, holding this fragment so its
     * callbacks can reach views and isCodeSent.
     */
    private val countDownTimer by lazy { CodeCountDownTimer(this) }
    private val authHelper = LoginForm()

    /**
     * Recomputes enablement from scratch on each call, so any order of edits gives the same
     * result; for example, with every field valid but the box unchecked, the button stays
     * disabled.
     */
    private fun updateSubmitButton() {
        (findViewCached(ViewIds.register) as Button).isEnabled = (findViewCached(ViewIds.phone) as ValidatedEditText).valid &&
                (findViewCached(ViewIds.code) as ValidatedEditText).valid &&
                (findViewCached(ViewIds.password) as ValidatedEditText).valid &&
                (findViewCached(ViewIds.confirmPassword) as ValidatedEditText).valid &&
                !TextUtils.isEmpty(name) && (findViewCached(ViewIds.agreeCheck) as CheckBox).isChecked
    }

    private val timer: CountDownTimer
        get() = countDownTimer

    /**
     * Picks the endpoint only by whether info matches InputValidators.isEmail; the caller treats a
     * null second value as success.
     */
    private suspend fun submitRegister(info: String, pwd: String, smsCode: String, userName: String): Pair<UserInfo?, String?> {
        return if (InputValidators.isEmail(info)) {
            AgsNet.registerByEmail(info, pwd, smsCode, userName)
        } else {
            AgsNet.registerByPhone(info, pwd, smsCode, userName)
        }
    }

    // 设置底部协议文本（协议高亮+点击跳转）
    private fun setupAgreementText() {
        val agreementText = getString(R.string.register_agreement)
        val privacyText = getString(R.string.register_privacy_agreement)
        // The clickable range starts right after the agreement prefix; for a 10-character prefix
        // and 6-character privacy name, the span covers offsets 10 to 16.
        val fullText = SpannableString(agreementText + privacyText)

        val clickSpan = object : ClickableSpan() {
            override fun onClick(v: View) {
                // 跳转到协议页面（WebViewActivity）
                (requireActivity() as BaseActivity).openActivity(
                    WebViewActivity::class.java,
                    "title", getString(R.string.register_privacy_agreement2),
                    "url", PRIVACY_URL
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // The color is resolved on every draw, so requireContext must be valid whenever
                // the text is drawn.
                ds.color = ContextCompat.getColor(requireContext(), R.color.main_color) // 主题色
                ds.isUnderlineText = true // 下划线
            }
        }

        // 仅给协议名称设置点击
        fullText.setSpan(clickSpan, agreementText.length, agreementText.length + privacyText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        (findViewCached(ViewIds.agreeText) as TextView).text = fullText
        (findViewCached(ViewIds.agreeText) as TextView).movementMethod = LinkMovementMethod.getInstance() // 允许点击
    }

    /**
     * vm must be created before bind, and the validators must be set before the watcher reads
     * valid, or the button states would use unset rules.
     */
    override fun setupViews() {
        // 通过ViewModelProvider获取ViewModel
        vm = ViewModelProvider(this)[LoginForm.SavedLoginViewModel::class.java]
        authHelper.bind(
            findViewCached(ViewIds.loginType) as SpinnerView,
            findViewCached(ViewIds.countryCode) as SpinnerView,
            findViewCached(ViewIds.phone) as ValidatedEditText,
            vm
        )

        (findViewCached(ViewIds.changeMode) as TextView).setOnClickListener(this)
        (findViewCached(ViewIds.register) as Button).setOnClickListener(this)
        (findViewCached(ViewIds.getCode) as Button).setOnClickListener(this)

        // 初始化协议文本（含点击跳转）
        setupAgreementText()

        // 协议框选中状态监听：同步更新注册按钮状态
        (findViewCached(ViewIds.agreeCheck) as CheckBox).setOnCheckedChangeListener { _, _ ->
            updateSubmitButton()
        }

        // 无企业注册地址时不显示
        if (COMPANY_HOST.isBlank()) {
            (findViewCached(ViewIds.companyRegister) as TextView).visibility = View.GONE
        } else {
            (findViewCached(ViewIds.companyRegister) as TextView).text = getString(R.string.company_register_account, "http://$COMPANY_HOST")
        }

        (findViewCached(ViewIds.companyRegister) as TextView).setOnClickListener(this)

        // 初始化输入框的校验规则
        (findViewCached(ViewIds.code) as ValidatedEditText).setValidator { InputValidators.isFourDigitCode(it) }
        (findViewCached(ViewIds.password) as ValidatedEditText).setValidator { InputValidators.isPassword(it) }
        (findViewCached(ViewIds.confirmPassword) as ValidatedEditText).setValidator { InputValidators.isPassword(it) }

        // 监听多输入框变化：更新注册按钮状态
        MultiTextWatcher(arrayOf(
            findViewCached(ViewIds.phone) as ValidatedEditText,
            findViewCached(ViewIds.code) as ValidatedEditText,
            findViewCached(ViewIds.password) as ValidatedEditText,
            findViewCached(ViewIds.name) as EditText,
            findViewCached(ViewIds.confirmPassword) as ValidatedEditText
        )) { viewId, newStr ->
            when (viewId) {
                // While a countdown runs, getCode stays disabled here whatever the phone's
                // validity; onFinish restores it.
                R.id.phone -> {
                    phone = newStr
                    if (!isCodeSent) (findViewCached(ViewIds.getCode) as Button).isEnabled = (findViewCached(ViewIds.phone) as ValidatedEditText).valid
                }
                R.id.code -> code = newStr
                R.id.password -> password = newStr
                R.id.name -> name = newStr
                R.id.confirmPassword -> confirmPassword = newStr
            }
            // Runs after every watched edit, including name, which has no validator of its own.
            updateSubmitButton()
        }

        (activity as LoginActivity).hideTip()

        // 监听当前类型文本
        observeLiveData(vm.textData) { text ->
            authHelper.updateViews() // 同步更新登录方式模式
        }
    }

    /**
     * Returns null when the fragment has no view or the id is absent; nulls are not cached, so a
     * later call searches again.
     */
    fun findViewCached(id: Int): View? {
        var found = viewCache[id]
        if (found == null) {
            found = view?.findViewById(id) ?: return null
            viewCache[id] = found
        }
        return found
    }

    /**
     * The timer is cancelled first so no onTick or onFinish runs against the released views, and
     * the flag is reset so a new view starts with getCode usable.
     */
    override fun onDestroyView() {
        timer.cancel()
        isCodeSent = false
        super.onDestroyView()
        releaseResources()
    }

    /**
     * Read once per click from authHelper, not from the phone field, and shared by the code
     * request and registration below.
     */
    override fun onClick(v: View) {
        val input = authHelper.getPhoneNumber()
        when (v.id) {
            R.id.changeMode -> (activity as LoginActivity).goPrevStep()

            R.id.agreeText -> {
                (findViewCached(ViewIds.agreeCheck) as CheckBox).isChecked = !(findViewCached(ViewIds.agreeCheck) as CheckBox).isChecked // 点击文本切换协议框状态
                // Calls updateSubmitButton directly after the box is toggled in code.
                updateSubmitButton()
            }

            // Opens the company address with an ACTION_VIEW intent; any exception from starting
            // it, such as no app handling the intent, is ignored.
            R.id.companyRegister -> {
                try {
                    val uri = Uri.parse("http://$COMPANY_HOST")
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = uri
                    startActivity(intent)
                } catch (_: Exception) {
                }
            }

            // Each tap restarts the 60-second countdown, but only the first tap of a countdown
            // sends a request.
            R.id.getCode -> { // 获取验证码
                // 开始倒计时
                timer.cancel()
                timer.start()
                if (!isCodeSent) {
                    // 更新状态 2
                    launchJob {
                        // The same value 2 is passed to checkVerifyCode when registering.
                        val err = AgsNet.getVerifyCode(input, 2)
                        err?.let { activity?.showToast(it) }
                        // 禁用按钮
                        (findViewCached(ViewIds.getCode) as Button).isEnabled = false
                    }
                }
                // Set whether or not the request was sent, so a later tap during the countdown
                // only restarts the timer.
                isCodeSent = true
            }

            R.id.register -> { // 注册按钮点击
                // 校验密码一致性
                if (password != confirmPassword) {
                    showToast(getString(R.string.password_not_same))
                    return
                }
                (findViewCached(ViewIds.register) as Button).isEnabled = false
                launchJob {

                    // A non-null result is an error message, and registration is skipped.
                    val err = AgsNet.checkVerifyCode(input, code, 2)
                    if (err != null) {
                        showToast(err)
                        (findViewCached(ViewIds.register) as Button).isEnabled = true
                        return@launchJob
                    }

                    val (userInfo, msg) = submitRegister(
                        info = input,
                        pwd = password,
                        smsCode = code,
                        userName = name
                    )

                    // A null message is taken as success, and userInfo is then assumed non-null;
                    // the !! throws otherwise.
                    if (msg == null) {
                        // 注册成功后保存登录状态
                        val appCtx = requireContext()
                        // The user is stored in three places, SessionState, the config store and
                        // AgsNet, before navigation.
                        val configStore = UserConfigStore(appCtx)
                        SessionState.user = userInfo!!
                        configStore.setUserInfo(userInfo)
                        AgsNet.saveUserInfo(userInfo)
                        // 跳转到主页面
                        (activity as LoginActivity).navigateAfterLogin()
                    } else {
                        showToast(msg) // 注册失败提示错误
                    }
                    (findViewCached(ViewIds.register) as Button).isEnabled = true
                }
            }
        }
    }

    /**
     * Runs after super.onDestroyView, dropping cached views so the next view fills the cache
     * afresh.
     */
    override fun releaseResources() {
        viewCache.clear()
    }

    /**
     * 获取验证码按钮的倒计时
     */
    class CodeCountDownTimer(private val fragment: RegisterFragment) : CountDownTimer(60000, 1000) {
        /**
         * Clears isCodeSent, re-enables getCode only if the current phone is valid, and restores
         * its label.
         */
        override fun onFinish() { // 结束后重置按钮状态
            fragment.isCodeSent = false
            (fragment.findViewCached(ViewIds.getCode) as Button).isEnabled = (fragment.findViewCached(ViewIds.phone) as ValidatedEditText).valid
            (fragment.findViewCached(ViewIds.getCode) as Button).setText(R.string.login_get_sms)
        }

        /**
         * Integer division floors the seconds, so 59999 ms and 59000 ms both show "59s".
         */
        override fun onTick(millisUntilFinished: Long) { // 每秒更新按钮文本
            (fragment.findViewCached(ViewIds.getCode) as Button).text = "${millisUntilFinished / 1000}s"
        }
    }
}
