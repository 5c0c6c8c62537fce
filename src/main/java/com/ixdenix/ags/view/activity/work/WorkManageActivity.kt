/*
 * Shows a paged, refreshable list of work records loaded through AgsNet.getBlockWorks, with a
 * keyword search, a team and time filter popup, and a multi-select mode for linking works to a
 * related task or opening them on a replay map. The nested ViewModel holds the filter state and
 * turns each fetched page into Works items. The activity writes filters into it and calls
 * reloadFirstPage to refetch. A long press turns on select mode, which shows the tail bar and the
 * row checkboxes. The tail buttons read the checked flags kept on each Works item through
 * filterItems.
 */
package com.ixdenix.ags.view.activity.work

import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.ags.net.AgsNet
import app.format.ContextUtils
import app.ids.LayoutIds
import app.ids.ResourceIds
import app.ids.StringIds
import app.ids.ViewIds
import app.list.RefreshListActivity
import app.log.calcProgressPercent
import app.log.formatDateYmd
import app.log.getEstimateText
import app.viewmodel2.PagedListViewModel
import com.ixdenix.ags.model.Page
import com.ixdenix.ags.model.Works
import com.ixdenix.ags.view.activity.SortieMapActivity
import com.ixdenix.ags.view.dialog.RelatedTaskPopup
import com.ixdenix.ags.view.dialog.WorkTeamSelectPopup
import rtsp.ViewHolderAdapter
import ui.PopupDefaults

/**
 * 任务管理
 */
