/*
 * Connects a login-type spinner, a country-code spinner and a text field to a LoginViewModel that
 * holds the chosen mode, the country index and the entered text. One of the bind methods must run
 * first, because every other method reads the lateinit fields they set. A spinner change writes to
 * the model, and updateViews then copies the model back into the widgets, while a text watcher
 * keeps the model's text in step with typing. The validator and getPhoneNumber read the model's
 * mode each time they run, so switching mode changes both validation and the returned account
 * string.
 */
package app.log

import android.app.Application
import android.content.Context
import android.view.View
import android.widget.EditText
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.config2.UserConfigStore
import app.data.CountryCodes
import app.ids.ArrayRes
import app.ids.ResourceIds
import app.ids.StringIds
import com.ixdenix.ags.view.widget.SpinnerView
import com.ixdenix.ags.view.widget.ValidatedEditText
import rtsp.MultiTextWatcher

class LoginForm : SpinnerView.OnChangeListener {
    private lateinit var viewModel: LoginViewModel
    // Only set by bind(); bindCodeOnly() leaves it empty
    private var typeSpinner: SpinnerView? = null
    private lateinit var codeSpinner: SpinnerView
    private lateinit var textInput: ValidatedEditText
    private lateinit var context: Context

    // Icons shown beside the entries of COUNTRY_CODE
    private val codeIds = intArrayOf(
        ResourceIds.country_icon_1,
        ResourceIds.country_icon_2,
        ResourceIds.country_icon_3,
        ResourceIds.country_icon_4,
        ResourceIds.country_icon_5,
        ResourceIds.country_icon_6,
        ResourceIds.country_icon_7,
        ResourceIds.country_icon_8,
        ResourceIds.country_icon_9,
        ResourceIds.country_icon_1,
        ResourceIds.country_icon_10
    )

    // loginType: 0 = phone number with country code, 1 = e-mail
    open class LoginViewModel(app: Application) : AndroidViewModel(app) {
        val textData = MutableLiveData("")
        var countryIndex = 0
        var loginType = 0
        var text = ""
    }

    class SavedLoginViewModel(app: Application) : LoginViewModel(app) {
        init {
            val savedAccount = UserConfigStore(app).account
            textData.value = savedAccount
            if (InputValidators.isEmail(savedAccount)) {
                this.loginType = 1
                this.text = savedAccount
            } else {
                this.loginType = 0
                // Phone accounts are stored as "<country code>-<number>"
                val parts = savedAccount.split("-")
                // For example, "44-7700" splits into "44" and "7700", so countryIndex becomes the
                // position of "44" in countryCodes and text becomes "7700". A value without "-"
                // keeps index 0 and the whole string as text.
                if (parts.size > 1) {
                    this.countryIndex = CountryCodes.countryCodes.indexOf(parts[0])
                    this.text = parts[1]
                } else {
                    this.countryIndex = 0
                    this.text = savedAccount
                }
            }
        }
    }

    fun bind(
        account: SpinnerView,
        spinner: SpinnerView,
        input: ValidatedEditText,
        owner: LoginViewModel
    ) {
        this.typeSpinner = account
        this.codeSpinner = spinner
        this.textInput = input
        this.viewModel = owner
        this.context = account.context
        this.codeSpinner.setItems(CountryCodes.countryCodes, codeIds)
        val loginTypes = account.context.resources.getStringArray(ArrayRes.login_type)
        this.typeSpinner?.setItems(loginTypes, null)
        this.typeSpinner?.setOnChangeListener(this)
        this.codeSpinner.setOnChangeListener(this)
        this.textInput.setValidator { s: String -> this.isValid(s) }
        MultiTextWatcher(arrayOf<EditText>(this.textInput)) { _: Int?, txt: String? ->
            viewModel.text = txt.orEmpty()
        }
    }

    /**
     * Does the same wiring as bind but leaves typeSpinner null. onSelectionChanged then reacts
     * only to the code spinner, and updateViews skips the type selection, so loginType stays at
     * whatever the model holds.
     */
    fun bindCodeOnly(
        code: SpinnerView,
        textInput: ValidatedEditText,
        owner: LoginViewModel
    )
    {
        this.codeSpinner = code
        this.textInput = textInput
        this.viewModel = owner
        this.context = code.context

        this.codeSpinner.setItems(CountryCodes.countryCodes, codeIds)
        this.codeSpinner.setOnChangeListener(this)
        this.textInput.setValidator { s: String -> isValid(s) }

        MultiTextWatcher(arrayOf<EditText>(this.textInput)) { _: Int?, txt: String? ->
            viewModel.text = txt.orEmpty()
        }
    }

    /**
     * Phone text must have exactly the length that numberLengths lists for the selected country
     * and must pass isQqNumber, while e-mail text only has to pass isEmail.
     */
    private fun isValid(text: String): Boolean {
        if (viewModel.loginType == 0) {
            val countryCode = CountryCodes.numberLengths[viewModel.countryIndex]
            return text.length == countryCode && InputValidators.isQqNumber(text)
        } else {
            return InputValidators.isEmail(text)
        }
    }

    override fun onSelectionChanged(spinner: SpinnerView, selection: Int) {
        if (spinner == this.typeSpinner) {
            // Changing the mode clears the text, so updateViews shows an empty field for the new
            // mode.
            this.viewModel.loginType = selection
            this.viewModel.text = ""
        } else if (spinner == this.codeSpinner) {
            this.viewModel.countryIndex = selection
        }
        updateViews()
    }

    fun updateViews() {
        this.typeSpinner?.setSelection(this.viewModel.loginType)
        this.codeSpinner.setSelection(this.viewModel.countryIndex)
        this.textInput.setText(this.viewModel.text)

        // In e-mail mode the code spinner is hidden, and in both modes the field's input type and
        // hint are switched to match the mode.
        if (this.viewModel.loginType == 1) {
            this.codeSpinner.setVisibility(View.GONE)
            this.textInput.setInputType(33)
            this.textInput.setHint(context.getString(StringIds.hint_email))
        } else {
            this.codeSpinner.setVisibility(View.VISIBLE)
            this.textInput.setInputType(3)
            this.textInput.setHint(context.getString(StringIds.hint_phone))
        }
    }

    fun getPhoneNumber(): String {
        var number = this.textInput.getText().toString()
        if (this.viewModel.loginType == 0) {
            // Joins the shown code and the number with "-", the same form that SavedLoginViewModel
            // splits when it reads the stored account.
            number = "${this.codeSpinner.getText()}-$number"
        }
        return number
    }
}
