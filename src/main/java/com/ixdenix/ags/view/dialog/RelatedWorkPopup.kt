/*
 * Shows a bottom popup that loads works page by page, lets the user tick some of them, and relates
 * the ticked works to the task given by taskId. The works list holds each fetched work with its
 * check flag, and the item click handler, the row checkbox and the confirm button all read or
 * write it. The adapter must be built in onCreate before the first request, because each response
 * is pushed into it. After a successful relate call the popup dismisses itself, and onDismiss then
 * calls complete.
 */
package com.ixdenix.ags.view.dialog

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixdenix.ags.R
import com.ixdenix.ags.model.Works
import com.ixdenix.api.widget.ClickableRecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import app.log.formatDateYmd
import app.log.getEstimateText
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import app.ags.net.AgsNet
import rtsp.ViewHolderAdapter
import app.format.ContextUtils

/**
 * 关联作业弹窗
 */
class RelatedWorkPopup constructor(
    context: Context,
    val taskId: Long,
    var teamIds: List<Long>?,
    private val complete: () -> Unit
) :
    BottomPopupViewKt(context), OnRefreshListener, OnLoadMoreListener {

    /**
     * Next page to request; it starts at 1 and advances only when the server total exceeds what
     * has been loaded.
     */
    private var page = 1
    private var hasMore = true
    /**
     * Grows with each loaded page and is never cleared, so rows and click positions index into it
     * directly.
     */
    private var works = mutableListOf<Works>()
    /**
     * Assigned in onCreate; requestBlockWorks uses it, so no request may run before onCreate.
     */
    private lateinit var adapter: WorksAdapter

    // Looks a view up by id once and keeps it for later calls.
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findViewCached(id: Int): T {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view as T
    }

    override fun getImplLayoutId(): Int {
        // Caps the popup at two thirds of the screen height, multiplying before dividing in
        // integers: a 1920 px screen gives 1280.
        popupInfo.maxHeight = 2 * ContextUtils.getScreenHeight(context) / 3
        return R.layout.popup_related_work
    }

    override fun onCreate() {
        findViewCached<TextView>(R.id.titleText).setText(R.string.relatedWorkTitle)
        findViewCached<ClickableRecyclerView>(R.id.recyclerView).run {
            // A row tap flips that work's flag, redraws the whole list and re-evaluates the
            // confirm button.
            setOnItemClickListener { _, _, position, _ ->
                works[position].let { it.isCheck = !it.isCheck }
                this@RelatedWorkPopup.adapter.notifyDataSetChanged()
                updateConfirmButton()
            }
            this@RelatedWorkPopup.adapter = WorksAdapter()
            setAdapter(this@RelatedWorkPopup.adapter)
            // Two columns in landscape, one otherwise.
            val count = if (ContextUtils.isLandscape(context)) 2 else 1
            layoutManager = GridLayoutManager(context, count)
        }
        // The list is shown and the empty image hidden until a response says otherwise.
        setEmptyState(false)

        refreshLayout.setOnRefreshListener(this)
        refreshLayout.setOnLoadMoreListener(this)

        findViewCached<Button>(R.id.confirmButton).setOnClickListener {
            // Joins the checked work ids in list order, so checked ids 12 and 20 give "12,20".
            var id = ""
            works.forEach {
                if (it.isCheck) {
                    id += if (id == "") "${it.work.workId}" else ",${it.work.workId}"
                }
            }
            // With nothing checked the user gets a hint and no request is sent.
            if (id == "") {
                Toast.makeText(
                    context,
                    context.getString(R.string.selectWorkTip),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                launchJob {
                    worksRelatedTask(taskId, id)
                }
            }
        }

        // Loads the first page as soon as the popup is created.
        launchJob {
            requestBlockWorks()
        }
    }

    private fun setEmptyState(empty: Boolean) {
        findViewCached<ImageView>(R.id.emptyImage)
            .visibility = if (empty) {
            View.VISIBLE
        } else {
            View.GONE
        }
        findViewCached<ClickableRecyclerView>(R.id.recyclerView)
            .visibility = if (empty) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    /**
     * Enables the button at the first checked work and stops there, otherwise disables it; an
     * empty list leaves the button as it was.
     */
    private fun updateConfirmButton() {
        works.forEach {
            if (it.isCheck) {
                findViewCached<Button>(R.id.confirmButton).isEnabled = true
                return
            } else {
                findViewCached<Button>(R.id.confirmButton).isEnabled = false
            }
        }
    }

    private val refreshLayout get() = findViewCached<SmartRefreshLayout>(R.id.refreshLayout)

    /**
     * Pull to refresh only ends the animation; the list and page are left as they are.
     */
    override fun onRefresh(refresh: RefreshLayout) {
        refresh.finishRefresh()
    }

    /**
     * Once hasMore is false, further load-more gestures just end the loading state.
     */
    override fun onLoadMore(refresh: RefreshLayout) {
        if (hasMore) {
            launchJob {
                requestBlockWorks()
            }
        } else {
            refresh.finishLoadMore()
        }
    }

    private suspend fun requestBlockWorks() {
        // Requests 50 works per page for the given teams, with noTask set to "1".
        val (pageData, error) = AgsNet.getBlockWorks(
            pageIndex = page,
            pageSize = 50,
            keyword = null,
            teamIds = teamIds?.joinToString(","),
            startTime = null,
            endTime = null,
            taskId = null,
            noTask = "1"
        )
        // On error only a toast is shown, but the list is still rebound and loading ended below.
        if (error != null) {
            Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
        } else pageData?.let {
            if (it.total > 0) {
                // With total 120, the first page gives 120 > 0 + 50, so page becomes 2; the second
                // gives 120 > 100, so page becomes 3; the third (20 items) gives 120 > 120 false,
                // so load more is turned off.
                hasMore = if (it.total > works.size + it.list.size) {
                    page++
                    true
                } else false
                refreshLayout.setEnableLoadMore(hasMore)
                it.list.forEach { works ->
                    this.works.add(
                        Works(
                            isCheck = false,
                            work = works
                        )
                    )
                }
            }
            // The empty image appears only when the server reports a total of zero or less.
            setEmptyState(it.total <= 0)
        }
        // Runs after both success and error, so the loading indicator always stops.
        adapter.setItems(works)
        updateConfirmButton()
        refreshLayout.finishLoadMore()
    }

    /**
     * Sends the comma-joined ids; on success the popup closes, which leads to the complete
     * callback.
     */
    private suspend fun worksRelatedTask(taskId: Long, ids: String) {
        val error = AgsNet.relateWorksToTask(
            taskId = taskId,
            workIds = ids
        )
        if (error != null) {
            Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
        } else {
            dismiss()
        }
    }

    /**
     * complete runs after the base dismissal handling.
     */
    override fun onDismiss() {
        super.onDismiss()
        complete()
    }

    inner class WorkViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val checkBox: CheckBox = itemView.findViewById(R.id.checkBox)
        val blockName: TextView = itemView.findViewById(R.id.blockName)
        val updateTime: TextView = itemView.findViewById(R.id.updateTime)
        val progress: TextView = itemView.findViewById(R.id.progress)
        val status: TextView = itemView.findViewById(R.id.status)
        val regionName: TextView = itemView.findViewById(R.id.regionName)
        val blockNum: TextView = itemView.findViewById(R.id.blockNum)
        val area: TextView = itemView.findViewById(R.id.area)
        val groupName: TextView = itemView.findViewById(R.id.groupName)
        val taskName: TextView = itemView.findViewById(R.id.taskName)
        val operUserNames: TextView = itemView.findViewById(R.id.operUserNames)

        init {
            // The checkbox writes its state straight into the works entry at this row's adapter
            // position; setting isChecked in bindItem fires this too, writing back the same value.
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                works[adapterPosition].isCheck = isChecked
                updateConfirmButton()
            }
        }
    }

    private inner class WorksAdapter :
        ViewHolderAdapter<Works, WorkViewHolder>(R.layout.item_related_work) {

        override fun holderFromView(view: View): WorkViewHolder {
            return WorkViewHolder(view)
        }

        override fun bindItem(holder: WorkViewHolder, elem: Works) {
            // Progress is the sprayed share of the area as a whole percent, capped at 100:
            // sprayArea 30 on area 120 gives 25.
            val progress = if (elem.work.sprayArea >= elem.work.area) {
                100
            } else {
                (elem.work.sprayArea * 100 / elem.work.area).toInt()
            }

            holder.run {
                checkBox.isChecked = elem.isCheck

                blockName.text = elem.work.blockName
                updateTime.text = formatDateYmd(elem.work.updateTime)
                this.progress.text = "$progress%"

                this.regionName.text = elem.work.regionName
                blockNum.text = elem.work.blockNum
                area.text = context.getEstimateText(elem.work.area)


                // A null or empty group name shows the unknown text, while the task name below
                // falls back only when it is null.
                groupName.text = if (elem.work.groupName.isNullOrEmpty()) {
                    context.getString(R.string.unknown)
                } else elem.work.groupName

                taskName.text = if (elem.work.taskName == null) {
                    context.getString(R.string.unknown)
                } else elem.work.taskName

                // Joins operator names with commas; a null list leaves the field empty.
                operUserNames.text = let {
                    var users = ""
                    elem.work.operUserNames?.forEach { user ->
                        users += if (users == "") user else ",$user"
                    }
                    users
                }

                // Text and background are picked together from the completion flag.
                val bgRes = if (elem.work.isComplete) {
                    status.text = context.getString(R.string.completed)
                    R.drawable.bg_complete
                } else {
                    status.text = context.getString(R.string.uncompleted)
                    R.drawable.bg_incomplete
                }
                status.setBackgroundResource(bgRes)
            }
        }
    }

}
