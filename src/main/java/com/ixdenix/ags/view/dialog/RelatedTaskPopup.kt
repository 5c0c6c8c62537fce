/*
 * A bottom popup that pages through tasks from AgsNet and, once the user confirms a task in a
 * dialog, relates the given work ids to it. onCreate wires the item click, adapter, column count
 * and refresh listeners, then loads the first page. requestTasks appends each page to the shared
 * tasks list and sets pageIndex and hasMore, which onLoadMore reads to decide whether to ask for
 * more. The complete callback runs when the popup is destroyed, whether or not a task was related.
 */
package com.ixdenix.ags.view.dialog

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ags.net.AgsNet
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import app.format.ContextUtils
import app.ids.LayoutIds
import app.ids.ResourceIds
import app.ids.StringIds
import app.ids.ViewIds
import app.log.formatDateYmd
import app.log.getEstimateText
import com.ixdenix.ags.model.TaskList
import com.ixdenix.api.widget.ClickableRecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import rtsp.ViewHolderAdapter

/**
 * workIds is passed as given to relateWorksToTask; relatedIds, when not null, is joined with
 * commas and sent as the third argument of every getTaskList call.
 */
class RelatedTaskPopup(context: Context,
	private val workIds: String,
	private val relatedIds: List<Long>?,
	private val complete: () -> Unit) : BottomPopupViewKt(context),
	OnRefreshListener, OnLoadMoreListener {

	private val tasks: MutableList<TaskList> = mutableListOf()
	private var pageIndex = 1
	private var hasMore = true
	private lateinit var adapter: TaskAdapter
	/**
	 * Stays -1 until a task is confirmed, and is set as soon as the relate request is launched,
	 * before its result is known.
	 */
	var taskId: Long = -1L

	override fun getImplLayoutId(): Int {
		// Caps the popup at two thirds of the screen, for example 1280 px on a 1920 px screen.
		popupInfo.maxHeight = ContextUtils.getScreenHeight(context) * 2 / 3
		return LayoutIds.popup_related_task
	}

	override fun onCreate() {
		clickableRecyclerView.setOnItemClickListener { _, _, position, _ ->
			ConfirmDialog(context, context.getString(StringIds.work_related_task_title),
				context.getString(StringIds.work_related_task_confirm))
				.setNegativeListener {
					// position indexes tasks directly, which lines up because the adapter is
					// always given the same tasks list.
					worksRelatedTask(tasks[position].taskId, workIds)
					taskId = tasks[position].taskId
				}.show()
		}
		adapter = TaskAdapter()
		recyclerView.adapter = adapter
		// Two columns in landscape, one otherwise.
		clickableRecyclerView.layoutManager = GridLayoutManager(context,
			if (ContextUtils.isLandscape(context)) 2 else 1)
		// The empty image shows until a response reports a total above zero.
		setEmptyState(true)
		smartRefresh.setOnRefreshListener(this)
		smartRefresh.setOnLoadMoreListener(this)
		requestTasks()
	}

	private val recyclerView get() = findViewById<RecyclerView>(ViewIds.task_list)

	private val smartRefresh get() = findViewById<SmartRefreshLayout>(ViewIds.refresh_layout)

	private fun requestTasks() = launchJob {
		val (data, err) = AgsNet.getTaskList(pageIndex, 50, relatedIds?.joinToString(","))
		if (err != null) {
			Toast.makeText(context, err, Toast.LENGTH_SHORT).show()
		} else if (data != null) {
			if (data.total > 0){
				// The check runs before the page is appended. With a total of 120 and pages of 50:
				// 0+50 and 50+50 are below 120, so pageIndex goes to 2 then 3; then 100+20 equals
				// 120, so hasMore becomes false.
				if (data.total > tasks.size + data.list.size) {
					pageIndex++
					hasMore = true
				} else {
					hasMore = false
				}
				smartRefresh.setEnableLoadMore(hasMore)
				tasks.addAll(data.list)
			}
			setEmptyState(data.total <= 0)
		}
		// Runs on error too, so the load-more indicator is always stopped.
		adapter.setItems(tasks)
		smartRefresh.finishLoadMore()
	}

	private fun setEmptyState(empty: Boolean) {
		findViewById<ImageView>(ViewIds.empty_image).isVisible = empty
		recyclerView.isVisible = !empty
	}

	private val clickableRecyclerView get() = findViewById<ClickableRecyclerView>(ViewIds.task_list)

	override fun onRefresh(refresh: RefreshLayout) {
		// Pull-to-refresh only ends its indicator; no data is reloaded.
		refresh.finishRefresh()
	}

	override fun onLoadMore(refresh: RefreshLayout) {
		if (hasMore){
			requestTasks()
		} else {
			refresh.finishLoadMore()
		}
	}

	private inner class TaskAdapter : ViewHolderAdapter<TaskList, TaskViewHolder>(LayoutIds.item_related_task) {

		override fun holderFromView(view: View): TaskViewHolder = TaskViewHolder(view)

		override fun bindItem(holder: TaskViewHolder, elem: TaskList) {
			if (elem.isComplete){
				holder.statusView.text = context.getString(StringIds.task_complete)
				holder.statusView.setBackgroundResource(ResourceIds.bg_task_complete)
			} else {
				holder.statusView.text = context.getString(StringIds.task_incomplete)
				holder.statusView.setBackgroundResource(ResourceIds.bg_task_incomplete)
			}
			// Group values are joined with commas and no spaces, for example "A,B".
			var groupStr = ""
			val groups = elem.groups
			if (groups.isNullOrEmpty()) {
				groupStr = context.getString(StringIds.task_team_null)
			} else {
				groups.forEach {
					groupStr += if (groupStr == "") {
						it.value
					} else {
						",${it.value}"
					}
				}
			}
			holder.groupsView.text = groupStr
			holder.nameView.text = elem.taskName
			holder.areaView.text = context.getEstimateText(elem.estimateArea)
			holder.timeView.text = formatDateYmd(elem.startTime)
		}
	}

	private fun worksRelatedTask(taskId: Long, workIds: String) = launchJob {
		val err = AgsNet.relateWorksToTask(taskId, workIds)
		if (err != null) {
			Toast.makeText(context, err, Toast.LENGTH_SHORT).show()
		} else {
			Toast.makeText(context, context.getString(StringIds.work_related_task_success), Toast.LENGTH_SHORT).show()
			// The popup closes only on success, so after an error the user can pick again.
			dismiss()
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		complete()
	}

	class TaskViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val nameView = itemView.findViewById<TextView>(ViewIds.task_name)
		val areaView = itemView.findViewById<TextView>(ViewIds.task_area)
		val statusView = itemView.findViewById<TextView>(ViewIds.task_state)
		val groupsView = itemView.findViewById<TextView>(ViewIds.task_team)
		val timeView = itemView.findViewById<TextView>(ViewIds.task_time)
	}
}
