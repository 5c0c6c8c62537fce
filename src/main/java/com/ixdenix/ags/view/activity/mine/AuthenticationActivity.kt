/*
 * Collects a name, an ID-card number and three photos (front, back and held) and submits them for
 * identity verification. Text edits arrive through TextLimitWatcher, and photos go through
 * pickImage, then uploadImage, then setImage; each path writes the activity's fields and then
 * calls updateSubmitEnabled. As a result, submit is enabled only while both texts validate and all
 * three image paths are non-empty. On a successful submit, the current user's status and name are
 * changed locally before navigating on and finishing.
 */
package com.ixdenix.ags.view.activity.mine

import android.os.Bundle
import android.text.InputFilter
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import j6.LayoutRes
import j6.StringIds
import j6.UserManager
import j6.ViewIds
import m7.MessageUtils
import n6.AuthRepository
import o6.AuthResultNavigator
import q6.ImageUtils
import q6.ValidationUtils
import qd.ba_2
import r7.TextLimitWatcher
import s6.BaseActivity
import java.io.File

class AuthenticationActivity : BaseActivity(LayoutRes.authentication) {

    /**
     * Caps the ID-card input through LengthFilter and also serves as the denominator of the
     * character counter.
     */
    private val maxLength = 18
    /**
     * These request codes go out through pickImage and come back in the picker callback, telling
     * setImage which of the three photo slots to fill.
     */
    private val frontCode = 1
    private val backCode = 2
    private val holdCode = 3

    /**
     * An empty path means no photo has been chosen yet, so setImage hides the matching view and
     * updateSubmitEnabled keeps submit disabled.
     */
    private var frontImage = ""
    private var backImage = ""
    private var holdImage = ""

    private var name = ""
    private var idCard = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(ViewIds.titleView).setText(StringIds.title)

        findViewById<EditText>(ViewIds.idCardInput).filters =
            arrayOf(InputFilter.LengthFilter(maxLength))
        findViewById<TextView>(ViewIds.countText).text = "0/" + maxLength

        TextLimitWatcher(
            arrayOf(
                findViewById<EditText>(ViewIds.nameInput),
                findViewById<EditText>(ViewIds.idCardInput)
            )
        ) { id, text ->
            when (id) {
                ViewIds.nameInput -> name = text
                ViewIds.idCardInput -> {
                    idCard = text
                    val tv = findViewById<TextView>(ViewIds.countText)
                    // Non-empty input shows a highlighted zero-padded count, so a length of 7
                    // gives "07/18"; empty input shows the plain "0/18".
                    tv.text = if (idCard.isNotEmpty()) {
                        ImageUtils.highlight("${formatCount(idCard.length)}/$maxLength", this)
                    } else {
                        "0/$maxLength"
                    }
                }
            }
            // Runs after either field changes, so the button state follows both texts.
            updateSubmitEnabled()
        }

        findViewById<RelativeLayout>(ViewIds.frontLayout).setOnClickListener { pickImage(frontCode) }
        findViewById<RelativeLayout>(ViewIds.backLayout).setOnClickListener { pickImage(backCode) }
        findViewById<RelativeLayout>(ViewIds.holdLayout).setOnClickListener { pickImage(holdCode) }

        findViewById<Button>(ViewIds.submit).setOnClickListener {
            launchTask {
                val error = AuthRepository.submitAuth(name, idCard, frontImage, backImage, holdImage)
                // A non-null error means the submit failed; the message is shown and the screen
                // stays open for another attempt.
                if (error != null) {
                    MessageUtils.showError(this@AuthenticationActivity, error)
                } else {
                    // The cached user is updated before navigating, so AuthResultNavigator
                    // receives the user with personStatus 1 and the entered name.
                    UserManager.currentUser()?.personStatus = 1
                    UserManager.currentUser()?.userName = name
                    AuthResultNavigator(this@AuthenticationActivity).navigate(UserManager.currentUser())
                    finish()
                }
            }
        }
    }

    private fun updateSubmitEnabled() {
        findViewById<Button>(ViewIds.submit).isEnabled =
            ValidationUtils.isValidName(name) &&
                ValidationUtils.isValidIdCard(idCard) &&
                !TextUtils.isEmpty(frontImage) &&
                !TextUtils.isEmpty(backImage) &&
                !TextUtils.isEmpty(holdImage)
    }

    /**
     * Stores the path for the slot chosen by code and loads it into its view only when it is
     * non-empty; the view is visible exactly when the path is non-empty. An unmatched code changes
     * nothing but still re-checks the button.
     */
    private fun setImage(code: Int, path: String) {
        when (code) {
            frontCode -> {
                frontImage = path
                if (TextUtils.isEmpty(frontImage).not())
                    ImageUtils.loadImage(findViewById(ViewIds.frontImageView), frontImage)
                findViewById<ImageView>(ViewIds.frontImageView).visibility = when {
                    TextUtils.isEmpty(frontImage) -> View.GONE
                    else -> View.VISIBLE
                }
            }
            backCode -> {
                backImage = path
                if (TextUtils.isEmpty(backImage).not())
                    ImageUtils.loadImage(findViewById(ViewIds.backImageView), backImage)
                findViewById<ImageView>(ViewIds.backImageView).visibility = when {
                    TextUtils.isEmpty(backImage) -> View.GONE
                    else -> View.VISIBLE
                }
            }
            holdCode -> {
                holdImage = path
                if (TextUtils.isEmpty(holdImage).not())
                    ImageUtils.loadImage(findViewById(ViewIds.holdImageView), holdImage)
                findViewById<ImageView>(ViewIds.holdImageView).visibility = when {
                    TextUtils.isEmpty(holdImage) -> View.GONE
                    else -> View.VISIBLE
                }
            }
        }
        updateSubmitEnabled()
    }

    /**
     * Values below 10 get a leading zero, so 5 gives "05"; larger values are clamped to maxLength,
     * so 20 gives "18".
     */
    private fun formatCount(count: Int): String {
        return when {
            count < 10 -> "0$count"
            else -> Math.min(maxLength, count).toString()
        }
    }

    private fun pickImage(code: Int) {
        // Asks for a single image; the callback hands back the same code, so the result lands in
        // the slot that was tapped.
        ImageUtils.pickImages(this, 1, code, true) { fromCode, images ->
            uploadImage(fromCode, images)
        }
    }

    private fun uploadImage(code: Int, imageList: List<String>) {
        // Expects at least one path in the list; only the first one is used.
        val origin = imageList[0]
        var image = origin
        ImageUtils.upload(this, image, object : ba_2 {

            override fun onStart() {}
            override fun do_(file: File?) {
                // Keep the current path when no processed file is returned
                image = file?.absolutePath ?: image
                setImage(code, image)
            }
            // On failure the originally picked path is still stored, so the slot counts as filled
            // for enabling submit.
            override fun onError(e: Throwable) {
                setImage(code, image)
            }
        })
    }
}
