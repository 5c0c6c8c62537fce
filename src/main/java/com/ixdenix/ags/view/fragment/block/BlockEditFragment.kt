/*
 * Edits an existing block. createViewModel2 decodes the block from the fragment arguments and
 * loads it into the activity-scoped MeasureBlockModel. setupViewsInternal draws the block's later
 * boundaries as barriers on the canvas. The primary action asks for a new name, prefilled with the
 * current one, and sends an update keeping the original tool. A non-null reply is toasted;
 * otherwise the measurement is cleared.
 */
package com.ixdenix.ags.view.fragment.block

import androidx.lifecycle.ViewModelProvider
import app.ags.net.AgsNet
import app.ids.StringIds
import app.log.PathConverter
import com.google.gson.Gson
import com.ixdenix.ags.model.Block
import com.ixdenix.ags.view.dialog.InputDialog
import app.viewmodel2.MeasureBlockModel

class BlockEditFragment : BlockViewModelFragment(
    pendingAutoLoad = true,
    readOnly = true
) {

    private lateinit var block: Block

    override fun createViewModel2(): MeasureBlockModel {
        // Expects the "block" argument as Gson JSON of Block. onPrimaryAction and setupViewsInternal read the
        // block set here.
        block = Gson().fromJson(requireArguments().getString("block"), Block::class.java)
        // Scoped to the activity, so other fragments of the same activity asking for
        // MeasureBlockModel get this same instance.
        val viewModel = ViewModelProvider(requireActivity()).get(MeasureBlockModel::class.java)
        viewModel.loadBlock(block)
        return viewModel
    }

    override fun onPrimaryAction() {
        InputDialog(requireContext(), getString(StringIds.blockName))
            .addPrefilledField(block.blockName, block.blockName) // 填充默认值作为名称
            .setConfirmListener { inputs ->
                val name = inputs[0]
                // Only the name changes. The tool comes from the loaded block, and the last two
                // arguments are passed as null.
                val newBlock = createBlock(name, block.tool, null, null)
                launchJob {
                    AgsNet.updateBlock(block.blockId, newBlock)?.let {
                        showToast(it)
                    } ?: clearMeasure()
                }
            }
            .show() // 显示对话框
    }

    override fun setupViewsInternal() {
        val canvas = getCanvas()
        // The first point list is not drawn. List i is drawn as barrier "barrier(i-1)", so index 1
        // becomes barrier0 and index 2 becomes barrier1.
        PathConverter.toPointLists(block.boundary).forEachIndexed { index, boundary ->
            if (index > 0) canvas.drawBarrier("barrier${index - 1}", boundary, true)
        }
        canvas.invalidate()
    }
}
