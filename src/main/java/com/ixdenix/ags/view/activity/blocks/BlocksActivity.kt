/*
 * Shows a paged, filterable list of blocks with a per-row download button and an edit mode for
 * selecting, deleting and sharing blocks. BlocksViewModel fetches each page from AgsNet using
 * filter and search fields that the activity writes before it calls reloadFirstPage, and it wraps
 * every Block in a BlockItem that carries a checked flag. A long press enters edit mode, which
 * shows the row checkboxes and the edit bar. Delete and share first call collectSelectedBlocks to
 * fill the shared blocks list, which the permission check and the id string then read. Back leaves
 * edit mode before it closes the screen.
 */
package com.ixdenix.ags.view.activity.blocks

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import app.ags.net.AgsNet
import app.format.ContextUtils
import app.format.DateUtils
import app.ids.LayoutIds
import app.ids.ResourceIds
import app.ids.SessionState
import app.ids.StringIds
import app.ids.ViewIds
import app.list.RefreshListActivity
import app.log.getEstimateText
import app.viewmodel2.PagedListViewModel

import com.ixdenix.ags.model.Block
import com.ixdenix.ags.model.Page
import com.ixdenix.ags.view.dialog.MessageDialog
import com.ixdenix.ags.view.dialog.TimeLocaleSelectPopup

import rtsp.ViewHolderAdapter

import ui.PopupDefaults

