/*
 * Lets the user choose which teams a task is assigned to, then sends only the difference to the
 * server. On creation two background jobs load the task's current groups into taskGroups and the
 * user's teams into teams, and each ends with refreshList, so whichever finishes last still marks
 * the matching teams as checked. Row clicks, row checkboxes and the popup all write the isCheck
 * flag on the shared teams list, which the adapter also displays. Submit diffs taskGroups against
 * the checked teams into toAdd and toRemove, posts them, and closes on success or when nothing
 * changed.
 */
package com.ixdenix.ags.view.activity.task

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import app.ags.net.AgsNet
import app.format.ContextUtils
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.list.ToolbarActivity
import com.ixdenix.ags.model.Group
import com.ixdenix.ags.model.TaskTeam
import com.ixdenix.ags.view.dialog.TaskAssignTeamPopup
import rtsp.BaseItemAdapter
import ui.PopupDefaults

class TaskAssignTeamActivity : ToolbarActivity(LayoutIds.taskAssignTeam),
        AdapterView.OnItemClickListener, View.OnClickListener {

    private val taskGroups: MutableList<Group> = mutableListOf()
    private val teams: MutableList<TaskTeam> = mutableListOf()

    private var taskId: Long = 0
    private var taskStatus: Int = 0
    private var toAdd: List<Group> = emptyList() //  添加任务组
    private var toRemove: List<Group> = emptyList() // 移除任务组
    private lateinit var adapter: TeamAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(ViewIds.titleText).text = getString(StringIds.taskAssignTitle)
        // Missing extras fall back to -1, and that value is passed on unchanged to the requests
        // and status checks.
        taskId = intent.getLongExtra("TASKID", -1)
        taskStatus = intent.getIntExtra("TASKSTATUS", -1)
        adapter = TeamAdapter(this)
        findViewById<ListView>(ViewIds.teamListView).apply {
            adapter = this@TaskAssignTeamActivity.adapter
            onItemClickListener = this@TaskAssignTeamActivity
        }
        findViewById<TextView>(ViewIds.submitButton).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.openPopupLayout).setOnClickListener(this)
        requestTaskTeams(taskId)
        requestUserTeams()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            ViewIds.submitButton -> { // 提交
                // Status 3 closes without sending anything and status 1 only shows a toast and
                // stays open; any other status computes and submits the changes.
                if (taskStatus == 3) {
                    finish()
                } else if (taskStatus == 1) {
                    ContextUtils.showToast(this, getString(StringIds.taskOff))
                } else {
                    computeGroupChanges(taskGroups, checkedTeams())
                    changeTaskTeams(taskId, toAdd, toRemove)
                }
            }
            ViewIds.openPopupLayout -> { // 打开弹框
                // The popup is declared first as a nullable var so the callback passed to its own
                // constructor can reach it; by the time the callback runs, popup has been
                // assigned.
                var popup: TaskAssignTeamPopup? = null
                popup = TaskAssignTeamPopup(this, checkedTeams()) {
                    popup?.let { p ->
                        this.teams.forEach { team -> team.isCheck = false }
                        p.teams.forEach { pt ->
                            for (i in 0 until this.teams.size) {
                                if (pt.teams.groupId == this.teams[i].teams.groupId) {
                                    this.teams[i].isCheck = true
                                }
                            }
                        }
                        adapter.setItems(this.teams)
                        updateCount(checkedTeams().size)
                    }
                }
                PopupDefaults.PopupBuilder(this).applyConfig(popup).show()
            }
        }
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Toggles the flag in the shared list; notifyDataSetChanged makes the rows rebind and
        // redraw their checkboxes.
        teams[position].isCheck = !teams[position].isCheck
        adapter.notifyDataSetChanged()
        updateCount(checkedTeams().size)
    }

    // 请求任务组
    private fun requestTaskTeams(taskId: Long) {
        launchJob {
            // A failed request shows the error as a toast, but refreshList still runs so the empty
            // state is updated.
            val (page, error) = AgsNet.getGroupList(taskId)
            if (error != null)
                ContextUtils.showToast(this@TaskAssignTeamActivity, error)
            else if (page != null)
                page.groups.forEach { taskGroups.add(it) }
            refreshList()
        }

    }

    // 用户所在 任务组 列表
    private fun requestUserTeams() {
        launchJob {
            // Errors are dropped silently here; each returned team is wrapped unchecked and
            // refreshList then checks the ones already on the task.
            val (page, error) = AgsNet.getTeams(1, 100)
            if (error == null && page != null) {
                if (page.total > 0) {
                    page.list.forEach { team -> teams.add(TaskTeam(false, team)) }
                }
            }
            refreshList()
        }
    }

    // 更新 已选择 个数
    private fun updateCount(count: Int) {
        if (count > 0) {
            // A zero count clears the label instead of showing 0.
            findViewById<TextView>(ViewIds.countText).text = "$count"
        } else {
            findViewById<TextView>(ViewIds.countText).text = ""
        }
    }

    // 已经选中的任务组
    private fun checkedTeams(): List<TaskTeam> {
        return teams.filter { it.isCheck }
    }

    // 计算 任务组 改变
    private fun computeGroupChanges(tgs: List<Group>, cts: List<TaskTeam>) {
        // For example, task groups {1, 2} and checked teams {2, 3}: team 2 is found in the map and
        // removed from it, team 3 is not found and goes to toAdd, and group 1 is left over and
        // goes to toRemove.
        val groupsById = hashMapOf<Long, Group>()
        val keptGroups = mutableListOf<Group>()
        val addedGroups = mutableListOf<Group>()
        val removedGroups = mutableListOf<Group>()

        tgs.forEach {
            groupsById[it.groupId] = it
        }

        cts.forEach {
            val id = it.teams.groupId
            // Removing a matched id from the map is what leaves only the unchecked task groups
            // behind for toRemove.
            if (groupsById[id] != null && id == groupsById[id]!!.groupId) {
                keptGroups.add(Group(id, it.teams.groupName))
                groupsById.remove(id)
            } else {
                addedGroups.add(Group(id, it.teams.groupName))
            }
        }

        for (entry in groupsById.entries) {
            removedGroups.add(entry.value)
        }
        toRemove = removedGroups
        toAdd = addedGroups
    }

    // 修改 任务组
    private fun changeTaskTeams(taskId: Long, addTeams: List<Group>, removeTeams: List<Group>) {
        // With no changes the screen closes without making a request.
        if (addTeams.isEmpty() && removeTeams.isEmpty()) {
            finish()
        } else {
            launchJob {
                val error = AgsNet.updateTaskTeams(taskId, addTeams, removeTeams)
                // On failure the screen stays open, so the user can submit again.
                if (error != null) {
                    ContextUtils.showToast(this@TaskAssignTeamActivity, error)
                } else {
                    finish()
                }
            }
        }
    }

    // 刷新列表
    private fun refreshList() {

        // Only sets flags to true and never clears them, so each call re-checks every team that
        // belongs to the task.
        taskGroups.forEach { taskg ->
            teams.forEach { ct ->
                if (taskg.groupId == ct.teams.groupId) {
                    ct.isCheck = true
                }
            }
        }
        adapter.setItems(teams)
        updateEmptyState()
    }

    // 更新 teams状态
    private fun updateEmptyState() {
        if (teams.size == 0) {
            findViewById<LinearLayout>(ViewIds.emptyLayout).visibility = View.VISIBLE
            findViewById<LinearLayout>(ViewIds.contentLayout).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(ViewIds.emptyLayout).visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.contentLayout).visibility = View.VISIBLE
        }
    }

    // 适配器
    private inner class TeamAdapter(context: Context) :
            BaseItemAdapter<TaskTeam, ViewHolder>(context, LayoutIds.itemTaskTeam, teams) {

        override fun createHolder(view: View): ViewHolder {
            return ViewHolder(view)
        }

        /**
         * Position is stored before isChecked is set, so the change listener, which can fire
         * during binding, writes the same value back to the correct row.
         */
        override fun bindViewHolder(data: TaskTeam, position: Int, viewHolder: ViewHolder) {
            viewHolder.position = position
            viewHolder.checkBox.isChecked = data.isCheck
            viewHolder.nameText.text = data.teams.groupName
        }
    }

    private inner class ViewHolder(view: View) {

        val checkBox: CheckBox = view.findViewById(ViewIds.checkBox)
        val nameText: TextView = view.findViewById(ViewIds.nameText)

        /**
         * Stays -1 until the holder is first bound.
         */
        var position: Int = -1

        init {
            // Writes straight into teams and updates the count without notifying the adapter,
            // because the checkbox already shows the new state.
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                teams[position].isCheck = isChecked
                updateCount(checkedTeams().size)
            }
        }

    }

}
