/*
 * Shows a paged, checkable list of blocks loaded through AgsNet, filtered by a time range, a
 * region and a search keyword, and turns the checked rows into a block selection for a task.
 * Intent extras supply the task id, the task status and the ids already attached to the task.
 * Those ids are parsed into a list that the view model shares, so matching rows arrive pre-checked
 * on every page. Check state lives on each TaskBlock item, and every change refreshes the count
 * label. On confirm, an existing task gets an add/remove update sent to the server; otherwise the
 * checked ids are returned to the caller.
 */
package com.ixdenix.ags.view.activity.task

import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.ixdenix.ags.R
import com.ixdenix.ags.model.Page
import com.ixdenix.ags.model.TaskBlock
import com.ixdenix.ags.view.dialog.TaskAddBlockPopup
import com.ixdenix.ags.view.dialog.TimeLocaleSelectPopup
import com.lxj.xpopup.core.BasePopupView

import app.list.RefreshListActivity
import app.viewmodel2.PagedListViewModel
import rtsp.ViewHolderAdapter
import app.log.formatAreaWithUnit
import app.log.formatDateYmd
import app.format.showToast
import app.ags.net.AgsNet
import ui.PopupDefaults.PopupBuilder

class TaskAddBlockActivity : RefreshListActivity<TaskBlock, TaskAddBlockActivity.BlockViewHolder>(R.layout.activity_task_add_block), View.OnClickListener {
    /**
     * Holds the filter values that fetchPage sends to AgsNet.getBlocks; callers change them
     * through the setters and then reload the first page.
     */
    class TaskAddBlockViewModel() : PagedListViewModel<TaskBlock>() {
        private var startTime: Long? = null
        private var endTime: Long? = null
        private var region: Int? = null
        private var regionName: String? = null
        private var keyword: String? = null
        /**
         * Ids to pre-check on each fetched page; it is the same list object the activity fills
         * from the intent.
         */
        private var selectedIds: List<Long> = emptyList()

        fun setSelectedIds(ids: List<Long>) {
            selectedIds = ids
        }

        override suspend fun fetchPage(
            page: Int,
            pageSize: Int
        ): Pair<Page<TaskBlock>?, String?> {
            val pair = AgsNet.getBlocks(page, pageSize, startTime, endTime, region, keyword)
            val blockPage = pair.first
            val error = pair.second
            // A page is built only when there is no error and a page came back; otherwise the
            // result is a null page with the error, which may also be null.
            if (error == null && blockPage != null) {
                val list = mutableListOf<TaskBlock>()
                // Each block starts unchecked and is checked below if its id is in selectedIds;
                // e.g. selectedIds [3,7] with blocks 3 and 5 checks only 3.
                blockPage.list.forEach { list.add(TaskBlock(false, it)) }
                val taskBlockPage = Page<TaskBlock>(blockPage.total).apply {
                    this.list = list
                }
                //设置内容
                list.forEach {
                    if (selectedIds.contains(it.blocks.blockId)) {
                        it.isCheck = true
                    }
                }
                return taskBlockPage to null
            } else {
                return null to error
            }
        }

        fun setStartTime(startTime: Long?) {
            this.startTime = startTime
        }

        fun getStartTime(): Long? {
            return startTime
        }

        fun setEndTime(endTime: Long?) {
            this.endTime = endTime
        }

        fun getEndTime(): Long? {
            return endTime
        }

        fun setRegion(region: Int?) {
            this.region = region
        }

        fun getRegion(): Int? {
            return region
        }

        fun setRegionName(regionName: String?) {
            this.regionName = regionName
        }

        fun getRegionName(): String? {
            return regionName
        }


        fun setKeyword(keyword: String?) {
            this.keyword = keyword
        }
    }

    /**
     * The checkbox listener writes the new state back to the item at this holder's adapter
     * position, so the check lives on the TaskBlock rather than only on the view.
     */
    inner class BlockViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val checkBox: CheckBox = view.findViewById(R.id.cb_check)
        val nameView: TextView = view.findViewById(R.id.tv_block_name)
        val regionView: TextView = view.findViewById(R.id.tv_region_name)
        val numView: TextView = view.findViewById(R.id.tv_block_num)
        val areaView: TextView = view.findViewById(R.id.tv_block_area)
        val timeView: TextView = view.findViewById(R.id.tv_create_time)

