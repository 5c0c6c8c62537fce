/*
 * Lets the user share the block named by the "blockId" extra with another account, either by phone
 * number or by picking a QR code image. LoginForm binds the login-type and country-code spinners
 * and the phone field to a LoginViewModel and later supplies the entered phone number. Both paths
 * end in shareBlock, which calls AgsNet inside launchJob and shows the result as a toast.
 */
package com.ixdenix.ags.view.activity.blocks

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.ags.net.AgsNet
import app.format.showToast
import app.format.showToastResId
import app.list.ToolbarActivity
import app.log.LoginForm
import app.log.QrCodeUtil
import com.ixdenix.ags.R
import com.ixdenix.ags.view.widget.SpinnerView
import com.ixdenix.ags.view.widget.ValidatedEditText
import rtsp.MultiTextWatcher

class BlockShareActivity : ToolbarActivity(R.layout.block_share), View.OnClickListener {

    private val shareHelper = LoginForm()
    private lateinit var vm: LoginForm.LoginViewModel
    private var blockId = ""

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // The view model must exist before bind below, which receives it.
        vm = ViewModelProvider(this)[LoginForm.LoginViewModel::class.java]
        findViewById<SpinnerView>(R.id.login_type).let { loginType ->
            findViewById<SpinnerView>(R.id.country_code).let { countryCode ->
                val phoneText = findViewById<ValidatedEditText>(R.id.phone)
                shareHelper.bind(loginType, countryCode, phoneText, vm)
            }
        }
        findViewById<TextView>(R.id.infoText).text = getString(R.string.shareTip)
        // orEmpty keeps blockId non-null when the extra is absent.
        blockId = intent.getStringExtra("blockId").orEmpty()
        arrayOf<EditText>(
            findViewById<ValidatedEditText>(R.id.phone)
        ).also {
            // On every change to the phone field, the share button is enabled only while that
            // field reports itself valid.
            MultiTextWatcher(it) { _, _ ->
                findViewById<Button>(R.id.shareButton).isEnabled = findViewById<ValidatedEditText>(
                    R.id.phone
                ).valid
            }
        }
        findViewById<Button>(R.id.shareButton).setOnClickListener(this)
        findViewById<ImageView>(R.id.scanButton).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // The phone path sends no target id.
            R.id.shareButton -> shareBlock(blockId, null, shareHelper.getPhoneNumber())
            // A picked image whose QR content does not parse to an account shows an invalid-code
            // toast instead of sharing.
            R.id.scanButton -> this.pickImage { address ->
                QrCodeUtil.parseAccountResult(address)?.also {
                    shareBlock(blockId, it.id, null)
                } ?: showToastResId(R.string.invalidQrCode)
            }
        }
    }

    /**
     * Callers pass either a target id or a phone number; a null phone is sent as an empty string.
     */
    private fun shareBlock(id: String, targetId: Long?, phone: String?) {
        launchJob {
            // A non-null result from AgsNet is shown as the message, while null shows the "shared"
            // text.
            AgsNet.shareBlock(id, targetId, phone.orEmpty())?.let {
                showToast(it)
            } ?: showToast(getString(R.string.shared))
        }
    }
}
