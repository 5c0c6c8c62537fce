/*
 * Shows one group member's profile, work statistics and role, and lets the viewer hand over
 * leadership or remove the member. onCreate reads the group id, leader id, admin flag and
 * serialized Member from the intent, fills the fixed fields, starts an async statistics request,
 * then calls refresh(). refresh() compares the session user with leaderId and the member to decide
 * the role label and which action buttons appear. A successful transfer updates leaderId and runs
 * refresh() again, and leaving the screen returns leaderId as "extra_user_id" to the caller.
 */
package com.ixdenix.ags.view.activity.team

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.ags.net.AgsNet
import app.ids.LayoutIds
import app.ids.SessionState
import app.ids.StringIds
import app.ids.ViewIds
import app.list.ToolbarActivity
import app.log.loadImage
import app.log.setAreaTypeText
import app.log.setAreaValueText
import app.format.showToast
import com.ixdenix.ags.model.Member
import com.ixdenix.ags.view.dialog.ConfirmDialog
import com.ixdenix.api.widget.CircleImageView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MemberInfoActivity : ToolbarActivity(LayoutIds.activity_member_info), View.OnClickListener {

    /**
     * isLeader and isSelf are recomputed on every refresh(); isAdmin comes only from the intent.
     */
    private var isLeader = false
    private var isAdmin = false
    private var isSelf = false

    private var member: Member? = null
    /**
     * Holds -1 when the launching intent carried no leader id.
     */
    var leaderId = -1L
    var groupId = -1L
        private set
    var memberId = -1L
        private set

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
    private val transferRequestCode = 1001

    /**
     * Always reports RESULT_OK with the current leaderId, so with no transfer the caller gets the
     * original leader id back.
     */
    override fun onBackPressed() {
        finishWithExtras(Activity.RESULT_OK,
            "extra_user_id", leaderId
        )
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            ViewIds.transfer_leader -> {
                startActivityForResultWithExtras(
                    TransferLeaderActivity::class.java,
                    requestCode = transferRequestCode,
                    "extra_group_id", groupId
                ) { intent ->
                    if (intent != null) {
                        // A missing extra falls back to -1, which skips the transfer request.
                        val userId = intent.getLongExtra("extra_user_id", -1L)
                        if (userId != -1L) {
                            // leaderId is set once the request succeeds, so refresh() and the back
                            // result both use the new leader.
                            launchJob {
                                val error = AgsNet.transferLeader(groupId, userId)
                                if (error != null) {
                                    showToast(error)
                                } else {
                                    leaderId = userId
                                    refresh()
                                }
                            }
                        }
                    }
                }
            }

            ViewIds.delete_member -> {
                val title = getString(StringIds.team_delete_employee_title)
                val content = getString(StringIds.team_delete_employee_message)
                // Removal runs only from the dialog's negative listener; an error keeps the screen
                // open with a toast, success closes it.
                ConfirmDialog(this, title, content).setNegativeListener {
                    launchJob {
                        val error = AgsNet.removeGroupMember(groupId, memberId)
                        if (error != null) {
                            showToast(error)
                        } else {
                            finish()
                        }
                    }
                }.show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(ViewIds.toolbar_title).setText(StringIds.member_info)
        groupId = intent.getLongExtra("extra_group_id", -1L)
        leaderId = intent.getLongExtra("extra_group_leader_id", -1L)
        isAdmin = intent.getBooleanExtra("extra_group_admin", false)
        // If the extra is absent or not a Member, member stays null, the block below is skipped
        // and refresh() returns at once, leaving only the titles set.
        val serializable = intent.getSerializableExtra("extra_group_member")

        if (serializable is Member) {
            member = serializable
        }
        member?.let { member ->
            launchJob {
                // An error shows a toast and leaves the statistic fields as the layout defines
                // them; a null result with no error changes nothing.
                val (data, error) = AgsNet.getUserStatistic(member.userId)
                if (error != null) {
                    showToast(error)
                    return@launchJob
                }
                data?.let { memberInfo ->
                    findViewById<TextView>(ViewIds.work_area).also {
                        setAreaValueText(memberInfo.allSprayMu, it)
                    }
                    findViewById<TextView>(ViewIds.fly_count).text = memberInfo.allFlyNum.toString()
                    // One decimal place, e.g. 12.36 becomes "12.4".
                    findViewById<TextView>(ViewIds.fly_time).text = "%.1f".format(memberInfo.allFlyTime)
                }
            }

            findViewById<CircleImageView>(ViewIds.header).apply {
                loadImage(member.userHeadUrl)
            }
            findViewById<TextView>(ViewIds.username).text = member.username
            findViewById<TextView>(ViewIds.phone).text = member.userphone
            // addToGroupTime is read as epoch milliseconds and shown as year-month-day
            // hour:minute.
            findViewById<TextView>(ViewIds.join_time).text = dateFormat.format(Date(member.addToGroupTime))
        }
        refresh()
        findViewById<TextView>(ViewIds.work_area_title).setAreaTypeText()
    }

    private fun refresh() {
        val member = this.member ?: return
        // With no session user both sides of each comparison differ, so isLeader and isSelf are
        // false and neither action button shows.
        isLeader = SessionState.user?.userId == leaderId
        isSelf = SessionState.user?.userId == member.userId
        // memberId is only set here, so delete_member uses -1 until refresh() has run with a
        // member.
        memberId = member.userId

        findViewById<TextView>(ViewIds.member_role).text = if (member.userId == leaderId) {
            resources.getString(StringIds.team_leader)
        } else {
            resources.getString(StringIds.team_member)
        }
        findViewById<TextView>(ViewIds.transfer_leader).apply {
            // Transfer appears only when the leader views their own entry.
            visibility = if (isLeader && isSelf) View.VISIBLE else View.GONE
            setOnClickListener(this@MemberInfoActivity)
        }
        findViewById<TextView>(ViewIds.delete_member).apply {
            // Admin, or leader viewing another member, may delete, but never the leader's own row:
            // an admin opening the leader's entry sees the button hidden because memberId equals
            // leaderId.
            this.visibility = if ((isAdmin || (isLeader && !isSelf)) && memberId != leaderId) {
                View.VISIBLE
            } else View.GONE
            setOnClickListener(this@MemberInfoActivity)
        }
    }
}
