/*
 * Edits an existing block passed as JSON under the "block" argument. Reading viewModel parses that
 * JSON into block and loads it into BlockEditViewModel. onViewsReady draws the extra boundary
 * rings as barriers, and confirmLocation renames the block and sends the update through AgsNet.
 * Because block is lateinit and set only in the viewModel getter, that getter must run before
 * confirmLocation or onViewsReady read block.
 */
package com.ixdenix.ags.view.fragment.block

import androidx.lifecycle.ViewModelProvider
import com.ixdenix.ags.R
import com.google.gson.Gson
import com.ixdenix.ags.model.Block
import com.ixdenix.ags.view.dialog.InputDialog
import app.ags.net.AgsNet
import app.log.PathConverter
import app.viewmodel2.BlockEditViewModel

/**
 * 航迹编辑Fragment
 *
 * 负责修改已有区块并更新，地图上绘制区块的障碍区
 */
class TrackEditFragment : TrackViewModelFragment(awaitingFirstLoad = true, readOnly = true) {
    // Fragment参数中的区块
    private lateinit var block: Block

    // 每次获取时解析参数中的区块并加载到ViewModel
    override val viewModel: BlockEditViewModel
        get() {
            block = Gson().fromJson(requireArguments().getString("block"), Block::class.java)
            return ViewModelProvider(this).get(BlockEditViewModel::class.java).apply {
                loadBlock(block)
            }
        }

    override fun onDestroyView() {
        super.onDestroyView()
        releaseResources()
    }

    override fun confirmLocation() {
        InputDialog(requireContext(), getString(R.string.route_name))
            .addPrefilledField(block.blockName, block.blockName)
            .setConfirmListener { input ->
                // 更新已有的区块
                val newBlock = createBlock(input[0], block.tool, null, null)
                launchJob {
                    // A non-null reply from updateBlock is shown as a toast, and a null reply
                    // starts a new track.
                    AgsNet.updateBlock(block.blockId, newBlock)?.let { showToast(it) } ?: startNewTrack()
                }
            }.show()
    }

    override fun releaseResources() {
    }

    override fun onViewsReady() {
        val barriers = PathConverter.toPointLists(block.boundary)
        // 除第一条外均作为障碍区绘制
        barriers.forEachIndexed { index, barrier ->
            if (index > 0) {
                // Ring 0 is skipped, so with three rings, rings 1 and 2 are drawn as barrier0 and
                // barrier1.
                canvas.drawBarrier("barrier${index - 1}", barrier, true)
            }
        }
        canvas.invalidate()
    }


}
