/*
 * Shows one block's details and outline on a map screen, and offers share, edit, slice, copy and
 * delete actions for it. The block id comes from the intent and goes into BlockInfoViewModel,
 * whose onStart fetches the block through AgsNet and posts it to blockLiveData. The observer set
 * in onCreate fills the text fields, reveals the allowed actions and draws the boundary, so the
 * action buttons stay hidden until a block has arrived. Delete results and back presses end the
 * activity through finishWithExtras with a "type" extra that tells the caller what happened.
 */
package com.ixdenix.ags.view.activity.blocks

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import app.ColorIds
import app.ids.LayoutIds
import app.ids.ResourceIds
import app.ids.SessionState
import app.ids.StringIds
import app.ids.ViewIds
import app.viewmodel.BaseViewModel
import com.google.gson.Gson
import com.ixdenix.ags.model.Block
import com.ixdenix.ags.view.activity.ToolbarMapBaseActivity
import com.ixdenix.ags.view.dialog.ConfirmDialog
import com.ixdenix.ags.view.dialog.InputDialog
import app.ags.net.AgsNet
import app.format.showToast
import app.format.showToastResId
import app.log.formatDateYmd
import app.log.getEstimateText
import app.log.PathConverter

class BlockInfoActivity : ToolbarMapBaseActivity(LayoutIds.activity_block_info), View.OnClickListener {

    private lateinit var vm: BlockInfoViewModel
    /**
     * Held only in this field, so a recreated activity starts in NORMAL again.
     */
    private var layoutMode =
        ContentState.NORMAL

    enum class ContentState {
        FULL,
        NORMAL
    }

    // ==================== view logic ====================

    override fun onClick(view: View?) {
        // Every button, even the map-only toggle and fit buttons, is refused with a toast while no
        // block has loaded yet.
        val block = vm.blockLiveData.value ?: run { showToastResId(this, StringIds.block_not_loaded); return }
        when (view?.id) {
            ViewIds.fit_block -> refreshMap()
            ViewIds.toggle_full -> toggleLayout()
            ViewIds.delete_block -> showDeleteConfirm()
            // The share screen gets the id as a String, while edit and slice get the whole block
            // serialized to JSON.
            ViewIds.share_block -> openActivity(
                BlockShareActivity::class.java,
                "blockId", vm.blockId.toString()
            )
            ViewIds.edit_block -> openActivity(EditActivity::class.java, "block", Gson().toJson(block), "mode", "edit")
            ViewIds.slice_block -> openActivity(EditActivity::class.java, "block", Gson().toJson(block), "mode", "slice")
            ViewIds.copy_block -> copyBlock()
        }
    }

    // ==================== private logic ====================

    private fun refreshMap() {
        canvas.invalidate()
    }

    /**
     * Flips between the two states and then brings both the panel visibility and the toggle icon
     * into line with the new state.
     */
    private fun toggleLayout() {
        layoutMode =
            if (layoutMode == ContentState.FULL) ContentState.NORMAL else ContentState.FULL
        updateScrollState()
    }

    private fun updateScrollState() {
        when (layoutMode) {
            // FULL hides the info panel and the action row so only the map and toolbar remain.
            ContentState.FULL -> {
                findViewById<NestedScrollView>(ViewIds.info_scroll).visibility = View.GONE
                findViewById<LinearLayout>(ViewIds.info_actions).visibility = View.GONE
            }
            ContentState.NORMAL -> {
                findViewById<NestedScrollView>(ViewIds.info_scroll).visibility = View.VISIBLE
                findViewById<LinearLayout>(ViewIds.info_actions).visibility = View.VISIBLE
            }
        }

        // The icon shows the mode now in effect, not the one the next tap would switch to.
        val res = when (layoutMode) {
            ContentState.FULL -> ResourceIds.ic_full_mode
            ContentState.NORMAL -> ResourceIds.ic_normal_mode
        }
        findViewById<ImageView>(ViewIds.toggle_full).setImageResource(res)
    }

