/*
 * Shows a group's members as a paged, refreshable list, marking the leader's row with a badge.
 * Intent extras supply the group id, leader id, admin flag and whether members may be added; they
 * are read before super.onCreate, so the ids are already set if the base class calls
 * createPagingViewModel from there. MemberViewModel fetches pages over the network and moves the
 * leader to the top of each page. Tapping a row opens MemberInfoActivity, whose returned leader id
 * updates both the activity and the view model; returning to the screen reloads from the first
 * page.
 */
package com.ixdenix.ags.view.activity.team

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.ags.net.AgsNet
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.list.RefreshListActivity
import app.log.loadImage
import app.viewmodel2.PagedListViewModel
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ixdenix.ags.model.Member
import com.ixdenix.ags.model.Page
import com.ixdenix.api.widget.CircleImageView
import rtsp.ViewHolderAdapter

class MemberListActivity : RefreshListActivity<Member, MemberListActivity.MemberViewHolder>(LayoutIds.activity_member_list) {

    class MemberViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatarView = itemView.findViewById<CircleImageView>(ViewIds.header)
        val nameView = itemView.findViewById<TextView>(ViewIds.username)
        /**
         * Shown only for the row whose userId equals leaderId.
         */
        val selfBadgeView = itemView.findViewById<TextView>(ViewIds.leader_tag)
    }

    private lateinit var vm: MemberViewModel

    private var canAddMember = true
    /**
     * These defaults are overwritten in onCreate, where missing extras give false.
     */
    private var isAdmin = true
    private var groupId = -1L
    private var leaderId = -1L

    override fun createPagingViewModel(): PagedListViewModel<Member> {
        // The ids are copied onto the view model, which carries them into fetchPage.
        vm = ViewModelProvider(this).get(MemberViewModel::class.java).apply {
            this.groupId = this@MemberListActivity.groupId
            this.leaderId = this@MemberListActivity.leaderId
        }
        return vm
    }

    override fun onItemClicked(position: Int, item: Member) {
        startActivityForResultWithExtras(MemberInfoActivity::class.java, requestCode = 1001,
            "extra_group_member", item,
            "extra_group_leader_id", leaderId,
            "extra_group_id", vm.groupId,
            "extra_group_admin", isAdmin,
        ) {
            // Any returned intent replaces leaderId; rows are rebound to move the badge, but order
            // changes only on the next fetch.
            it?.let {
                leaderId = it.getLongExtra("extra_user_id", -1L)
                vm.leaderId = leaderId
                notifyAllChanged()
            }
        }
    }

    override fun createAdapter(): ViewHolderAdapter<Member, MemberViewHolder> = MemberAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        groupId = intent.getLongExtra("extra_group_id", -1L)
        leaderId = intent.getLongExtra("extra_group_leader_id", -1L)
        canAddMember = intent.getBooleanExtra("extra_can_add_team_member", false)
        isAdmin = intent.getBooleanExtra("extra_group_admin", false)

        // Must follow the extra reads above so the view model is created with real ids.
        super.onCreate(savedInstanceState)

        findViewById<TextView>(ViewIds.toolbar_title).setText(StringIds.member_list)
        // Hidden when the launching intent does not allow adding members.
        findViewById<FloatingActionButton>(ViewIds.add_member).visibility = if (canAddMember) {
            View.VISIBLE
        } else {
            View.GONE
        }
        findViewById<FloatingActionButton>(ViewIds.add_member).setOnClickListener {
            openActivity(AddMemberActivity::class.java,
                "extra_group_id", vm.groupId
            )
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Refetches after coming back from another screen, so additions and removals appear.
        reloadFirstPage()
    }

    private inner class MemberAdapter : ViewHolderAdapter<Member, MemberViewHolder>(LayoutIds.item_member) {
        override fun bindItem(holder: MemberViewHolder, elem: Member) {
            holder.avatarView.loadImage(elem.userHeadUrl)
            holder.nameView.text = elem.username
            holder.selfBadgeView.visibility = if (elem.userId == leaderId) View.VISIBLE else View.GONE
        }

        override fun holderFromView(v: View) = MemberViewHolder(v)
    }

    /**
     * Pages hold 100 members each.
     */
    class MemberViewModel : PagedListViewModel<Member>(100) {

        /**
         * Starts at 0 but is set from the activity when the view model is created.
         */
        var groupId = 0L
        var leaderId = -1L

        override suspend fun fetchPage(page: Int, pageSize: Int): Pair<Page<Member>?, String?> {
            val (pageResult, error) = AgsNet.getGroupMembers(groupId, page, pageSize)
            if (error != null) return null to error
            // sortedWith is stable, so only the leader moves, to the top of the page it arrived
            // in; the others keep server order. A leader on page two stays on page two.
            pageResult?.let { result ->
                result.list = result.list.sortedWith { m1: Member, m2: Member ->
                    when {
                        // 判断是否同时为队长
                        m1.userId == leaderId && m2.userId == leaderId -> 0
                        // 判断是否有队长
                        m1.userId == leaderId -> -1
                        m2.userId == leaderId -> 1
                        // 都不是队长
                        else -> 0
                    }
                }
            }
            // error is null at this point; pageResult may still be null.
            return pageResult to error
        }
    }
}
