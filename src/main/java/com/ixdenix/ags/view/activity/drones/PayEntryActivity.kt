/*
 * Lets the user choose between the "wx" and "ali" payment channels for a drone and, on the action
 * button with "wx" chosen, creates a pay order on the server and passes its fields to launchWxPay.
 * The payment result arrives as a broadcast: onCreate reads the action name from app meta info,
 * registers WxPayResultReceiver for it, and the receiver maps the "code" extra to a message shown
 * in a ConfirmDialog whose negative button closes the screen. The receiver stays registered from
 * onCreate until onDestroy. droneId comes from the "extra_drone_id" extra.
 */
package com.ixdenix.ags.view.activity.drones

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import app.ags.net.AgsNet
import app.data.WaypointData
import app.format.ContextUtils
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.list.ToolbarActivity
import com.ixdenix.ags.model.AddPayOrder
import com.ixdenix.ags.view.dialog.ConfirmDialog

class PayEntryActivity : ToolbarActivity(LayoutIds.activity_pay_entry), View.OnClickListener {

    private val resultReceiver = WxPayResultReceiver()
    /**
     * Default only; onCreate replaces it with the meta-info value before the receiver is
     * registered.
     */
    private var resultAction = "com.ixdenix.api.WX_ONRESP"
    private var payChannel = "wx"
    private var droneId: String? = null

    /**
     * Inner so it can call the activity's getString and finish.
     */
    inner class WxPayResultReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                // Broadcasts with any other action are ignored.
                if (it.action == resultAction) {
                    // A missing or unrecognised code gives an empty message, but the dialog is
                    // still shown.
                    val message = when (it.getStringExtra("code")) {
                        "ok" -> {
                            getString(StringIds.wx_pay_result_ok)
                        }
                        "cancel" -> {
                            getString(StringIds.wx_pay_result_cancel)
                        }
                        "denied" -> {
                            getString(StringIds.wx_pay_result_denied)
                        }
                        "unknown" -> {
                            getString(StringIds.wx_pay_result_unknown)
                        }
                        else -> ""
                    }
                    ConfirmDialog(this@PayEntryActivity, message, true)
                            .setNegativeListener { finish() }
                            .show()
                }
            }

        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before registerResultReceiver, because the filter is built from resultAction.
        resultAction = readResultAction(this)
        registerResultReceiver()
        droneId = intent.getStringExtra("extra_drone_id")
        findViewById<TextView>(ViewIds.title_text).text = getString(StringIds.pay_title)
        findViewById<CheckBox>(ViewIds.ali_check).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.ali_layout).setOnClickListener(this)
        findViewById<CheckBox>(ViewIds.wx_check).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.wx_layout).setOnClickListener(this)
        findViewById<Button>(ViewIds.action_button).setOnClickListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate.
        unregisterReceiver(resultReceiver)
    }

    private fun readResultAction(context: Context): String {
        return WaypointData.getMetaInfo(context, "com.ixdenix.api.WX_ONRESP")
    }

    private fun registerResultReceiver() {
        val filter = IntentFilter()
        filter.addAction(resultAction)
        registerReceiver(resultReceiver, filter)
    }

    override fun onClick(v: View?) {
        // Each checkbox and its row act as one choice; either click leaves exactly one of the two
        // boxes checked and sets payChannel to match.
        when (v?.id) {
            ViewIds.wx_layout, ViewIds.wx_check -> {
                payChannel = "wx"
                findViewById<CheckBox>(ViewIds.ali_check).isChecked = false
                findViewById<CheckBox>(ViewIds.wx_check).isChecked = true
            }
            ViewIds.ali_layout, ViewIds.ali_check -> {
                payChannel = "ali"
                findViewById<CheckBox>(ViewIds.ali_check).isChecked = true
                findViewById<CheckBox>(ViewIds.wx_check).isChecked = false
            }
            ViewIds.action_button -> {
                // Without a drone id the button does nothing; with one, an order is posted only
                // when payChannel is "wx".
                droneId?.let {
                    val addOrder = AddPayOrder(1, 1, droneId!!)
                    if (payChannel == "wx") {
                        postTicket(addOrder)
                    }
                }
            }
        }
    }

    private fun postTicket(order: AddPayOrder) {
        // The server call runs inside launchJob, not on the click itself.
        launchJob {
            val pair = AgsNet.addPayOrder(order)
            // An error message takes precedence and is shown as a toast; otherwise, if the
            // response body is present, its five fields are handed to launchWxPay.
            if (pair.second != null) {
                ContextUtils.showToast(this@PayEntryActivity, pair.second!!)
            } else if (pair.first != null) {
                launchWxPay(
                        pair.first!!.partnerid,
                        pair.first!!.prepayid,
                        pair.first!!.noncestr,
                        pair.first!!.sign,
                        pair.first!!.timestamp
                )
            }
        }
    }

    private fun launchWxPay(
            partnerid: String,
            prepayid: String,
            noncestr: String,
            sign: String,
            timestamp: String
    ) {
    }
}
