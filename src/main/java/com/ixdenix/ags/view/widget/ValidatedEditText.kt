/*
 * Runs a check supplied by the caller on every text change and exposes the result as valid. While
 * the check fails the text is shown in red, and once it passes the colours captured at
 * construction come back.
 */
package com.ixdenix.ags.view.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class ValidatedEditText(context: Context, attrs: AttributeSet) : AppCompatEditText(context, attrs) {
    private var validator: ((String) -> Boolean)? = null
    var valid = false
        private set
    private lateinit var origTextColors: ColorStateList

    init {
        saveOriginalTextColors()
    }

    private fun saveOriginalTextColors() {
        origTextColors = textColors
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        // Text changes before setValidator is called, including any during construction, skip the
        // check and leave valid false.
        if (validator != null) {
            valid = validator!!(text.toString())
            if (!valid) {
                setTextColor(Color.RED)
            } else {
                setTextColor(origTextColors)
            }
        }
    }

    fun setValidator(validator: (String) -> Boolean) {
        this.validator = validator
        // Checks the current text at once, so valid and the colour match it before any further
        // edit.
        valid = validator(text.toString())
        if (!valid) setTextColor(Color.RED) else setTextColor(origTextColors)
    }
}
