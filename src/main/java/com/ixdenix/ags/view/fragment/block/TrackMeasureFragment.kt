/*
 * Measures a new block's boundary, asks for a route name and uploads the block through AgsNet,
 * then starts a new track. Its BlockEditViewModel comes from the activity's ViewModelProvider. The
 * measured data is therefore shared at activity scope and outlives this fragment's view.
 */
package com.ixdenix.ags.view.fragment.block

import androidx.lifecycle.ViewModelProvider
import com.ixdenix.ags.R
import com.ixdenix.ags.view.dialog.InputDialog
import kotlinx.coroutines.delay
import app.ags.net.AgsNet
import app.viewmodel2.BlockEditViewModel

/**
 * 测量模式Fragment
 *
 * 负责测量地块边界，命名后上传
 */
class TrackMeasureFragment : TrackViewModelFragment(awaitingFirstLoad = false, readOnly = false) {
    // ViewModel 用于管理测量数据，与Activity共享
    override val viewModel: BlockEditViewModel
        get() = ViewModelProvider(requireActivity()).get(BlockEditViewModel::class.java)

    override fun onDestroyView() {
        super.onDestroyView()
        releaseResources()
    }

    override fun confirmLocation() {
        InputDialog(requireContext(), getString(R.string.route_name))
            .addEmptyField(getString(R.string.route_name_example))
            .setConfirmListener { input ->
                val block = createBlock(input[0], getModeCode(), null, null)
                launchJob {
                    val data = listOf(block)
                    AgsNet.uploadBlocks(data).let { showToast(it) }
                    // Runs after the upload whatever its result, once that result has been shown.
                    startNewTrack()
                }
            }.show()
    }

    override fun releaseResources() {
    }

    override fun onViewsReady() {
        launchJob {
            // Waits 300 ms inside the launched job before one redraw of the canvas.
            delay(300)
            canvas.invalidate()
        }
    }
}
