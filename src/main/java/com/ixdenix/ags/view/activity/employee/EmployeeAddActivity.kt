/*
 * Collects a new employee's name, account, enable state and role, checks them, and submits them
 * through AgsNet.addUserInfo. onCreate connects the role RadioGroup to onRoleChecked, which
 * records selectedUserType. It sends clicks on the enable Switch and on the submit view to
 * onClick. onClick either flips the switch state or runs the checks in order, and only a form that
 * passes every check reaches addUser. addUser builds an AddUserInfo, then finishes the activity on
 * success or shows the returned error.
 */
package com.ixdenix.ags.view.activity.employee

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import app.ags.net.AgsNet
import app.format.showToast
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.list.ToolbarActivity
import app.log.InputValidators
import com.ixdenix.ags.model.AddUserInfo

class EmployeeAddActivity : ToolbarActivity(LayoutIds.activity_employee_add), View.OnClickListener {
    /**
     * Sent unchanged as the last argument of every AddUserInfo built here.
     */
    private var dataAuth = 1
    private var mode = 0
    /**
     * Stays -1 until a role radio button is checked, and onClick will not submit while it is -1.
     */
    private var selectedUserType = -1
    /**
     * Toggled between 1 and 2 by switch clicks, but addUser reads the Switch's checked state
     * rather than this field.
     */
    private var switchState = 0

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        findViewById<TextView>(ViewIds.toolbar_title).setText(StringIds.add_employee)
        mode = 1
        switchState = 1
        findViewById<RadioGroup>(ViewIds.user_type_group).setOnCheckedChangeListener { radioGroup, checkedId ->
            this.onRoleChecked(
                radioGroup,
                checkedId
            )
        }
        findViewById<Switch>(ViewIds.switch_enable).setOnClickListener(this)
        findViewById<TextView>(ViewIds.submit_add).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        val viewId: Int? = view?.id

        // The checks run in order and the first failure picks the toast text: empty name, then
        // empty account, then an account rejected by isQqNumber, then no role. For example, a
        // filled name and a valid account with no role chosen shows please_choose_user_type.
        if (viewId != null && viewId == ViewIds.submit_add) {
            val userName: String =
                findViewById<EditText>(ViewIds.user_name).getText().toString()
            val accountUserName: String
            if (userName.isEmpty()) {
                accountUserName = getString(StringIds.input_username)
            } else {
                val account: String =
                    findViewById<EditText>(ViewIds.user_account).getText().toString()
                val isEmpty: Boolean = account.isEmpty()
                if (!isEmpty) {
                    if (!InputValidators.isQqNumber(account)) {
                        accountUserName = getString(StringIds.account_error)
                    } else if (this.selectedUserType != -1) {
                        // Returns so that the toast below, which needs accountUserName, is
                        // skipped.
                        addUser(account, userName)
                        return
                    } else {
                        accountUserName = this.getString(StringIds.please_choose_user_type)
                    }
                } else {
                    accountUserName = getString(StringIds.input_account)
                }
            }
            showToast(this, accountUserName)
            return
        }
        val switchEnable: Int =
            ViewIds.switch_enable
        if (viewId == null || viewId != switchEnable) {
            return
        }

        // 1 = enabled, 2 = disabled
        this.switchState = if (this.switchState == 2) 1 else 2
        // After the toggle the Switch is set from switchState, so starting from 1 the first click
        // leaves it unchecked whatever the widget did by itself.
        this.findViewById<Switch>(switchEnable).setChecked(this.switchState == 1)
    }

    private fun onRoleChecked(radioGroup: RadioGroup?, checkedId: Int) {
        val currentRole: Int

        // Any id other than the three role buttons returns early and keeps the previous selection.
        when (checkedId) {
            ViewIds.user_type_5 -> currentRole = 5
            ViewIds.user_type_4 -> currentRole = 4
            ViewIds.user_type_3 -> currentRole = 3
            else -> return
        }
        this.selectedUserType = currentRole
    }

    private fun addUser(account: String, userName: String) {
        val addUserInfo = AddUserInfo(
            account, userName,
            if (findViewById<Switch>(ViewIds.switch_enable).isChecked()) 1 else  2,
            this.selectedUserType, dataAuth
        )

        launchJob {
            // A non-null result is an error message shown as a toast, and null means success, so
            // the activity finishes with finishWithExtras(-1).
            AgsNet.addUserInfo(addUserInfo ).also { error ->
                if (error != null) {
                    showToast(this@EmployeeAddActivity,error)
                } else {
                    finishWithExtras(-1)
                }
            }
        }
    }
}