class BlocksActivity : RefreshListActivity<BlocksActivity.BlockItem, BlocksActivity.BlockViewHolder>(LayoutIds.activity_blocks),
    View.OnClickListener {
    private lateinit var vm: BlocksViewModel

    /**
     * Read by bindItem for checkbox visibility and by onItemClicked to choose between toggling and
     * opening details; change it only through setEditMode so the edit bar and rows are redrawn.
     */
    private var editMode = false
    private var selectMode = SelectMode.NONE
    /**
     * Snapshot of the checked blocks, rebuilt by collectSelectedBlocks and then read by
     * areAllBlocksUpdatable, getSelectedBlockIds and deleteBlocks; it stays as it was until the
     * next collect.
     */
    private val blocks = ArrayList<Block>()

    // Views already looked up, by id
    private val viewCache: MutableMap<Int, View> = LinkedHashMap()

    /**
     * checked is mutable because both the row checkbox listener and select-all write it in place.
     */
    class BlockItem(var checked: Boolean, val block: Block)

    enum class SelectMode {
        ALL,
        NONE
    }

    /**
     * The first lookup of an id goes to findViewById and caches a non-null result, so later calls
     * skip the search; the cast is unchecked, so the type argument must match the view's real
     * class.
     */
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

    override fun createPagingViewModel(): PagedListViewModel<BlockItem> {
        // vm is lateinit, so it has to be assigned here before any filter, search or delete code
        // reads it.
        vm = ViewModelProvider(this).get(BlocksViewModel::class.java)
        return vm
    }

    override fun onItemClicked(position: Int, item: BlockItem) {
        // In edit mode a tap only flips the item's flag; otherwise BlockInfoActivity opens with
        // request code 101, and its reply's "type" decides what happens: "delete" drops the row
        // locally without a refetch, any other non-null type reloads the first page, and null does
        // nothing.
        if (editMode) {
            item.checked = !item.checked
            notifyAllChanged()
        } else {
            startActivityForResultWithExtras(BlockInfoActivity::class.java, 101, "blockId", item.block.blockId) {
                val type = it!!.getStringExtra("type")
                val blockId = it.getStringExtra("blockId")
                if (type == "delete") {
                    // A missing blockId becomes "", which removeBlock ignores.
                    removeBlock(blockId ?: "")
                } else if (type != null) {
                    reloadFirstPage()
                }
            }
        }
    }

    override fun onItemLongClicked(position: Int, item: BlockItem) {
        setEditMode(true)
    }

    override fun createAdapter(): ViewHolderAdapter<BlockItem, BlockViewHolder> {
        return BlockAdapter()
    }

    private inner class BlockAdapter : ViewHolderAdapter<BlockItem, BlockViewHolder>(LayoutIds.item_block) {
        override fun holderFromView(view: View): BlockViewHolder {
            return BlockViewHolder(view)
        }

        /**
         * The download icon is shown when the block is not saved locally, hence the negation of
         * localSaved.
         */
        override fun bindItem(holder: BlockViewHolder, elem: BlockItem) {
            holder.blockId = elem.block.blockId
            holder.checkBox.visibility = if (editMode) View.VISIBLE else View.GONE
            holder.checkBox.isChecked = elem.checked
            holder.nameView.text = elem.block.blockName
            holder.regionNameView.text = elem.block.regionName
            holder.blockNumView.text = elem.block.blockNum
            holder.areaView.text = this@BlocksActivity.getEstimateText(elem.block.area)
            holder.createTimeView.text = DateUtils.formatMillis(elem.block.createTime, "yyyy/MM/dd")
            holder.setLocalSavedIcon(!elem.block.localSaved)
        }
    }

    inner class BlockViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val checkBox: CheckBox = view.findViewById(ViewIds.block_check)
        val nameView: TextView = view.findViewById(ViewIds.block_name)
        val regionNameView: TextView = view.findViewById(ViewIds.region_name)
        val blockNumView: TextView = view.findViewById(ViewIds.block_num)
        val areaView: TextView = view.findViewById(ViewIds.block_area)
        val createTimeView: TextView = view.findViewById(ViewIds.create_time)
        val imageView: ImageView = view.findViewById(ViewIds.download)

        var blockId: Long = 0

        init {
            // Writes the box state back to the item at the holder's current position, so deletes
            // and shares see what the user ticked.
            checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
                getItem(adapterPosition).checked = isChecked
            }
        }

        /**
         * The listener looks up the item at click time rather than capturing it; the else branch
         * clears the listener so a recycled row of a saved block gets no download action.
         */
        fun setLocalSavedIcon(downloadable: Boolean) {
            if (downloadable) {
                imageView.setImageResource(ResourceIds.ic_download)
                imageView.setOnClickListener {
                    downloadBlock(getItem(adapterPosition).block)
                }
            } else {
                imageView.setImageResource(ResourceIds.ic_downloaded)
                imageView.setOnClickListener(null)
            }
        }
    }

    override fun onBackPressed() {
        if (editMode) {
            setEditMode(false)
        } else {
            super.onBackPressed()
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // With nothing selected, areAllBlocksUpdatable passes on the empty list and the empty
            // id string leads to the toast; otherwise deletion runs only from the dialog's
            // negative listener.
            ViewIds.block_delete -> {
                collectSelectedBlocks()
                if (!areAllBlocksUpdatable()) {
                    ContextUtils.showToast(this, getString(StringIds.block_not_delete))
                    return
                }
                val selectedIds = getSelectedBlockIds()
                if (selectedIds != "") {
                    MessageDialog(this, getString(StringIds.text_dialog_delete_block), getString(StringIds.delete_block_confirm))
                        .setNegativeListener {
                            deleteBlocks(selectedIds)
                        }.show()
                    return
                }
                ContextUtils.showToast(this, getString(StringIds.share_block))
            }
            // Two ticked blocks with ids 12 and 15 are passed on as the extra "12,15".
            ViewIds.block_share -> {
                collectSelectedBlocks()
                val selectedIds = getSelectedBlockIds()
                if (selectedIds != "") {
                    openActivity(BlockShareActivity::class.java, "blockId", selectedIds)
                    return
                }
                ContextUtils.showToast(this, getString(StringIds.share_block))
            }
            // The popup opens with the current filter; on confirm all four values are copied back
            // and the list reloads from its first page.
            ViewIds.filter -> {
                val timePopup = TimeLocaleSelectPopup(this)
                    .withRegion(vm.region)
                    .withRegionName(vm.regionName)
                    .withStartTime(vm.startTime)
                    .withEndTime(vm.endTime)
                timePopup.setConfirmListener {
                    vm.startTime = timePopup.startTime
                    vm.endTime = timePopup.endTime
                    vm.region = timePopup.region
                    vm.regionName = timePopup.regionName
                    reloadFirstPage()
                }
                PopupDefaults.PopupBuilder(this)
                    .setAttachView(findViewCached<LinearLayout>(ViewIds.filter_bar))
                    .applyConfig(timePopup)
                    .show()
            }
            ViewIds.select_all -> {
                // Each tap flips between ALL and NONE, so a second tap clears what the first one
                // set.
                selectMode = if (selectMode == SelectMode.NONE) SelectMode.ALL else SelectMode.NONE
                toggleSelectAll()
            }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        findViewCached<TextView>(ViewIds.select_all).setOnClickListener(this)
        findViewCached<TextView>(ViewIds.block_delete).setOnClickListener(this)
        findViewCached<TextView>(ViewIds.block_share).setOnClickListener(this)
        findViewCached<TextView>(ViewIds.filter).setOnClickListener(this)

        findViewCached<EditText>(ViewIds.search_input).setOnEditorActionListener {view, actionId, event ->
            onSearchAction(view, actionId, event)
        }
    }

    /**
     * The count comes from the total the paging layer reports, not from the number of rows loaded
     * so far.
     */
    override fun onDataLoaded(totalCount: Int) {
        super.onDataLoaded(totalCount)
        findViewCached<TextView>(ViewIds.block_count).text = getString(StringIds.block_count, totalCount)
    }

    private fun setEditMode(editMode: Boolean) {
        // Delete visibility is updated on every call, even when the mode is unchanged, so the
        // current order permission applies; the early return only skips the redraw.
        if (!canOrder()) {
            findViewCached<TextView>(ViewIds.block_delete).visibility = View.GONE
        } else {
            findViewCached<TextView>(ViewIds.block_delete).visibility = View.VISIBLE
        }
        if (this.editMode == editMode) return
        this.editMode = editMode
        findViewCached<LinearLayout>(ViewIds.edit_bar).visibility = if (this.editMode) View.VISIBLE else View.GONE
        notifyAllChanged()
    }

    private fun deleteBlocks(ids: String) {
        // A null result means the server accepted the delete; the list is walked from the end, so
        // removing index i leaves the indices still to visit unchanged.
        launchJob {
            val result = AgsNet.deleteBlocks(ids)
            if (result == null) {
                for (i in itemCount - 1 downTo 0) {
                    val item = getItem(i)
                    for (block in blocks) {
                        if (item.block.blockId == block.blockId) {
                            vm.removeItem(i)
                            notifyChanged(i)
                        }
                    }
                }
            } else {
                // error code "599" has its own message
                if (result == "599") {
                    ContextUtils.showToastResId(this@BlocksActivity, StringIds.block_delete_failed)
                } else {
                    ContextUtils.showToast(this@BlocksActivity, result)
                }
            }
        }
    }

    private fun downloadBlock(block: Block) {
        launchJob {
            // On success the same Block object the row holds is marked saved, so the redraw
            // switches its icon to the downloaded one.
            val error = AgsNet.downloadBlock(block.blockId)
            if (error == null) {
                block.localSaved = true
                notifyAllChanged()
            } else {
                ContextUtils.showToast(this@BlocksActivity, error)
            }
        }
    }

    /**
     * Returns true for an empty selection, because no block is there to refuse.
     */
    private fun areAllBlocksUpdatable(): Boolean {
        for (block in blocks) {
            if (!block.updateAuth) {
                return false
            }
        }
        return true
    }

    /**
     * Ids 3 and 7 give "3,7"; an empty selection gives "", which callers treat as nothing
     * selected.
     */
    private fun getSelectedBlockIds(): String {
        val list = ArrayList<Long>()
        for (block in blocks) {
            list.add(block.blockId)
        }
        return list.joinToString(",")
    }

    private fun collectSelectedBlocks() {
        blocks.clear()
        for (item in filterItems { it.checked }) {
            blocks.add(item.block)
        }
    }

    private fun canOrder(): Boolean {
        // No logged-in user counts as having no permission.
        return SessionState.user?.hasOrderPermission() ?: false
    }

    /**
     * Only the search action reloads with the typed keyword and hides the keyboard; true is
     * returned for every action id, so the editor treats all of them as handled.
     */
    private fun onSearchAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            vm.searchKeyword = findViewCached<EditText>(ViewIds.search_input).text.toString()
            reloadFirstPage()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (imm.isActive) {
                imm.hideSoftInputFromWindow(findViewCached<EditText>(ViewIds.search_input).applicationWindowToken, 0)
            }
        }
        return true
    }

    /**
     * Ids are matched as strings against blockId.toString(), and only the first match found from
     * the end is removed.
     */
    private fun removeBlock(id: String) {
        if (id == "") return
        for (i in itemCount - 1 downTo 0) {
            if (id == getItem(i).block.blockId.toString()) {
                vm.removeItem(i)
                break
            }
        }
    }

    /**
     * Every loaded item is set to the state selectMode now holds, then all rows are redrawn so the
     * checkboxes match.
     */
    private fun toggleSelectAll() {
        when (selectMode) {
            SelectMode.ALL -> {
                for (item in items) {
                    if (!item.checked) item.checked = true
                }
            }
            SelectMode.NONE -> {
                for (item in items) {
                    if (item.checked) item.checked = false
                }
            }
        }
        notifyAllChanged()
    }

    /**
     * The filter and search fields are passed to AgsNet.getBlocks on every page fetch, so a change
     * applies from the next reload.
     */
    class BlocksViewModel : PagedListViewModel<BlockItem>() {
        var searchKeyword: String? = null
        var region: Int? = null
        var regionName: String? = null
        var startTime: Long? = null
        var endTime: Long? = null

        /**
         * On success each block is wrapped unchecked in a new page with the same total, so a
         * reload clears all ticks; otherwise the page is null and the error is passed through.
         */
        override suspend fun fetchPage(pageIndex: Int, pageSize: Int): Pair<Page<BlockItem>?, String?> {
            val result = AgsNet.getBlocks(pageIndex, pageSize, startTime, endTime, region, searchKeyword)

            val page = result.first
            val error = result.second

            if (error == null && page != null) {
                val list = ArrayList<BlockItem>()
                for (block in page.list) {
                    list.add(BlockItem(false, block))
                }
                val page1 = Page<BlockItem>(page.total)
                page1.list = (list)
                return page1 to null
            }
            return null to error
        }
    }
}