class WorkManageActivity :
    RefreshListActivity<Works, WorkManageActivity.WorkViewHolder>(LayoutIds.activity_work_manage),
    View.OnClickListener {

    /**
     * Obtained through ViewModelProvider, so the filter fields survive configuration changes, and
     * fetchPage reads them again for every page it loads.
     */
    class ViewModel : PagedListViewModel<Works>() {
        var keyword: String? = null
        var startTime: Long? = null
        var endTime: Long? = null
        var teamIds: MutableList<Long> = mutableListOf()
        /**
         * fetchPage does not send searchKeyword or teamNames; they are only copied to and from the
         * team popup so it reopens showing the last selection.
         */
        var searchKeyword: String = ""                          // 查询的团队/农户ID
        var teamNames: String = ""

        override suspend fun fetchPage(
            page: Int,
            pageSize: Int
        ): Pair<Page<Works>?, String?> {
            // teamIds is sent as a comma string, e.g. [3, 7] becomes "3,7". An empty list sends
            // null, so no team filter is applied; taskId and noTask are always null here.
            val (result, errMsg) = AgsNet.getBlockWorks(
                pageIndex = page,
                pageSize = pageSize,
                keyword = keyword,
                teamIds = if (teamIds.isEmpty()) null else teamIds.joinToString(","),
                startTime = startTime,
                endTime = endTime,
                taskId = null,
                noTask = null
            )
            // On success each block is wrapped as Works(false, block), so every loaded row starts
            // unchecked and the server total is kept. Otherwise the pair is (null, errMsg), which
            // is (null, null) if the result is null without a message.
            if (errMsg == null && result != null) {
                val list = mutableListOf<Works>()
                for (block in result.list) {
                    list.add(Works(false, block))
                }
                val res = Page<Works>(
                    total = result.total
                )
                res.list = list
                return Pair(res, null)
            }
            return Pair(null, errMsg)
        }
    }

    /**
     * Set only in createPagingViewModel; the search listener, popup callbacks and openTeamFilter
     * all read it.
     */
    private lateinit var vm: ViewModel

    /**
     * Assigned only when the team filter popup is opened; openTeamFilter reads it and throws
     * UninitializedPropertyAccessException if the popup has never been shown.
     */
    private lateinit var teamPopup: WorkTeamSelectPopup

    // 多选模式
    private var selectMode: Boolean = false
    /**
     * The early return skips a needless full rebind. notifyAllChanged is required because bindItem
     * decides checkbox visibility from selectMode.
     */
    private fun setSelectMode(select: Boolean) {
        if (selectMode == select) return
        selectMode = select

        val tailLayout = findViewById<LinearLayout>(ViewIds.tail_layout)
        tailLayout.visibility = if (selectMode) View.VISIBLE else View.GONE

        notifyAllChanged()
    }

    /**
     * Rebuilt from the list on every collectCheckedWorkIds call, not kept in step with the
     * checkboxes.
     */
    private val checkedWorkIds: MutableSet<String> = mutableSetOf() // 选中的工作ID[去重]

    private val groupIds = mutableListOf<Long>()
    /**
     * Collects distinct non-zero group IDs of checked items, e.g. checked groups 5, 0, 5, 9 give
     * "5,9". It also refills the groupIds field, which the related-task popup reads afterwards, so
     * it must run first.
     */
    private fun collectGroupIds(): String {
        groupIds.clear()
        for (it in filterItems { it.isCheck }) {
            if (it.work.groupId == 0L) continue
            if (!groupIds.contains(it.work.groupId)) {
                groupIds.add(it.work.groupId)
            }
        }
        return groupIds.joinToString(",")
    }

    /**
     * Skips items whose workId is 0 and keeps each ID once, e.g. checked workIds 12, 12, 0 give
     * ["12"].
     */
    private fun collectCheckedWorkIds(): Array<String> {
        checkedWorkIds.clear()
        for (item in filterItems { it.isCheck }) {
            if (item.work.workId == 0L) continue
            if (!checkedWorkIds.contains(item.work.workId.toString())) {
                checkedWorkIds.add(item.work.workId.toString())
            }
        }
        return checkedWorkIds.toTypedArray()
    }

    override fun createPagingViewModel(): PagedListViewModel<Works> {
        vm = ViewModelProvider(this)[ViewModel::class.java]
        return vm
    }

    /**
     * In select mode a tap toggles the item's flag and rebinds so the checkbox follows; otherwise
     * it opens WorkDetailActivity with the workId extra.
     */
    override fun onItemClicked(position: Int, item: Works) {
        if (selectMode) {
            item.isCheck = !item.isCheck
            notifyAllChanged()
        } else {
            openActivity(WorkDetailActivity::class.java, "workId", item.work.workId)
        }
    }

    /**
     * A long press only enters select mode; the pressed item itself is not checked.
     */
    override fun onItemLongClicked(position: Int, item: Works) {
        setSelectMode(true)
    }

    override fun onDataLoaded(count: Int) {
        super.onDataLoaded(count)
        findViewById<TextView>(ViewIds.work_count_text).text = getString(StringIds.work_count, count)
    }

    /**
     * Back first leaves select mode, and only a second press closes the screen; the items' check
     * flags are not cleared.
     */
    override fun onBackPressed() {
        if (selectMode) {
            setSelectMode(false)
            return
        }
        super.onBackPressed()
    }

    //==============================================================================================

    override fun onClick(v: View?) {
        when (v?.id) {
            // The also block copies the view model's current filters into the new popup so it
            // reopens with them. The callback copies the popup's choices back, clears the keyword
            // so search and team filtering don't combine, and reloads from the first page.
            ViewIds.team_filter_layout -> {     // 团队/农户 筛选
                PopupDefaults.PopupBuilder(this)
                    .setAttachView(findViewById<LinearLayout>(ViewIds.team_filter_layout))
                    .applyConfig(
                        WorkTeamSelectPopup(this) {
                            vm.keyword = null
                            vm.startTime = teamPopup.startTime
                            vm.endTime = teamPopup.endTime
                            vm.teamIds = teamPopup.teamIdsList
                            vm.searchKeyword = teamPopup.teamIdsSelect
                            vm.teamNames = teamPopup.teamNamesSelect
                            reloadFirstPage()
                        }.also {
                            teamPopup = it
                            teamPopup.startTime = vm.startTime
                            teamPopup.endTime = vm.endTime
                            teamPopup.teamIdsList = vm.teamIds
                            teamPopup.teamIdsSelect = vm.searchKeyword
                            teamPopup.teamNamesSelect = vm.teamNames
                        }
                    )
                    .show()
            }
            // If no checked item has a non-zero group ID, a toast is shown and no popup opens, so
            // the groupIds field passed below is never empty here.
            ViewIds.related_task_button -> {     // 关联任务
                val groupIds = collectGroupIds()
                if (groupIds == "") {
                    ContextUtils.showToast(this, getString(StringIds.related_task))
                    return
                }
                PopupDefaults.PopupBuilder(this)
                    .applyConfig(
                        RelatedTaskPopup(this, collectCheckedWorkIds().joinToString(","), this.groupIds.ifEmpty { null }) {
                            reloadFirstPage()
                        }
                    )
                    .show()
            }
            // Opens the sortie map with an empty "ids" array and the checked work IDs; nothing
            // happens when none are checked.
            ViewIds.work_review_button -> {     // 作业复盘
                val ids = collectCheckedWorkIds()
                if (ids.isNotEmpty()) {
                    this@WorkManageActivity.openActivity(
                        SortieMapActivity::class.java,
                        "ids", arrayOf<String>(), "workIds", ids
                    )
                }
            }
        }
    }

    //==============================================================================================

    override fun onCreate(savedInstanceState: Bundle?) {
        // The superclass sets the layout, so the views found below exist only after this call.
        super.onCreate(savedInstanceState)

        findViewById<LinearLayout>(ViewIds.team_filter_layout).setOnClickListener(this)
        findViewById<TextView>(ViewIds.related_task_button).setOnClickListener(this)
        findViewById<TextView>(ViewIds.work_review_button).setOnClickListener(this)

        //--------------------------------------------------------------------------------

        findViewById<EditText>(ViewIds.search_edit).setOnEditorActionListener { v, actionId, event ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                // 执行搜索操作
                vm.startTime = null
                // A search clears the time and team filters but leaves searchKeyword and
                // teamNames, so the popup still shows the earlier team selection text.
                vm.endTime = null
                vm.teamIds.clear()
                vm.keyword = findViewById<EditText>(ViewIds.search_edit).text.toString()
                reloadFirstPage()

                // After a search the soft keyboard is hidden using the search field's window
                // token.
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                if (imm.isActive) {
                    // 如果键盘处于激活状态，则关闭键盘
                    imm.hideSoftInputFromWindow(
                        findViewById<EditText>(ViewIds.search_edit).applicationWindowToken,
                        0
                    )
                }
            }
            // Returning true consumes every editor action, including ones other than search.
            true
        }

        //--------------------------------------------------------------------------------

        findViewById<TextView>(ViewIds.work_count_text).text = getString(StringIds.work_count, 0)
    }

    //==============================================================================================

    private val requestCode = 100

    /**
     * Launches the team picker with the current selection. On result the picked IDs and names go
     * into the popup and the view model's display fields only, so vm.teamIds is unchanged and the
     * list is not reloaded here. The it!! throws if no result Intent comes back.
     */
    fun openTeamFilter() {
        startActivityForResultWithExtras(
            WorkFilterTeamActivity::class.java, requestCode,
            arrayOf("teamIds", teamPopup.teamIdsSelect)
        ) {
            val teamIds = it!!.getStringExtra("filter_teamIds") ?: ""
            val teamNames = it.getStringExtra("filter_teamNames") ?: ""
            teamPopup.setTeamsName(teamNames)
            teamPopup.setTeamIds(teamIds)
            vm.searchKeyword = teamIds
            vm.teamNames = teamNames
        }
    }

    //==============================================================================================

    inner class WorkViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val checkBox: CheckBox = itemView.findViewById(ViewIds.item_check)
        val blockNameView: TextView = itemView.findViewById(ViewIds.item_block_name)
        val updateTimeView: TextView = itemView.findViewById(ViewIds.item_update_time)
        /**
         * areaView shows the progress percentage in bindItem, while percentView below shows the
         * area estimate text.
         */
        val areaView: TextView = itemView.findViewById(ViewIds.item_progress)
        val statusView: TextView = itemView.findViewById(ViewIds.item_status)     // 完成状态
        val regionNameView: TextView = itemView.findViewById(ViewIds.item_region_name)

        // 条码号
        val blockNumView: TextView = itemView.findViewById(ViewIds.item_block_num)

        val percentView: TextView = itemView.findViewById(ViewIds.item_area)

        // 关联任务
        val groupNameView: TextView = itemView.findViewById(ViewIds.item_group_name)

        // 关联临时任务
        val taskNameView: TextView = itemView.findViewById(ViewIds.item_task_name)

        //  操作者
        val operUsersView: TextView = itemView.findViewById(ViewIds.item_oper_users)

        //  农户名
        val farmerNameView: TextView = itemView.findViewById(ViewIds.item_farmer_name)

        /**
         * Writes the checkbox state straight into the item at adapterPosition. bindItem setting
         * isChecked also fires this, writing the same value back.
         */
        init {
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                getItem(adapterPosition).isCheck = isChecked
            }
        }
    }

    private inner class WorkAdapter : ViewHolderAdapter<Works, WorkViewHolder>(LayoutIds.item_work_manage) {

        override fun holderFromView(v: View): WorkViewHolder {
            return WorkViewHolder(v)
        }

        /**
         * The percent from calcProgressPercent is shown with a "%" suffix. Missing group, task or
         * farmer names fall back to "--" or the empty-name strings.
         */
        override fun bindItem(holder: WorkViewHolder, elem: Works) {
            val percent = calcProgressPercent(
                elem.work.sprayArea,
                elem.work.area,
                elem.work.workPercent
            )

            holder.blockNameView.text = elem.work.blockName
            holder.updateTimeView.text = formatDateYmd(elem.work.updateTime)
            holder.areaView.text = "$percent%"
            holder.regionNameView.text = elem.work.regionName
            holder.blockNumView.text = elem.work.blockNum
            holder.percentView.text = this@WorkManageActivity.getEstimateText(elem.work.area)
            holder.groupNameView.text = elem.work.groupName ?: "--"
            holder.taskNameView.text = elem.work.taskName ?: getString(StringIds.task_name_empty)
            holder.operUsersView.text = elem.work.operUserNames.joinToString(",")
            holder.farmerNameView.text = elem.work.farmerName ?: getString(StringIds.farmer_name_empty)
            //--------------------------------------------------------------------------------
            holder.checkBox.isChecked = elem.isCheck
            // Checkboxes are shown only in select mode, which is why setSelectMode rebinds every
            // row.
            holder.checkBox.visibility = if (selectMode) {
                View.VISIBLE
            } else {
                View.GONE
            }
            // The status label text and background are chosen from isComplete, with a separate
            // pair for incomplete work.
            if (elem.work.isComplete) {
                holder.statusView.text = getString(StringIds.work_complete)
                holder.statusView.setBackgroundResource(ResourceIds.bg_work_complete)
            } else {
                holder.statusView.text = getString(StringIds.work_incomplete)
                holder.statusView.setBackgroundResource(ResourceIds.bg_work_incomplete)
            }
        }
    }

    override fun createAdapter(): ViewHolderAdapter<Works, WorkViewHolder> = WorkAdapter()
}
