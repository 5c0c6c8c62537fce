/*
 * Lets the user rename a drone within a ten-character limit and shows a live "count/10" counter.
 * The drone name, its id and the isMaker flag come from the intent extras read in onCreate. On
 * submit, isMaker picks either updateZzDroneName or updateDroneName. A null reply closes the
 * screen, and any other reply is shown as a toast.
 */
package com.ixdenix.ags.view.activity.drones

import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.ags.net.AgsNet
import app.format.showToast
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.log.applyDefaultColorSpan
import app.list.ToolbarActivity
import rtsp.MultiTextWatcher
import kotlin.math.min

class ChangeDevNameActivity : ToolbarActivity(LayoutIds.activityChangeDevName) {
    private var devName: String = ""
    private var devId: String = ""
    private var isMaker: Boolean = false

    private val maxLength = 10

    /**
     * Caps the shown count at maxLength, so a length of 7 gives "7" and a length of 12 gives "10".
     */
    private fun formatLength(length: Int): String {
        return if (length < maxLength) length.toString() else min(maxLength, length).toString()
    }


    private fun onSubmitClick(view: View) {
        launch {
            val message: String? = if (isMaker) {
                AgsNet.updateZzDroneName(devId, devName)
            } else {
                AgsNet.updateDroneName(devId, devName)
            }
            if (message != null) {
                showToast(message)
            } else {
                finish()
            }
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(ViewIds.toolbarTitle).setText(StringIds.changeDevNameTitle)
        devName = intent.getStringExtra("extra_drone_name").orEmpty()
        devId = intent.getStringExtra("extra_drone_id").orEmpty()
        isMaker = intent.getBooleanExtra("isMaker", false)
        findViewById<TextView>(ViewIds.nameCount).apply {
            // The initial name is set before the LengthFilter is added, so it can be longer than
            // ten characters; a 12-character name starts out showing "10/10".
            text = "${formatLength(devName.length)}/$maxLength".applyDefaultColorSpan(this@ChangeDevNameActivity)
        }

        findViewById<EditText>(ViewIds.name).apply {
            setText(devName)
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
            // On every edit, the watcher stores the text in devName, refreshes the counter and
            // enables submit only while the name is not empty.
            MultiTextWatcher(arrayOf<EditText>(this)) { _, text ->
                devName = text.orEmpty()
                this@ChangeDevNameActivity.findViewById<TextView>(ViewIds.nameCount).text =
                    if (devName.isNotEmpty()) ("${formatLength(devName.length)}/$maxLength").applyDefaultColorSpan(
                        this@ChangeDevNameActivity
                    ) else "0/$maxLength"
                this@ChangeDevNameActivity.findViewById<Button>(ViewIds.submit).isEnabled = devName.isNotEmpty()
            }
        }
        findViewById<Button>(ViewIds.submit).setOnClickListener {
            onSubmitClick(it)
        }
    }
}