    private fun showDeleteConfirm() {
        val title = getString(StringIds.text_dialog_delete_block)
        val message = getString(StringIds.delete_block_confirm_message)
        ConfirmDialog(this@BlockInfoActivity, title, message)
            .setConfirmListener { deleteBlock(vm.blockId.toString()) }
            .show()
    }

    private fun copyBlock() {
        // A copy of the block held by blockLiveData, so the rename and cleared fields below leave
        // the loaded block as it is.
        val block = Gson().run { fromJson(toJson(vm.blockLiveData.value!!), Block::class.java) }
        // The dialog has one field, prefilled with the current name, so result[0] below is the
        // edited name.
        val title = getString(StringIds.block_name)
        InputDialog(this@BlockInfoActivity, title)
            .addPrefilledField(block.blockName, block.blockName)
            .setConfirmListener { result ->
                block.blockName = result[0]
                // Only the copy loses its group and its owner id before upload; the displayed
                // block keeps both.
                block.groupId = null
                block.userId = 0
                launchJob {
                    val blocks = listOf(block)
                    AgsNet.uploadBlocks(blocks)
                    showToastResId(this@BlockInfoActivity, StringIds.block_copied)
                }
            }.show()
    }

    /**
     * Share, slice and copy are always shown once a block loads. If a user is signed in, delete,
     * edit and slice then follow their manage permission, so a user without it ends with slice
     * hidden again. With no user, delete and edit keep the GONE set in onCreate.
     */
    private fun updateActionVisibility() {
        findViewById<TextView>(ViewIds.share_block).visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.slice_block).visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.copy_block).visibility = View.VISIBLE
        findViewById<View>(ViewIds.slice_divider).visibility = View.VISIBLE
        findViewById<View>(ViewIds.copy_divider).visibility = View.VISIBLE
        SessionState.user?.let { user ->
            val visible = if (user.hasUserManagePermission()) View.VISIBLE else View.GONE
            findViewById<TextView>(ViewIds.delete_block).visibility = visible
            findViewById<View>(ViewIds.delete_divider).visibility = visible
            findViewById<TextView>(ViewIds.edit_block).visibility = visible
            findViewById<View>(ViewIds.edit_divider).visibility = visible
            findViewById<TextView>(ViewIds.slice_block).visibility = visible
            findViewById<View>(ViewIds.slice_divider).visibility = visible
        }
    }

    private fun deleteBlock(blockId: String) {
        launchJob {
            // A null result means the delete succeeded; any other value is a server error code or
            // message.
            val error = AgsNet.deleteBlocks(blockId)

            error?.let { error ->
                // "599" offers a forced delete instead of a plain error message
                if (error == "599") {
                    val title = getString(StringIds.force_delete_block_text)
                    ConfirmDialog(this@BlockInfoActivity, title)
                        .setConfirmListener { forceDeleteBlock(vm.blockId) }
                        .show()
                } else {
                    showToast(this@BlockInfoActivity, error)
                }
            } ?: finishWithExtras(RESULT_OK, "type", "delete", "blockId", blockId)
        }
    }

    /**
     * Takes the numeric id from the view model, unlike deleteBlock, which takes the id as a
     * String.
     */
    private fun forceDeleteBlock(blockId: Long) {
        launchJob {
            val error = AgsNet.forceDeleteBlock(blockId)
            error?.let { showToast(this@BlockInfoActivity, error) }
                ?: finishWithExtras(RESULT_OK, "type", "delete", "blockId", blockId.toString())
        }
    }

    private fun drawBlockBoundary(block: Block) {
        // A null or empty boundary draws nothing and skips the redraw below.
        val boundaries = block.boundary ?: return

        if (boundaries.isEmpty()) return

        // The first point list is the outer outline; any later lists are drawn as barriers inside
        // it.
        val lines = PathConverter.toPointLists(boundaries)

        // A track draws only its first line, highlighted; any further lists are ignored.
        if (block.blockType == Block.TYPE_TRACK) {
            canvas.drawLinesHighlighted("track", lines[0])
        } else {
            canvas.drawBlock("block", lines[0], true)
            // Keys are numbered from 1, so three lists give "block", "barrier1" and "barrier2".
            for (i in 1 until lines.size) {
                canvas.drawBarrier("barrier$i", lines[i], true)
            }
        }

        canvas.invalidate()
    }

    // ==================== lifecycle ====================

    override fun onBackPressed() {
        super.onBackPressed()
        // A plain back press still reports RESULT_OK, with type "null", so the caller can tell it
        // apart from a delete.
        finishWithExtras(RESULT_OK, "type", "null")
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without the extra the id is -1, and that value is passed on to the fetch unchanged.
        val blockId = intent.getLongExtra("blockId", -1L)

        // All actions start hidden so none can be seen before updateActionVisibility runs on the
        // first loaded block.
        findViewById<TextView>(ViewIds.delete_block).visibility = View.GONE
        findViewById<TextView>(ViewIds.edit_block).visibility = View.GONE
        findViewById<TextView>(ViewIds.share_block).visibility = View.GONE
        findViewById<TextView>(ViewIds.slice_block).visibility =
            View.GONE
        findViewById<TextView>(ViewIds.copy_block).visibility =
            View.GONE
        findViewById<View>(ViewIds.edit_divider).visibility = View.GONE
        findViewById<View>(ViewIds.delete_divider).visibility = View.GONE
        findViewById<View>(ViewIds.slice_divider).visibility = View.GONE
        findViewById<View>(ViewIds.copy_divider).visibility = View.GONE

        findViewById<TextView>(ViewIds.title_text).setText(StringIds.block_info_title)

        findViewById<TextView>(ViewIds.block_name).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.toggle_full).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.fit_block).setOnClickListener(this)
        findViewById<TextView>(ViewIds.delete_block).setOnClickListener(this)
        findViewById<TextView>(ViewIds.share_block).setOnClickListener(this)
        findViewById<TextView>(ViewIds.edit_block).setOnClickListener(this)
        findViewById<TextView>(ViewIds.slice_block).setOnClickListener(this)
        findViewById<TextView>(ViewIds.copy_block).setOnClickListener(this)
        // The view model is looked up from the provider, but blockId is set again on every
        // onCreate from the current intent.
        vm = ViewModelProvider(this)[BlockInfoViewModel::class.java]
        vm.blockId = blockId
        // Runs on each posted block, including the refetch after onRestart, so the fields, actions
        // and outline are redrawn every time.
        vm.blockLiveData.observe(this) { block ->
            updateActionVisibility()
            findViewById<TextView>(ViewIds.block_num).text = block.blockNum
            findViewById<TextView>(ViewIds.block_area).text = getEstimateText(block.area)
            findViewById<TextView>(ViewIds.block_region).text = block.regionName
            findViewById<TextView>(ViewIds.create_time).text = formatDateYmd(block.createTime)
            findViewById<TextView>(ViewIds.block_name).text = block.blockName
            findViewById<TextView>(ViewIds.block_name).setTextColor(
                ContextCompat.getColor(
                    this@BlockInfoActivity,
                    ColorIds.block_name_color
                )
            )
            findViewById<TextView>(ViewIds.farmer_name).text =
                block.farmerName ?: getString(StringIds.empty_value)
            findViewById<TextView>(ViewIds.farmer_phone).text =
                block.farmerPhone ?: getString(StringIds.empty_value)
            drawBlockBoundary(block)
        }
        // Starts the first load; the observer above must already be attached so the posted block
        // is not missed.
        vm.startOnce()
    }

    override fun onRestart() {
        super.onRestart()
        // Returning to this screen after it was stopped, for example from the edit screen, fetches
        // the block again.
        vm.onStart()
    }

    class BlockInfoViewModel : BaseViewModel() {
        /**
         * Set by the activity before any fetch; until then it is 0.
         */
        var blockId: Long = 0
        val blockLiveData: MutableLiveData<Block> =
            MutableLiveData<Block>()

        override fun onStart() {
            addJob {
                // Either an error or a block is used, never both. An error goes to message, and a
                // block is posted only when no error came back.
                val (block, error) = AgsNet.getBlock(blockId)
                error?.let { message.postValue(it) }
                    ?: block?.let { blockLiveData.postValue(it) }
            }
        }
    }
}