        init {
            checkBox.setOnCheckedChangeListener { compoundButton, b ->
                val pos = adapterPosition
                val item = getItem(pos)
                item.isCheck = b
                // Recounts all checked items after each toggle so the label matches the list.
                showCount(getCheckedBlocks().size)
            }
        }
    }

    private inner class TaskBlockAdapter : ViewHolderAdapter<TaskBlock, BlockViewHolder>(R.layout.item_task_add_block) {
        override fun bindItem(holder: BlockViewHolder, elem: TaskBlock) {
            holder.checkBox.isChecked = elem.isCheck
            holder.nameView.text = elem.blocks.blockName
            holder.regionView.text = elem.blocks.regionName
            holder.numView.text = elem.blocks.blockNum
            holder.areaView.text = this@TaskAddBlockActivity.formatAreaWithUnit(elem.blocks.area)
            holder.timeView.text = formatDateYmd(elem.blocks.createTime)
        }

        override fun holderFromView(v: View): BlockViewHolder {
            return BlockViewHolder(v)
        }
    }

    /**
     * A value above zero means an existing task is being edited; otherwise the selection is only
     * returned to the caller.
     */
    private var taskId: Long = 0L
    private var taskStatus: Int = 0
    /**
     * Ids already on the task, as parsed from the intent extra.
     */
    private var originalBlockIds: MutableList<Long> = mutableListOf()

    private lateinit var vm: TaskAddBlockViewModel

    /**
     * Filled by splitBlockIds just before changeTaskBlocks reads them.
     */
    private var blockIdsToRemove: List<Long> = emptyList()
    private var blockIdsToAdd: List<Long> = emptyList()

    /**
     * Expects comma-separated numbers such as "4,9,12"; a blank string leaves the list untouched,
     * and a piece that isn't a number makes toLong throw NumberFormatException.
     */
    private fun parseBlockIds(blockIds: String) {
        if (blockIds.isBlank()) {
            return
        }
        val blockIdList = blockIds.split(",")
        // Clears and refills the same list object instead of replacing it, so the view model's
        // reference sees the new ids.
        originalBlockIds.clear()
        blockIdList.forEach {
            it.toLong().let { v -> originalBlockIds.add(v) }
        }

    }

    private fun changeTaskBlocks(taskId:Long,addIds: List<Long>, removeIds: List<Long>) {
        // With nothing to add or remove, the screen closes without a request; if the request
        // fails, it stays open and shows the error.
        if (addIds.isEmpty() && removeIds.isEmpty()) {
            finish()
            return
        }
        launchJob {
            val error = AgsNet.updateBlocks(taskId,addIds, removeIds)
            if (error != null) {
                showToast(this@TaskAddBlockActivity, error)
            } else {
                //关闭
                finish()
            }
        }
    }

    private fun getCheckedBlocks(): List<TaskBlock> {
        return this.filterItems { it.isCheck }
    }

    private fun showCount(count: Int) {
        // A count of zero clears the label instead of showing 0.
        findViewById<TextView>(R.id.tv_selected_count).text = if (count > 0) "$count" else ""
    }

    /**
     * Compares the original ids with the checked items, e.g. original [1,2,3] and checked [2,4]
     * give add [4] and remove [1,3].
     */
    private fun splitBlockIds(originalIds: List<Long>, newItems: List<TaskBlock>) {
        val originalIdsSet = mutableSetOf<Long>()
        originalIds.forEach {
            originalIdsSet.add(it)
        }
        val intersectIds = mutableListOf<Long>()
        val addIds = mutableListOf<Long>()
        val removeIds = mutableListOf<Long>()
        newItems.forEach {
            if (originalIdsSet.contains(it.blocks.blockId)) {
                //两个集合都有了
                intersectIds.add(it.blocks.blockId)
                // Removing each match leaves only the original ids that are no longer checked,
                // which become the removals.
                originalIdsSet.remove(it.blocks.blockId)
            } else {
                addIds.add(it.blocks.blockId)
            }
        }
        //原来的id中剩下的就是移除的id
        originalIdsSet.forEach {
            removeIds.add(it)
        }
        //记录id
        blockIdsToAdd = addIds
        blockIdsToRemove = removeIds
    }

    override fun createPagingViewModel(): PagedListViewModel<TaskBlock> {
        // The view model comes from ViewModelProvider, so it and its filters outlive configuration
        // changes of this activity.
        val viewModel = ViewModelProvider(this).get(TaskAddBlockViewModel::class.java)
        vm = viewModel
        vm.setSelectedIds(originalBlockIds)
        return vm
    }

    override fun createAdapter(): ViewHolderAdapter<TaskBlock, BlockViewHolder> {
        return TaskBlockAdapter()
    }

    /**
     * Toggles the item and redraws every row, since the checkbox shows only the item's state.
     */
    override fun onItemClicked(pos: Int, item: TaskBlock) {
        item.isCheck = !item.isCheck
        notifyAllChanged()
        showCount(getCheckedBlocks().size)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        //获取taskId
        taskId = intent.getLongExtra("TASKID",-1)
        taskStatus = intent.getIntExtra("TASKSTATUS",-1)
        intent.getStringExtra("TASKBLOCKIDS")?.let {
            //初始化加载地块id
            parseBlockIds(it)
        }
        // The ids are parsed before super.onCreate runs.
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.tv_title).text = getString(R.string.task_add_block_title)
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_selected_blocks).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_filter).setOnClickListener(this)
        // Only the search action applies the keyword and reloads; the listener returns true for
        // every action.
        findViewById<EditText>(R.id.et_search).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                //执行搜索
                vm.setKeyword(findViewById<EditText>(R.id.et_search).text.toString())
                reloadFirstPage()

                //收起软键盘
                val imm =
                    getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                // The keyboard is hidden only while the input method is active.
                if (imm.isActive) {
                    imm.hideSoftInputFromWindow(
                        findViewById<EditText>(R.id.et_search).applicationWindowToken,
                        0
                    )
                }
            }
            true
        }
    }

    /**
     * The filter and selected-blocks branches each set a popup and a builder that are shown at the
     * end; confirm and other ids return early.
     */
    override fun onClick(v: View?) {
        val popupView: BasePopupView
        val builder: PopupBuilder
        when (v?.id) {
            R.id.tv_filter -> {
                //打开日期选择
                val timePopup = TimeLocaleSelectPopup(this).withRegion(vm.getRegion())
                    .withRegionName(vm.getRegionName()).withStartTime(vm.getStartTime())
                    .withEndTime(vm.getEndTime())
                popupView = timePopup
                // Copies the values chosen in the popup into the view model, then reloads from the
                // first page so the results match the new filter.
                timePopup.setConfirmListener {
                    vm.setStartTime(timePopup.startTime)
                    vm.setEndTime(timePopup.endTime)
                    vm.setRegion(timePopup.region)
                    vm.setRegionName(timePopup.regionName)
                    reloadFirstPage()
                }
                builder = PopupBuilder(this).setAttachView(findViewById<LinearLayout>(R.id.ll_filter))
            }
            R.id.ll_selected_blocks -> {
                //打开地块选择
                var popup: TaskAddBlockPopup? = null
                // The popup gets the currently checked blocks; its callback reads the popup's own
                // block list, which is why it is held in a variable set after construction.
                popup = TaskAddBlockPopup(this, getCheckedBlocks()) {
                    //更新checked状态
                    val p = popup
                    if (p != null) {
                        //将原本列表内的状态全部改为false
                        items.forEach {
                            it.isCheck = false
                        }
                        p.blocks.forEach {
                            items.forEach { item ->
                                if (it.blocks.blockId == item.blocks.blockId) {
                                    item.isCheck = true
                                }
                            }
                        }
                        notifyAllChanged()
                        showCount(getCheckedBlocks().size)
                    }
                }
                builder = PopupBuilder(this)
                popupView = popup
            }
            R.id.tv_confirm -> {
                //发起编辑任务地块请求
                if(taskId >0){
                    // Status 1 stops the edit with a toast, and no request is sent.
                    if(taskStatus ==1){
                        showToast(this,getString(R.string.task_off))
                        return
                    }
                    // Only original ids present among the loaded items are compared, so ids on
                    // pages that were never loaded are not sent as removals.
                    splitBlockIds(originalBlockIds.filter { id -> items.any { it.blocks.blockId == id } }, getCheckedBlocks())
                    changeTaskBlocks(taskId, blockIdsToAdd, blockIdsToRemove)
                }else{
                    //返回新增加的地块
                    val ids = mutableListOf<Long>()
                    getCheckedBlocks().forEach {
                        ids.add(it.blocks.blockId)
                    }
                    // Returns the checked ids joined by commas, with their count as a string.
                    returnResult(-1,"blockIds",ids.joinToString(","),"blockCount",ids.size.toString())
                }
                return
            }
            else -> return
        }
        builder.applyConfig(popupView).show()
    }
}
