/*
 * Lists a group's members page by page, lets the user pick exactly one, and returns that member's
 * user id as the activity result. A click records the position and the member, then rebinds every
 * row, and the adapter ticks only the row whose position matches. The confirm button finishes with
 * RESULT_OK and the id, but only once a member has been picked. Returning to the activity reloads
 * the first page.
 */
package com.ixdenix.ags.view.activity.team

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.CheckedTextView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import rtsp.ViewHolderAdapter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ixdenix.ags.model.Member
import com.ixdenix.ags.model.Page
import com.ixdenix.api.widget.CircleImageView
import app.ids.LayoutIds
import app.ids.ResourceIds
import app.ids.StringIds
import app.ids.ViewIds
import app.list.RefreshListActivity
import app.ags.net.AgsNet
import app.log.loadImage
import app.viewmodel2.PagedListViewModel

/**
 * 队长转让: 选择一名成员后返回其用户 ID
 */
class TransferLeaderActivity : RefreshListActivity<Member, TransferLeaderActivity.MemberViewHolder>(
    LayoutIds.activity_transfer_leader
) {

    // ============================================================
    // 数据
    // ============================================================
    private lateinit var vm: LeaderViewModel
    /**
     * -1 means no row is chosen, so no checkbox is ticked.
     */
    private var selectedPosition = -1
    private var selectedMember: Member? = null
    private var groupId: Long = -1

    /**
     * groupId is copied in here, which is why onCreate reads it from the intent before calling
     * super.onCreate.
     */
    public override fun createPagingViewModel(): PagedListViewModel<Member> {
        vm = ViewModelProvider(this)[LeaderViewModel::class.java]
        vm.groupId = groupId
        return vm
    }

    private var viewCache = mutableMapOf<Int, View?>() // 视图缓存

    /**
     * Because getOrPut treats a stored null as absent, a missing view is searched for again on
     * each call.
     */
    private fun getViewById(id: Int): View? = viewCache.getOrPut(id) { findViewById(id) }

    // ============================================================
    // 列表交互: 单选
    // ============================================================

    override fun onItemClicked(position: Int, elem: Member) {
        selectedPosition = position
        selectedMember = elem
        // All rows are rebound, so the previously checked row is cleared as well as the new one
        // being ticked.
        notifyAllChanged()
    }

    override fun createAdapter(): ViewHolderAdapter<Member, MemberViewHolder> = LeaderMemberAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        groupId = intent.getLongExtra("extra_group_id", -1L)
        super.onCreate(savedInstanceState)

        (getViewById(ViewIds.title_text) as TextView).setText(StringIds.transfer_leader)
        (getViewById(ViewIds.fab_confirm) as FloatingActionButton).setImageResource(ResourceIds.ic_confirm)
        (getViewById(ViewIds.fab_confirm) as FloatingActionButton).setOnClickListener { onTransferClick() }
    }

    /**
     * Each return to the activity from the stopped state reloads the list from its first page.
     */
    override fun onRestart() {
        super.onRestart()
        reloadFirstPage()
    }

    // ============================================================
    // 列表适配器
    // ============================================================

    private inner class LeaderMemberAdapter : ViewHolderAdapter<Member, MemberViewHolder>(LayoutIds.item_leader_member) {

        override fun holderFromView(view: View): MemberViewHolder = MemberViewHolder(view)

        override fun bindItem(holder: MemberViewHolder, elem: Member) {
            holder.header.loadImage(elem.userHeadUrl)
            holder.name.text = elem.username
            // This compares the holder's current adapter position, not the member, so the tick
            // follows the row index.
            holder.checkBox.isChecked = holder.adapterPosition == selectedPosition
        }
    }

    // ============================================================
    // 转让按钮点击
    // ============================================================

    private fun onTransferClick() {
        // With nothing picked, the click does nothing and the activity stays open.
        selectedMember?.let { member ->
            finishWithExtras(
                Activity.RESULT_OK,
                "extra_user_id", member.userId
            )
        }
    }

    // ============================================================
    // ViewModel: 获取队内成员
    // ============================================================

    class LeaderViewModel : PagedListViewModel<Member>(40) {
        var groupId: Long = 0L

        /**
         * Returns the network result unchanged for the given group and page.
         */
        override suspend fun fetchPage(
            pageNo: Int, pageSize: Int
        ): Pair<Page<Member>?, String?> =
            AgsNet.getGroupMembers(groupId, pageNo, pageSize)
    }

    // ============================================================
    // ViewHolder
    // ============================================================

    class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Row views are found once per holder and reused on every bind.
         */
        val header: CircleImageView = itemView.findViewById(ViewIds.member_header)
        val name: TextView = itemView.findViewById(ViewIds.member_name)
        val checkBox: CheckedTextView = itemView.findViewById(ViewIds.member_check)
    }
}
