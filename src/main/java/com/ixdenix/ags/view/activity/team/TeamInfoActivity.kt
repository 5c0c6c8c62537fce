/*
 * Shows one team's details and lets the user act on it. The group id from the launching intent
 * drives two network requests: one for the team detail and one for its member list. Both requests
 * run again each time the screen is restarted. The detail result sets the role flags isLeader,
 * isAdmin and canAddMember, which decide which rows and buttons are visible and what extras the
 * click handler passes to the next screens. The member result fills members and the five avatar
 * slots. Disbanding or leaving goes through a confirmation dialog and closes the screen once the
 * server call reports no error.
 */
package com.ixdenix.ags.view.activity.team

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.ags.net.AgsNet
import app.format.ContextUtils
import app.ids.LayoutIds
import app.ids.SessionState
import app.ids.StringIds
import app.ids.ViewIds
import app.list.ToolbarActivity
import app.log.loadImage
import app.log.setAreaTypeText
import app.log.setAreaValueText
import com.ixdenix.ags.view.dialog.ConfirmDialog
import com.ixdenix.api.widget.CircleImageView

class TeamInfoActivity: ToolbarActivity(LayoutIds.activity_team_info), View.OnClickListener {

    /**
     * Each entry holds avatar url, username and user id, in that order. The member request fills
     * it and the work vehicles screen receives it, so it is empty until that request succeeds.
     */
    val members = ArrayList<Triple<String,String,Long>>()
    var isLeader = false
    var isAdmin = false
    /**
     * Stays -1 until a detail has loaded; the member list screen receives -1 if it is opened
     * before then.
     */
    var leaderUserId = -1L
    /**
     * Copied from detail.inGroup; in this class it only controls whether the member report row is
     * shown.
     */
    var canAddMember = true
    /**
     * -1 means the intent carried no group id; requestDetail closes the screen in that case.
     */
    var groupId = -1L
    /**
     * The five avatar slots in display order; a slot's index here matches the index into the
     * fetched member list.
     */
    lateinit var headerViewList: List<CircleImageView>
    var groupName = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(ViewIds.toolbar_title).setText(StringIds.team_info_title)
        findViewById<TextView>(ViewIds.work_count_title).setAreaTypeText()
        headerViewList = listOf(
            findViewById(ViewIds.header1),
            findViewById(ViewIds.header2),
            findViewById(ViewIds.header3),
            findViewById(ViewIds.header4),
            findViewById(ViewIds.header5),
        )
        groupId = intent.getLongExtra("extra_group_id",-1)

