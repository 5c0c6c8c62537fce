/*
 * Offers three ways to add a member to the group whose id comes from the launching intent: by
 * phone number, by picking an employee, or by a QR code taken from a picked image. Each way ends
 * in one network call that adds the member. On success the screen closes, and on failure the error
 * is shown as a toast.
 */
package com.ixdenix.ags.view.activity.team

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.ags.net.AgsNet
import app.format.ContextUtils
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.list.ToolbarActivity
import app.log.QrCodeUtil

class AddMemberActivity : ToolbarActivity(LayoutIds.addMember), View.OnClickListener {
    val REQUEST_CODE_EMPLOYEE = 1000
    val REQUEST_CODE_PHONE = 1001
    /**
     * Defaults to -1 if the intent has no group id. It is sent with every add request and passed
     * to the employee picker.
     */
    var groupId = -1L
        private set

    /**
     * Null or empty ids are silently ignored. The request runs in a launched job, and only a null
     * error closes the activity.
     */
    private fun addToTeam(employeeId: String?) {
        if(!TextUtils.isEmpty(employeeId)) {
            launchJob {
                val err = AgsNet.addGroupMember(groupId, employeeId, null)
                if(err != null) ContextUtils.showToast(this@AddMemberActivity, err)
                else finish()
            }
        }
    }

    /**
     * Same flow as addToTeam, but the phone number is sent in place of the employee id.
     */
    private fun addToTeamFromPhone(phone: String) {
        if(!TextUtils.isEmpty(phone)) {
            launchJob {
                val err = AgsNet.addGroupMember(groupId, null, phone)
                if(err != null) ContextUtils.showToast(this@AddMemberActivity, err)
                else finish()
            }
        }
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            ViewIds.llAddByPhone -> { //手机号码添加
                startActivityForResultWithExtras(MemberPhoneNumActivity::class.java, REQUEST_CODE_PHONE) {
                    if(it != null) {
                        // A result without a phone extra becomes an empty string, so
                        // addToTeamFromPhone makes no request.
                        val phone = it.getStringExtra("extra_group_members_phone")?: ""
                        addToTeamFromPhone(phone)
                    }
                }
            }

            ViewIds.llAddByEmployee -> { //从用户列表中选择添加
                startActivityForResultWithExtras(EmployeeListActivity::class.java, REQUEST_CODE_EMPLOYEE, "extra_group_id", groupId) {
                    if(it != null) {
                        // A missing user id likewise falls back to an empty string, which
                        // addToTeam ignores.
                        val employeeId = it.getStringExtra("extra_user_id") ?: ""
                        addToTeam(employeeId)
                    }
                }
            }

            //二维码扫描
            ViewIds.llAddByQrCode -> {
                pickImage { qrCode ->
                    val userId = QrCodeUtil.parseAccountResult(qrCode)
                    if(userId != null) {
                        addToTeam(userId.id.toString())
                    }else{
                        ContextUtils.showToastResId(this, StringIds.qrParseFailed)
                    }
                }
            }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        findViewById<TextView>(ViewIds.tvTitle).setText(StringIds.addMemberTitle)

        // Read after super.onCreate, but before any click listener is registered, so every click
        // sees the final value.
        groupId = intent.getLongExtra("extra_group_id", -1)
        findViewById<LinearLayout>(ViewIds.llAddByQrCode).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llAddByEmployee).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.llAddByPhone).setOnClickListener(this)

    }
}
