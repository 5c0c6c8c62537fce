/*
 * Loads one employee's details, lets the user edit name, account, enable state and role, and then
 * updates or deletes that employee through AgsNet. onCreate reads the user id from the intent,
 * observes the employeeDetail LiveData and starts loadEmployeeDetail. When the fetch succeeds, the
 * value is set and the observer fills the form through bindEmployeeDetail. Toggling the switch and
 * choosing a role change local fields, while the submit and delete buttons each open a
 * ConfirmDialog whose registered listener sends the request. Both requests take the user id from
 * the loaded detail, and on success each finishes the activity, otherwise each shows the returned
 * error.
 */
package com.ixdenix.ags.view.activity.employee

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import app.ags.net.AgsNet
import app.format.showToast
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.list.ToolbarActivity
import app.log.InputValidators
import app.log.loadImage
import com.ixdenix.ags.model.EmployeeDetailInfo
import com.ixdenix.ags.model.UpdateUserInfo
import com.ixdenix.ags.view.dialog.ConfirmDialog
import com.ixdenix.api.widget.CircleImageView

class EmployeeEditActivity : ToolbarActivity(LayoutIds.activity_employee_edit) {
    private var enabled: Int = 0
    /**
     * Used only to fetch the detail, and empty when the intent has no "employee_userid" extra.
     */
    lateinit var userId: String

    private var initialEnabled: Int = 0
    /**
     * Role code 3, 4 or 5. It starts at 3, is overwritten by the loaded detail and by radio
     * selections, and is then sent with the update.
     */
    private var userType: Int = 3

    /**
     * Holds the last fetched detail, whose userId and dataAuth feed updateUser and the delete
     * request.
     */
    private val employeeDetail: MutableLiveData<EmployeeDetailInfo> =
        MutableLiveData<EmployeeDetailInfo>()

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        findViewById<TextView>(ViewIds.toolbar_title).setText(StringIds.edit_employee)
        intent.getStringExtra("employee_userid").let {
            userId = it ?: ""
        }

        employeeDetail.observe(this) { employeeDetailInfo ->
            this.bindEmployeeDetail(
                employeeDetailInfo
            )
        }

        findViewById<Switch>(ViewIds.switch_enable)
            .setOnClickListener { view -> this.onEnableToggled(view) }
        findViewById<RadioGroup>(ViewIds.user_type_group)
            .setOnCheckedChangeListener { radioGroup, checkedId -> this.onUserTypeChecked(radioGroup, checkedId) }
        findViewById<TextView>(ViewIds.submit_modify)
            .setOnClickListener { view -> this.showSubmitDialog(view) }
        findViewById<TextView>(ViewIds.delete_employee)
            .setOnClickListener { view -> this.showDeleteDialog(view) }