        findViewById<LinearLayout>(ViewIds.members_layout).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.qrcode).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.work_vehicles_layout).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.member_report_layout).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.edit_team).setOnClickListener(this)
        findViewById<TextView>(ViewIds.disband_team).setOnClickListener(this)
        findViewById<TextView>(ViewIds.leave_team).setOnClickListener(this)
        requestDetail()
    }

    override fun onRestart() {
        super.onRestart()
        // Refetch when coming back from a child screen, so edits, member changes or reports made
        // there show here.
        requestDetail()
    }
    private fun requestDetail(){
        // Checked before any request, so no call is made with the -1 group id.
        if(-1L == groupId){
            ContextUtils.showToast(this,getString(StringIds.group_detail_fail))
            finish()
            return
        }
        this.launchJob {
            val (detail,msg) = AgsNet.getGroupDetail(groupId)
            // An error message takes priority over any detail: it is shown, and the previous flags
            // and views stay as they were.
            if(null != msg){
                ContextUtils.showToast(this,msg)
                return@launchJob
            }
            if(null == detail){
                return@launchJob
            }
            // With no logged-in user the left side is null, which never equals a Long, so isLeader
            // becomes false.
            isLeader = SessionState.user?.userId == detail.leaderUserId
            leaderUserId = detail.leaderUserId
            isAdmin = detail.hasAuth
            canAddMember = detail.inGroup
            findViewById<TextView>(ViewIds.group_name).setText(detail.groupName)
            groupName = detail.groupName
            findViewById<TextView>(ViewIds.member_count).setText(detail.userCount.toString())
            findViewById<TextView>(ViewIds.task_count).setText(detail.taskCount.toString())
            setAreaValueText(detail.sprayArea, findViewById<TextView>(ViewIds.work_count))
            // Visibility follows the role flags. Edit is shown only to the leader. QR code, work
            // vehicles and their dividers are shown to the leader or an admin. Member report is
            // shown while the user is in the group. Disband is shown only when hasAuth is set.
            // Leave is shown to group members who are not the leader. For example, an admin who is
            // not the leader but is in the group sees disband and leave, but no edit icon.
            findViewById<ImageView>(ViewIds.edit_team).setVisibility(if(isLeader){
                View.VISIBLE
            }else{
                View.GONE
            })
            findViewById<LinearLayout>(ViewIds.qrcode).setVisibility(if(isLeader || isAdmin){
                View.VISIBLE
            }else{
                View.GONE
            })
            findViewById<View>(ViewIds.qrcode_divider).setVisibility(if(isLeader || isAdmin){
                View.VISIBLE
            }else{
                View.GONE
            })
            findViewById<LinearLayout>(ViewIds.work_vehicles_layout).setVisibility(if(isLeader || isAdmin){
                View.VISIBLE
            }else{
                View.GONE
            })
            findViewById<View>(ViewIds.work_vehicles_divider).setVisibility(if(isLeader || isAdmin){
                View.VISIBLE
            }else{
                View.GONE
            })

            findViewById<LinearLayout>(ViewIds.member_report_layout).setVisibility(if(canAddMember){
                View.VISIBLE
            }else{
                View.GONE
            })

            findViewById<TextView>(ViewIds.disband_team).setVisibility(if(isAdmin){
                View.VISIBLE
            }else{
                View.GONE
            })

            findViewById<TextView>(ViewIds.leave_team).setVisibility(if(detail.inGroup && !isLeader){
                View.VISIBLE
            }else{
                View.GONE
            })
        }
        // Started separately from the detail request; neither request reads the other's result.
        this.launchJob {
            // Only the first page of up to 1000 members is requested, so members beyond that never
            // reach the members list.
            val (page,msg) = AgsNet.getGroupMembers(groupId,1,1000)
            if(null != msg){
                ContextUtils.showToast(this,msg)
                return@launchJob
            }
            // Cleared before refilling so a restart does not duplicate entries; on an error the
            // early return above keeps the old list.
            members.clear()
            page?.list?.forEach {
                members.add(Triple(it.userHeadUrl,it.username,it.userId))
            }
            // With 7 members the more icon shows and slots 1 to 5 get the first five avatars; with
            // 3 members slots 4 and 5 are hidden. A null list leaves the avatars unchanged.
            page?.list?.let { memberList ->
                if(memberList.size > 5){
                    findViewById<ImageView>(ViewIds.header_more).setVisibility(View.VISIBLE)
                }else{
                    findViewById<ImageView>(ViewIds.header_more).setVisibility(View.GONE)
                }
                for ((index,view) in headerViewList.withIndex()){
                    if(memberList.size > index){
                        view.loadImage(memberList[index].userHeadUrl)
                        view.setVisibility(View.VISIBLE)
                    }else{
                        view.setVisibility(View.GONE)
                    }
                }
            }
        }
    }

    override fun onClick(v: View?) {
        when(v?.id){
            // Adding members is offered to the leader or an admin, regardless of canAddMember.
            ViewIds.members_layout -> this.openActivity(MemberListActivity::class.java,
                "extra_group_id", groupId,
                "extra_group_leader_id", leaderUserId,
                "extra_can_add_team_member", (isLeader || isAdmin),
                "extra_group_admin", isAdmin
            )
            ViewIds.qrcode -> this.openActivity(TeamQrcodeActivity::class.java,
                "extra_group_name", groupName,
                "extra_group_id", groupId
            )
            ViewIds.work_vehicles_layout -> this.openActivity(TeamWorkVehiclesActivity::class.java,
                "extra_group_id", groupId,
                "extra_group_members", members
            )
            // The report opens for the logged-in user, not a chosen member; with no session user
            // the click does nothing.
            ViewIds.member_report_layout -> SessionState.user?.let {
                this.openActivity(MemberReportDetailActivity::class.java,
                    "extra_user_name", it.userName,
                    "extra_user_id", it.userId,
                    "extra_group_id", groupId,
                )
            }
            ViewIds.edit_team -> this.openActivity(CreateTeamActivity::class.java,
                "extra_is_team_edit", true,
                "extra_group_name", groupName,
                "extra_group_id", groupId
            )
            ViewIds.disband_team -> showConfirmDialog(getString(StringIds.team_info_disband), getString(StringIds.team_info_disband_content), true)
            ViewIds.leave_team -> showConfirmDialog(getString(StringIds.team_info_leave), getString(StringIds.team_info_leave_content), false)
        }
    }

    /**
     * isDisband picks the call: true deletes the group and false leaves it. The call runs in the
     * listener set with setNegativeListener. A null message counts as success and closes this
     * screen; otherwise the message is shown and the screen stays open.
     */
    private fun showConfirmDialog(title: String,content: String,isDisband:Boolean){
        ConfirmDialog(this,title,content).setNegativeListener {
            this.launchJob {
                val msg = if(isDisband.not()){
                    AgsNet.leaveGroup(groupId)
                }else{
                    AgsNet.deleteGroup(groupId)
                }
                if(null != msg){
                    ContextUtils.showToast(this,msg)
                    return@launchJob
                }
                finish()
            }
        }.show()
    }
}
