/*
 * Measures a new block with the activity-scoped MeasureBlockModel, loading no block into it, and
 * redraws the canvas shortly after setup. The primary action asks for a name, builds a block with
 * the current mode code, uploads it as a one-item list, toasts the result and clears the
 * measurement.
 */
package com.ixdenix.ags.view.fragment.block

import androidx.lifecycle.ViewModelProvider
import app.ags.net.AgsNet
import app.ids.StringIds
import com.ixdenix.ags.view.dialog.InputDialog
import kotlinx.coroutines.delay
import app.viewmodel2.MeasureBlockModel

class BlockMeasureFragment : BlockViewModelFragment(
    pendingAutoLoad = false,
    readOnly = false
) {

    override fun createViewModel2(): MeasureBlockModel =
        ViewModelProvider(requireActivity()).get(MeasureBlockModel::class.java)

    override fun setupViewsInternal() {
        launchJob {
            delay(300L)
            getCanvas().invalidate()
        }
    }

    override fun onPrimaryAction() {
        val example = getString(StringIds.blockNameExample)
        InputDialog(requireContext(), getString(StringIds.blockName))
            .addEmptyField(example) // 添加空输入字段并提供示例
            .setConfirmListener { inputs ->
                val block = createBlock(inputs[0], getModeCode(), null, null)
                launchJob {
                    val result = AgsNet.uploadBlocks(listOf(block))
                    showToast(result)
                    // clearMeasure runs after the toast whatever the upload returned.
                    clearMeasure()
                }
            }
            .show() // 显示对话框
    }
}