        this.loadEmployeeDetail()
    }

    private fun loadEmployeeDetail() {
        launchJob {
            // Splits the result into the detail and an error message, and when both are null
            // nothing happens and the form stays empty.
            val (info, error) = AgsNet.getEmployeeDetail(userId)
            if (error != null) {
                showToast(this@EmployeeEditActivity, error)
            } else if (info != null) {
                // setValue triggers the observer registered in onCreate, which calls
                // bindEmployeeDetail.
                employeeDetail.setValue(info)
            }
        }
    }

    private fun bindEmployeeDetail(info: EmployeeDetailInfo?) {
        val groupId: Int
        // A missing userType falls back to 3 for this field, but the radio selection below still
        // follows info.userType.
        this.userType = info?.userType ?: 3
        val isEnable: Int = info!!.isEnable
        this.initialEnabled = isEnable

        this.enabled = isEnable
        findViewById<EditText>(ViewIds.user_name).setText(info.userName)
        findViewById<EditText>(ViewIds.user_account).setText(info.userPhone)
        findViewById<Switch>(ViewIds.switch_enable)
            .setChecked(info.isEnable == 1)
        findViewById<CircleImageView>(ViewIds.header).loadImage(info.userHeadUrl)

        // For a role other than 3, 4 or 5 the method returns here and no radio button is checked,
        // though the other fields are already filled.
        when (info.userType) {
            3 -> groupId = ViewIds.user_type_3
            4 -> groupId = ViewIds.user_type_4
            5 -> groupId = ViewIds.user_type_5
            else -> return
        }
        // check can fire the group's listener, so onUserTypeChecked may set userType again to the
        // same value.
        findViewById<RadioGroup>(ViewIds.user_type_group).check(groupId)
    }

    private fun onEnableToggled(view: View?) {
        // 1 = enabled, 2 = disabled
        this.enabled = if ((this.enabled) == 2) 1 else 2
        val group = findViewById<Switch>(ViewIds.switch_enable)
        val state = this.enabled

        var checked = false
        if (state == 1) {
            checked = true
        }
        // As on the add screen, the Switch is forced to match enabled after each click: starting
        // from a loaded value of 1, one click gives 2 and an unchecked switch.
        group.isChecked = checked
    }


    private fun onUserTypeChecked(group: RadioGroup?, checkedId: Int) {
        val currentRole: Int

        // Unknown ids return early so that userType keeps its previous value.
        when (checkedId) {
            ViewIds.user_type_5 -> {
                currentRole = 5
            }
            ViewIds.user_type_4 -> {
                currentRole = 4
            }
            ViewIds.user_type_3 -> {
                currentRole = 3
            }
            else -> return
        }

        this.userType = currentRole
    }

    private fun showSubmitDialog(view: View?) {
        val title = this.getString(StringIds.submit_modify_info)
        val message = this.getString(StringIds.submit_modify_info_tip)
        // The update runs from the listener registered with setNegativeListener, not directly on
        // the button click.
        ConfirmDialog(this, title, message).setNegativeListener { updateUser() }.show()
    }

    private fun showDeleteDialog(view: View?) {
        val title = this.getString(StringIds.delete_employee)
        val message = this.getString(StringIds.delete_employee_tip)
        ConfirmDialog(this, title, message).setNegativeListener {
            launchJob {
                // Uses the fetched detail's id, falling back to an empty string when the detail
                // has not loaded.
                val userId = employeeDetail.getValue()?.userId ?: ""
                AgsNet.deleteUser(userId).also { error ->
                    if (error != null) {
                        showToast(this@EmployeeEditActivity,error)
                    } else {
                        finishWithExtras(-1)
                    }

                }
            }

        }.show()
    }

    private fun updateUser() {
        // Same fallback as delete: an empty id is sent if the detail never loaded.
        val userId = employeeDetail.getValue()?.userId ?: ""
        // Name and account are read from the widgets at submit time, so edits made after loading
        // are what gets sent.
        val userName =
            findViewById<EditText>(ViewIds.user_name)
                .getText().toString()
        val userPhone =
            findViewById<EditText>(ViewIds.user_account)
                .getText().toString()
        // The enable value comes from the Switch's checked state, not from the enabled field.
        val isChecked =
            findViewById<Switch>(ViewIds.switch_enable).isChecked
        // 1 = enabled, 2 = disabled
        val enable = if (isChecked) 1 else 2
        // The current role code goes in the fifth position of UpdateUserInfo.
        val enablePhone: Int = userType
        val dataAuth =
            employeeDetail.getValue()?.dataAuth ?: 1


        // Same order as the add screen: empty name, then empty account, then an account failing
        // isQqNumber. The first failure is shown as a toast and nothing is sent.
        if (userName.isEmpty()) {
            showToast(this,getString(StringIds.input_username))
            return
        } else if (userPhone.isEmpty()) {
            showToast(this,getString(StringIds.input_account))

            return
        } else if (!InputValidators.isQqNumber(userPhone)) {
            showToast(this,getString(StringIds.account_error))
            return
        }

        val updateUserInfo =
            UpdateUserInfo(
                userId,
                userName,
                userPhone,
                enable,
                enablePhone,
                dataAuth,
                null
            )

        launchJob {
            // A non-null result is shown as an error toast, and null finishes the activity with
            // finishWithExtras(-1).
            AgsNet.updateUserInfo(updateUserInfo).also { error ->
                if (error != null) {
                    showToast(this@EmployeeEditActivity,error)
                } else {
                    finishWithExtras(-1)
                }
            }
        }


    }
}
