/*
 * Lets the user pick teams for a work filter. It loads the user's teams from AgsNet and shows them
 * in a checkable list. Teams whose ids came in the "teamIds" extra start checked, and the checked
 * ids and names are returned as the result. The shared teams list holds all state: the adapter
 * renders it, and row clicks, checkbox changes and the confirm handler read or write its isCheck
 * flags. The request starts from onCreate, and pre-selection runs only after the response has
 * filled the list, since it matches against the loaded teams.
 */
package com.ixdenix.ags.view.activity.work

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import app.ags.net.AgsNet
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.list.ToolbarActivity
import com.ixdenix.ags.model.TaskTeam
import rtsp.BaseItemAdapter

class WorkFilterTeamActivity : ToolbarActivity(LayoutIds.activity_work_filter_team), View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Backs the adapter and every handler; positions reported by the list index straight into it,
     * so it must stay in the order the adapter shows.
     */
    private val teams: MutableList<TaskTeam> = ArrayList()
    private lateinit var adapter: TeamAdapter
    /**
     * Comma-separated group ids to pre-check; null when the caller passed no extra.
     */
    private var teamIds: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val titleView = findViewById<TextView>(ViewIds.title)
        titleView.text = getString(StringIds.filter_team_title)
        teamIds = intent.getStringExtra("teamIds")

        adapter = TeamAdapter(this)
        findViewById<ListView>(ViewIds.team_list).adapter = adapter
        findViewById<ListView>(ViewIds.team_list).onItemClickListener = this
        // Runs before any data arrives, so the empty layout shows until the request adds at least
        // one team.
        updateEmptyState()

        findViewById<TextView>(ViewIds.confirm).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.action_layout).visibility = View.GONE

        requestUserTeams()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            ViewIds.confirm -> {
                // Return the checked teams as comma-separated ids and names
                var typeIds = ""
                var typeName = ""
                // Example: with teams 3 "A" and 7 "B" checked in that order the result is "3,7"
                // and "A,B"; with none checked both extras are empty strings.
                for (equip in teams) {
                    if (equip.isCheck) {
                        if (typeIds == "") {
                            typeIds += equip.teams.groupId
                        }
                        else {
                            typeIds += "," + equip.teams.groupId
                        }
                        if (typeName == "") {
                            typeName += equip.teams.groupName
                        }
                        else {
                            typeName += "," + equip.teams.groupName
                        }
                    }
                }

                finishWithExtras(Activity.RESULT_OK,
                    "filter_teamIds", typeIds,
                    "filter_teamNames", typeName
                )
            }
        }
    }

    //region Query
    private fun requestUserTeams() = launchJob {
        // Only the first page of 20 teams is requested, so any teams beyond that are never listed.
        val pair = AgsNet.getTeams(1, 20)
        val page = pair.first
        val error = pair.second
        // On an error or a missing page nothing changes, so the list stays empty and the empty
        // layout stays visible.
        if (error == null && page != null) {
            if (page.total > 0) {
                for (team in page.list) {
                    teams.add(TaskTeam(false, team))
                }
            }
            updateEmptyState()
            // Must follow the loop, since it matches ids against the teams just added; it also
            // hands the list to the adapter.
            applyInitialSelection()
        }
    }
    //endregion

    //region TeamAdapter
    private inner class TeamAdapter(context: Context):
            BaseItemAdapter<TaskTeam, TeamViewHolder>(context, LayoutIds.item_filter_team, teams) {
        override fun bindViewHolder(data: TaskTeam, position: Int, vh: TeamViewHolder) {
            // Position is set before isChecked because setting isChecked fires the listener below,
            // which writes into teams[position]; in this order it writes the item's own value back
            // to the right item.
            vh.position = position
            vh.checkBox.isChecked = data.isCheck
            vh.nameView.text = data.teams.groupName
        }

        override fun createHolder(view: View): TeamViewHolder = TeamViewHolder(view)
    }

    private inner class TeamViewHolder(view: View) {
        val checkBox: CheckBox = view.findViewById(ViewIds.team_check)
        val nameView: TextView = view.findViewById(ViewIds.team_name)
        var position: Int = -1

        init {
            // Keeps the model in step when the box itself is tapped, using the position stored by
            // the last bind of this recycled row.
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                teams[position].isCheck = isChecked
            }
        }
    }
    //endregion

    //region Events
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Toggles the model's flag, then redraws so the checkbox reflects it.
        teams[position].isCheck = !teams[position].isCheck
        adapter.notifyDataSetInvalidated()
    }
    //endregion

    // Checks the teams whose group ids were passed in as a comma-separated list
    private fun applyInitialSelection() {
        if (teamIds.isNullOrEmpty()) {
            // The adapter is refreshed even with nothing to pre-check so the loaded teams appear.
            adapter.setItems(teams)
            return
        }
        // Spaces are stripped before splitting, so " 3, 7" matches groups 3 and 7; each token must
        // then parse as a Long, and ids matching no loaded team are ignored.
        for (team in teamIds!!.replace(" ", "").split(",")) {
            for (my in teams) {
                if (my.teams.groupId == team.toLong()) {
                    my.isCheck = true
                }
            }
        }
        adapter.setItems(teams)
    }

    private fun updateEmptyState() {
        if (teams.size == 0){
            findViewById<LinearLayout>(ViewIds.empty_layout).visibility = View.VISIBLE
            findViewById<LinearLayout>(ViewIds.content_layout).visibility = View.GONE
        }
        else {
            findViewById<LinearLayout>(ViewIds.empty_layout).visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.content_layout).visibility = View.VISIBLE
        }
    }
}
