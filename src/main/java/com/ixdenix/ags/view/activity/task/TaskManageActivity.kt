/*
 * Shows a refreshable, paged list of tasks. TaskViewModel fetches each page from
 * AgsNet.getTaskList by page index and size. TaskAdapter fills a TaskViewHolder row for each
 * TaskList with its name, teams, start date, crops, estimated area, percent and completion status.
 * Tapping a row opens TaskDetailActivity with the task id under "TASKID". The add button is hidden
 * unless the session user has order permission, and it opens TaskNewActivity with a callback that
 * reloads the first page. Each load writes the total task count into the title.
 */
package com.ixdenix.ags.view.activity.task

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
import app.log.formatDateYmd
import app.log.getEstimateText
import app.viewmodel2.PagedListViewModel
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ixdenix.ags.model.Page
import com.ixdenix.ags.model.TaskList
import rtsp.ViewHolderAdapter

class TaskManageActivity : RefreshListActivity<TaskList, TaskManageActivity.TaskViewHolder>(LayoutIds.activityList) {

    /**
     * Looks up each row view once when the holder is created, so binding only assigns text and
     * backgrounds.
     */
    class TaskViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val taskNameView: TextView = itemView.findViewById(ViewIds.manageTaskName)
        val statusView: TextView = itemView.findViewById(ViewIds.manageStatus)
        val teamView: TextView = itemView.findViewById(ViewIds.manageTeam)
        val startTimeView: TextView = itemView.findViewById(ViewIds.manageStartTime)
        val cropsView: TextView = itemView.findViewById(ViewIds.itemText)
        val estimateAreaView: TextView = itemView.findViewById(ViewIds.manageEstimateArea)
        val percentView: TextView = itemView.findViewById(ViewIds.managePercent)
    }

    class TaskViewModel : PagedListViewModel<TaskList>() {
        override suspend fun fetchPage(page: Int, pageSize: Int): Pair<Page<TaskList>?, String?> =
            AgsNet.getTaskList(page, pageSize, null)
    }

    private inner class TaskAdapter : ViewHolderAdapter<TaskList, TaskViewHolder>(LayoutIds.taskItem) {

        override fun holderFromView(v: View): TaskViewHolder = TaskViewHolder(v)

        /**
         * Fills every view on each bind, because recycled holders keep the text and background of
         * whichever task they showed before.
         */
        override fun bindItem(holder: TaskViewHolder, elem: TaskList) {
            holder.taskNameView.text = elem.taskName
            val team = elem.groups
            // Both a null and an empty group list show the teamNull string, so the team view is
            // never left blank.
            if (team.isNullOrEmpty()) {
                holder.teamView.text = getString(StringIds.teamNull)
            } else {
                // Joins group names with a bare comma, with no trailing separator; groups named A
                // and B give "A,B".
                var teamText = ""
                // Destructuring keeps only the second component of each group as its displayed
                // name.
                for ((_, name) in team) {
                    teamText += if (teamText == "") {
                        name
                    } else {
                        ",$name"
                    }
                }
                holder.teamView.text = teamText
            }
            holder.startTimeView.text = formatDateYmd(elem.startTime)
            val crops = elem.crops
            // Only null falls back to nullNormal here; an empty crop list skips the loop and shows
            // empty text.
            if (crops == null) {
                holder.cropsView.text = getString(StringIds.nullNormal)
            } else {
                var cropText = ""
                for ((_, name) in crops) {
                    cropText += if (cropText == "") {
                        name
                    } else {
                        ",$name"
                    }
                }
                holder.cropsView.text = cropText
            }
            holder.estimateAreaView.text = getEstimateText(elem.estimateArea)
            // The raw percent is shown with a sign appended, so 40 becomes "40%".
            holder.percentView.text = "${elem.taskPercent}%"
            if (elem.isComplete) {
                holder.statusView.text = getString(StringIds.statusComplete)
                holder.statusView.setBackgroundResource(ResourceIds.doneBackground)
            } else {
                holder.statusView.text = getString(StringIds.statusIncomplete)
                holder.statusView.setBackgroundResource(ResourceIds.pendingBackground)
            }
        }
    }

    private fun updateAddVisibility() {
        val user = SessionState.user
        // With no session user the button keeps the visibility it has in the layout.
        if (user == null) return
        val visible = user.hasOrderPermission()
        findViewById<FloatingActionButton>(ViewIds.addButton).visibility =
            if (visible) View.VISIBLE else View.GONE
    }

    override fun createAdapter(): ViewHolderAdapter<TaskList, TaskViewHolder> = TaskAdapter()

    override fun createPagingViewModel(): PagedListViewModel<TaskList> =
        ViewModelProvider(this)[TaskViewModel::class.java]

    override fun onItemClicked(pos: Int, item: TaskList) {
        openActivity(TaskDetailActivity::class.java, "TASKID", item.taskId)
    }

    override fun initViews() {
        super.initViews()
        // Runs after the base views are set up, so the add button can be found.
        updateAddVisibility()
        findViewById<FloatingActionButton>(ViewIds.addButton).setOnClickListener {
            // Request code 101 identifies this launch; the lambda reloads from the first page so a
            // newly created task can appear.
            startActivityForResultWithExtras(TaskNewActivity::class.java, 101) {
                reloadFirstPage()
            }
        }
    }

    override fun onDataLoaded(totalCount: Int) {
        // Keeps the base handling, then formats taskCount with the total, for example 25.
        super.onDataLoaded(totalCount)
        findViewById<TextView>(ViewIds.titleText).text = getString(StringIds.taskCount, totalCount)
    }
}
