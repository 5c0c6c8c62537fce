/*
 * Shows the task linked to a work item in a single-row list and lets the user link another one.
 * The work, team and task ids come from the launching intent. requestTaskDetail fetches the task
 * over the network inside launchJob and replaces the shared tasks list, which TaskAdapter reads
 * when it binds rows. The button opens RelatedTaskPopup, whose callback fetches again, and tapping
 * a row opens the task detail screen.
 */
package com.ixdenix.ags.view.activity.work

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import app.format.formatFloat
import app.format.showToast
import app.ags.net.AgsNet
import app.ids.LayoutIds
import app.ids.ResourceIds
import app.ids.StringIds
import app.ids.ViewIds
import app.list.ToolbarActivity
import app.log.formatDateYmd
import com.ixdenix.ags.model.TaskList
import com.ixdenix.ags.view.activity.task.TaskDetailActivity
import com.ixdenix.ags.view.dialog.RelatedTaskPopup
import rtsp.BaseItemAdapter
import ui.PopupDefaults

class WorkRelatedTaskActivity : ToolbarActivity(LayoutIds.layoutWorkRelatedTask),
  AdapterView.OnItemClickListener {

  /**
   * Each id falls back to -1 when the launching intent lacks that extra.
   */
  private var taskId: Long = -1
  private var workId: Long = -1
  private var teamId: Long = -1

  /**
   * Backing list shared with TaskAdapter; requestTaskDetail clears it before each add, so it holds
   * at most one entry.
   */
  private val tasks: MutableList<TaskList> = ArrayList( )

  private lateinit var adapter: TaskAdapter

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // 获取关联任务信息
    taskId = intent.getLongExtra("taskId", -1)
    workId = intent.getLongExtra("workId", -1)
    teamId = intent.getLongExtra("teamId", -1)
    adapter = TaskAdapter(this)
    findViewById<ListView>(ViewIds.listRelatedTasks).adapter = adapter
    findViewById<ListView>(ViewIds.listRelatedTasks).onItemClickListener = this
    findViewById<TextView>(ViewIds.textTitle).text = getString(StringIds.relatedTasksTitle)
    requestTaskDetail(taskId)
    findViewById<Button>(ViewIds.buttonRelatedTask).setOnClickListener{
      showRelatedTaskPopup(it)
    }
  }

  /**
   * Caches the row's text views so a recycled row can be bound without looking them up again.
   */
  class ViewHolder(convertView: View) {
    val nameText: TextView = convertView.findViewById(ViewIds.textName)
    val statusText: TextView = convertView.findViewById(ViewIds.textStatus)
    val groupsText: TextView = convertView.findViewById(ViewIds.textGroups)
    val startTimeText: TextView = convertView.findViewById(ViewIds.textStartTime)
    val cropsText: TextView = convertView.findViewById(ViewIds.textCrops)
    val areaText: TextView = convertView.findViewById(ViewIds.textArea)
    val percentText: TextView = convertView.findViewById(ViewIds.textPercent)
  }

  /**
   * Inner class, so it can hand the activity's tasks list to the base adapter and call getString
   * while binding.
   */
  private inner class TaskAdapter(context: Context) :
    BaseItemAdapter<TaskList, ViewHolder>(context, LayoutIds.layoutRelatedTaskItem, tasks) {
    override fun createHolder(view: View): ViewHolder {
      return ViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun bindViewHolder(data: TaskList, i: Int, vh: ViewHolder) {
      vh.nameText.text = data.taskName
      // 1.group
      var value = ""
      // Null groups show the taskTeamNull string; otherwise the map's values are joined with
      // commas, so {a=A, b=B} gives "A,B" and an empty map leaves the text blank.
      if (data.groups == null) {
        value = getString(StringIds.taskTeamNull)
      } else {
        for ((/* key = */ _, v) in data.groups) {
          value += if (value == "") v else "," + v
        }
      }
      vh.groupsText.text = value
      // 2.startTime
      vh.startTimeText.text = formatDateYmd(data.startTime)
      // 3.crops
      value = if (data.crops == null) {
        getString(StringIds.nullNormal)
      } else {
        ""
      }
      // Crops follow the same joining rule, with nullNormal shown when the map is null.
      if (data.crops != null) {
        for ((/* key = */ _, v) in data.crops) {
          value += if (value == "") v else "," + v
        }
      }
      vh.cropsText.text = value
      // 4.estimateArea
      vh.areaText.text = formatFloat(data.estimateArea, 1) + "亩"
      // 5.taskPercent
      vh.percentText.text = "${data.taskPercent}%"
      // 6.completed
      if (data.isComplete) {
        // Both branches set the text and the background because rows are recycled and would
        // otherwise keep the previous row's status.
        vh.statusText.text = getString(StringIds.taskComplete)
        vh.statusText.setBackgroundResource(ResourceIds.drawableComplete)
      } else {
        vh.statusText.text = getString(StringIds.taskIncomplete)
        vh.statusText.setBackgroundResource(ResourceIds.drawableIncomplete)
      }
    }
  }

  private fun requestTaskDetail(taskId: Long) {
    // On error only a toast is shown and the current list stays; a null task with no error changes
    // nothing.
    launchJob {
      val (task, err) = AgsNet.getTask(taskId)
      if (err != null) {
        showToast(err)
      } else if (task != null) {
        // Clearing before adding leaves exactly one row after each successful fetch, so the popup
        // callback can fetch again without duplicating the row.
        tasks.clear()
        tasks.add(task)
        adapter.setItems(tasks)
      }
    }
  }

  private fun showRelatedTaskPopup(view: View) {
    // Declared before construction so the callback lambda can refer to the popup; by the time the
    // callback runs, the variable holds the instance.
    var relatedTaskPopup: RelatedTaskPopup? = null
    relatedTaskPopup = RelatedTaskPopup(
      this,
      workId.toString(),
      listOf(teamId),
      {
        relatedTaskPopup?.run { if (taskId != -1L) requestTaskDetail(taskId) }
      }
    )
    PopupDefaults.PopupBuilder(this).applyConfig(relatedTaskPopup).show()
  }

  override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    // The row position is not used: every tap opens TaskDetailActivity with the activity's taskId
    // under the TASKID key.
    openActivity(TaskDetailActivity::class.java, "TASKID", taskId)
  }
}
