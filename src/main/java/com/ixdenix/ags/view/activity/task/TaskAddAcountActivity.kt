/*
 * Shows the accounts attached to one task and lets the user add or remove them, with each server
 * call made through AgsNet inside launchJob. onCreate reads the task id and status from the
 * intent, sets up the input validator and click handlers, then loads the list with
 * requestAccounts. The confirm button switches to an adding mode that hides the list and shows an
 * input form, and back or a successful upload leaves that mode. A successful add and every delete
 * end with a reload from the server, and row delete buttons read the same accounts list that the
 * adapter shows.
 */
package com.ixdenix.ags.view.activity.task

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import app.ags.net.AgsNet
import app.format.ContextUtils
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.list.ToolbarActivity
import app.log.InputValidators
import app.log.QrCodeUtil
import com.ixdenix.ags.model.AccountList
import com.ixdenix.ags.model.User
import rtsp.BaseItemAdapter
import rtsp.MultiTextWatcher

class TaskAddAcountActivity : ToolbarActivity(LayoutIds.taskAddAccount), View.OnClickListener{

    private lateinit var adapter: AccountAdapter
    /**
     * Backing list given to the adapter: requestAccounts clears and refills it, and each row's
     * delete button indexes into it by the holder's position.
     */
    private val accounts = mutableListOf<User>()
    /**
     * Starts as -1 when the intent has no TASKID extra, and is overwritten by the task id of each
     * successfully loaded account list.
     */
    private var taskId:Long = 0
    /**
     * While true, back returns to the list instead of closing the screen.
     */
    private var addingMode = false
    private var taskStatus = 0
    /**
     * Set only by a successful QR scan and cleared only after a successful upload, so a scanned id
     * is kept through failed uploads.
     */
    private var accountId:Long? = null
    /**
     * Updated by the text watcher on each edit of the input, and the add action is refused while
     * it is false.
     */
    private var phoneValid = false

    override fun onBackPressed() {
        // The form is restored here, but addingMode itself is only reset to false once the reload
        // in requestAccounts succeeds.
        if(addingMode) {
            findViewById<TextView>(ViewIds.addAccountText).visibility = View.GONE
            findViewById<Button>(ViewIds.confirmButton).visibility = View.VISIBLE
            findViewById<LinearLayout>(ViewIds.accountListLayout).visibility = View.VISIBLE
            findViewById<EditText>(ViewIds.accountInput).setText("")
            findViewById<LinearLayout>(ViewIds.addAccountLayout).visibility = View.GONE
            requestAccounts(taskId)
        } else {
            super.onBackPressed()
        }

    }

    override fun onClick(view: View?) {
        when(view?.id) {
            ViewIds.confirmButton -> {
                // status 3 closes the screen, status 1 means the task is off
                if(taskStatus == 3) {
                    finish()
                    return
                }

                if (taskStatus == 1) {
                    ContextUtils.showToast(this, getString(StringIds.taskOff))
                    return
                }

                // The empty view is hidden as well, so only the input form remains visible in
                // adding mode.
                findViewById<LinearLayout>(ViewIds.emptyView).visibility = View.GONE
                findViewById<TextView>(ViewIds.addAccountText).visibility = View.VISIBLE
                findViewById<Button>(ViewIds.confirmButton).visibility = View.GONE
                findViewById<LinearLayout>(ViewIds.accountListLayout).visibility = View.GONE
                findViewById<LinearLayout>(ViewIds.addAccountLayout).visibility = View.VISIBLE
                findViewById<EditText>(ViewIds.accountInput).text.clear()

                addingMode = true
            }
            ViewIds.scanQrButton -> pickImage { path ->
                val qqNumber = QrCodeUtil.parseAccountResult(path)
                // On a successful parse the id is kept for buildAccount, and only the name is
                // placed in the input field.
                if (qqNumber != null) {
                    accountId = qqNumber.id
                    findViewById<EditText>(ViewIds.accountInput).setText(qqNumber.name)
                } else {
                    ContextUtils.showToastResId(this, StringIds.qrScanFailed)
                }
            }
            ViewIds.addAccountText -> {
                if(this.phoneValid) uploadTaskAccounts(taskId, listOf(buildAccount()))
                else ContextUtils.showToast(this, getString(StringIds.phoneNull))
            }
        }
    }

