/*
 * Lists the user's teams in a paged, refreshable list and opens a team's details when a row is
 * tapped. TeamViewModel handles paging and asks AgsNet.getTeams for each page. TeamListAdapter
 * binds each Team to a row through TeamViewHolder. The create-team button appears only when a
 * session user exists. The first page is reloaded on every restart, so teams created, edited, left
 * or disbanded on other screens show up.
 */
package com.ixdenix.ags.view.activity.team

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.ags.net.AgsNet
import app.ids.LayoutIds
import app.ids.ResourceIds
import app.ids.SessionState
import app.ids.StringIds
import app.ids.ViewIds
import app.list.RefreshListActivity
import app.viewmodel2.PagedListViewModel
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ixdenix.ags.model.Page
import com.ixdenix.ags.model.Team
import rtsp.ViewHolderAdapter

class TeamManageActivity: RefreshListActivity<Team,TeamManageActivity.TeamViewHolder>(LayoutIds.activity_team_manage) {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(ViewIds.toolbar_title).setText(StringIds.team_manage_title)
        // The button is first hidden and its listener cleared; both are restored only if a user is
        // logged in.
        findViewById<FloatingActionButton>(ViewIds.add_team).setVisibility(View.GONE)
        findViewById<FloatingActionButton>(ViewIds.add_team).setOnClickListener(null)
        if(null != SessionState.user){
            findViewById<FloatingActionButton>(ViewIds.add_team).setVisibility(View.VISIBLE)
            findViewById<FloatingActionButton>(ViewIds.add_team).setOnClickListener(::openCreateTeam)
        }
    }

    override fun onRestart() {
        super.onRestart()
        reloadFirstPage()
    }

    override fun createAdapter(): ViewHolderAdapter<Team, TeamViewHolder> {
        return TeamListAdapter()
    }

    override fun createPagingViewModel(): PagedListViewModel<Team> {
        // ViewModelProvider scopes the view model to this activity, so the same instance is
        // returned while the activity lives, including across configuration changes.
        return ViewModelProvider(this).get(TeamViewModel::class.java)
    }

    private fun openCreateTeam(view: View){
        this.openActivity(CreateTeamActivity::class.java)
    }
    override fun onItemClicked(position: Int, item: Team) {
        this.openActivity(TeamInfoActivity::class.java,"extra_group_id", item.groupId)
    }

    class TeamViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val nameView = itemView.findViewById<TextView>(ViewIds.group_name)
        val statusView = itemView.findViewById<TextView>(ViewIds.auth_tag)
        val identityView = itemView.findViewById<TextView>(ViewIds.identity)
    }

    private class TeamListAdapter: ViewHolderAdapter<Team,TeamViewHolder>(LayoutIds.item_team) {
        override fun holderFromView(v: View): TeamViewHolder {
            return TeamViewHolder(v)
        }
        /**
         * Every branch sets visibility explicitly because a recycled holder keeps the state of the
         * row it showed before.
         */
        override fun bindItem(holder: TeamViewHolder, elem: Team) {
            holder.nameView.setText(elem.groupName)
            if(elem.hasAuth){
                holder.statusView.setVisibility(View.VISIBLE)
            }else{
                holder.statusView.setVisibility(View.GONE)
            }

            if(elem.inGroup){
                holder.identityView.setVisibility(View.VISIBLE)
                // identity 0 marks the leader and 1 a member; any other value hides the tag, even
                // for a team the user belongs to.
                if(elem.identity == 0){
                    holder.identityView.setText(StringIds.team_identity_leader)
                    holder.identityView.setBackgroundResource(ResourceIds.bg_team_identity_leader)
                }else if(elem.identity == 1){
                    holder.identityView.setText(StringIds.team_identity_member)
                    holder.identityView.setBackgroundResource(ResourceIds.bg_team_identity_member)
                }else{
                    holder.identityView.setVisibility(View.GONE)
                }
            }else{
                holder.identityView.setVisibility(View.GONE)
            }

        }
    }

    class TeamViewModel : PagedListViewModel<Team>() {
        /**
         * Returns the page and an error message as a pair, passed straight through from AgsNet.
         */
        override suspend fun fetchPage(pageNumber: Int, pageSize: Int): Pair<Page<Team>?, String?> {
            return AgsNet.getTeams(pageNumber,pageSize)
        }
    }

}
