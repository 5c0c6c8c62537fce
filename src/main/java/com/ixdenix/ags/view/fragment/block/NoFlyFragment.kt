/*
 * Lets the user draw an area of at most four points on the map and send it to the active drone as
 * a no-fly zone. onPrimaryAction builds a block from the drawn points and checks its first
 * boundary. It then asks whether the zone is internal or external, calls setZone and clears the
 * drawing.
 */
package com.ixdenix.ags.view.fragment.block

import android.view.View
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import com.ixdenix.ags.R
import com.ixdenix.ags.view.dialog.RadioListDialog
import app.viewmodel2.DroneModel
import app.viewmodel2.MeasureBlockModel

/**
 * 禁飞区块编辑Fragment
 *
 * 负责绘制禁飞区域并将其设置到无人机（内部或外部禁飞）
 */
class NoFlyFragment : BlockViewModelFragment(pendingAutoLoad = false, readOnly = false) {

    // 初始化视图
    override fun setupViews() {
        super.setupViews()
        requireView().findViewById<ImageView>(R.id.iv_block_tool).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.iv_block_setting).visibility = View.GONE
        setFlightMode("nofly")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releaseResources()
    }

    // 完成编辑：选择内部或外部禁飞后发送到无人机
    override fun onPrimaryAction() {
        val block = createBlock("", 0, null, null)
        // 边界坐标值的个数必须为8
        if (block.boundary[0].size != 8) {
            showToast(getString(R.string.measure_no_fly_boundary))
            return
        }
        val dialog = RadioListDialog(requireContext(), "")
            .addItem(getString(R.string.measure_no_fly_internal))
            .addItem(getString(R.string.measure_no_fly_external))
            .setOnSelectListener { which, _ ->
                DroneModel.activeDroneSession?.setZone(block.boundary[0], which == 0)
                // The first item (index 0) passes true, meaning internal. The drawing is cleared
                // after either choice, even when there is no active drone session and setZone was
                // skipped.
                clearMeasure()
            }
        dialog.show()
    }

    // ViewModel 用于管理禁飞区数据
    override fun createViewModel2(): MeasureBlockModel {
        return ViewModelProvider(this).get(MeasureBlockModel::class.java).apply {
            setMaxPoints(max = 4)
        }
    }

    override fun releaseResources() {
    }

}