    /**
     * Three cases: with no scanned id only the typed text is sent as the phone; with a scanned id
     * and an empty field only the id is sent; otherwise both are sent. For example, scanning an
     * account with id 42 and then clearing the field gives User(id = 42, userphone = null).
     */
    private fun buildAccount(): User {
        return if(accountId == null) {
            User(id = null, userName = null, userphone = findViewById<EditText>(ViewIds.accountInput).text.toString())
        } else {
            if(findViewById<EditText>(ViewIds.accountInput).text.toString() == "") {
                User(id = accountId, userName = null, userphone = null)
            } else {
                User(id = accountId, userName = null, userphone = findViewById<EditText>(ViewIds.accountInput).text.toString())
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(ViewIds.titleText).text = getString(StringIds.addAccountTitle)
        // Both extras fall back to -1, and a status of -1 passes both checks in onClick, so adding
        // is allowed.
        taskId = intent.getLongExtra("TASKID",-1)
        taskStatus = intent.getIntExtra("TASKSTATUS",-1)

        val inputs = arrayOf(findViewById<EditText>(ViewIds.accountInput))
        MultiTextWatcher(inputs) { _, input ->
            this.phoneValid = InputValidators.isQqNumber(input.orEmpty())
        }

        // The adapter is built with its own empty list and then pointed at accounts, so later
        // refills only need setItems.
        adapter = AccountAdapter(this)
        findViewById<ListView>(ViewIds.accountListView).adapter = adapter
        adapter.setItems(accounts)
        findViewById<TextView>(ViewIds.addAccountText).setOnClickListener(this)
        findViewById<Button>(ViewIds.confirmButton).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.scanQrButton).setOnClickListener(this)
        requestAccounts(taskId)
    }

    private fun updateEmptyView() {
        if (accounts.size == 0) {
            findViewById<LinearLayout>(ViewIds.emptyView).visibility = View.VISIBLE
            findViewById<LinearLayout>(ViewIds.accountListLayout).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(ViewIds.emptyView).visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.accountListLayout).visibility = View.VISIBLE
        }
    }

    /**
     * An empty list returns before any request is made.
     */
    private fun deleteTaskAccounts(taskId:Long, items: List<User>) {
        if (items.isEmpty()) return
        launchJob {
            val msg = AgsNet.deleteTaskAccounts(AccountList(taskId, items))
            msg?.let {
                ContextUtils.showToast(this@TaskAddAcountActivity, it)
            }
            // Reloads with the activity's taskId field rather than the parameter, and does so even
            // when the delete returned a message.
            requestAccounts(this@TaskAddAcountActivity.taskId)
        }
    }

    private fun requestAccounts(taskId:Long) {
        // Cleared and refilled, with the adapter and empty view refreshed, only when no
        // message came back.
        launchJob {
            val (data, msg) = AgsNet.getAccountList(taskId)
            msg?.let {
                ContextUtils.showToast(this@TaskAddAcountActivity, it)
            } ?: run {
                accounts.clear()
                data?.let {
                    it.users.forEach { item ->
                        accounts.add(item)
                    }
                    // Replaces the activity's taskId with the one in the response, which is what
                    // later add and delete calls use.
                    this@TaskAddAcountActivity.taskId = it.taskId
                }
                adapter.setItems(accounts)
                updateEmptyView()
                addingMode = false
            }
        }
    }

    /**
     * When a message comes back it is only shown: the form stays open and both the input text and
     * accountId are left unchanged.
     */
    private fun uploadTaskAccounts(taskId:Long, items: List<User>) {
        if (items.isEmpty()) return
        launchJob {
            val msg = AgsNet.addAccountList(AccountList(taskId, items))
            msg?.let {
                ContextUtils.showToast(this@TaskAddAcountActivity, it)
            } ?: run {
                findViewById<TextView>(ViewIds.addAccountText).visibility = View.GONE
                findViewById<Button>(ViewIds.confirmButton).visibility = View.VISIBLE
                findViewById<LinearLayout>(ViewIds.accountListLayout).visibility = View.VISIBLE
                findViewById<EditText>(ViewIds.accountInput).setText("")
                findViewById<LinearLayout>(ViewIds.addAccountLayout).visibility = View.GONE
                accountId = null
                requestAccounts(this@TaskAddAcountActivity.taskId)
            }
        }
    }

    inner class AccountAdapter(context: Context) :
        BaseItemAdapter<User, AccountViewHolder>
        (context, LayoutIds.accountItem, mutableListOf()) {

        override fun createHolder(view: View): AccountViewHolder {
            return AccountViewHolder(view)
        }

        override fun bindViewHolder(
            data: User,
            position: Int,
            holder: AccountViewHolder
        ) {
            holder.phoneText.text = data.userphone
            // Stored on every bind because list rows are reused, and the delete handler reads it
            // when clicked.
            holder.position = position
        }
    }

    inner class AccountViewHolder(view: View) {
        val phoneText = view.findViewById<TextView>(ViewIds.phoneText)
        init {
            view.findViewById<ImageView>(ViewIds.deleteButton).setOnClickListener {
                // position is refreshed on every bind, so the delete targets the row this holder
                // shows now, not the one it was created for. The reload starts once the
                // delete request has finished.
                deleteTaskAccounts(taskId, listOf(accounts[position]))
            }
        }
        /**
         * Stays -1 until the holder's first bind.
         */
        var position = -1
    }

}
