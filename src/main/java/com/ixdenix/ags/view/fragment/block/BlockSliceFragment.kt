/*
 * Shows one farm block on the map and lets the user cut it into pieces, one cut at a time, along a
 * line through two chosen points. setupViews reads the block from the "block" argument as JSON,
 * draws its outer ring and barriers, registers map listeners and gives the block to
 * SliceBlockViewModel. Marker taps go through removeMarker to toggleSelection, and map taps go
 * through addCustomPoint; both fill the shared selectedKeys list. When it holds two keys,
 * applySelection turns them into coordinates for vm.sliceBlock and then calls clearSelection.
 * Results come back through slicesLiveData into updateBlocks. The done button uploads the pieces.
 */
package com.ixdenix.ags.view.fragment.block

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.lifecycle.ViewModelProvider
import app.ags.net.AgsNet
import app.data.GeoUtils
import app.data.GeoUtils.LatLng2
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds as V
import app.log.PathConverter
import app.map.BoardView
import app.map.BoardView.StyleDefaults
import app.viewmodel2.SliceBlockViewModel
import callbacks.FlagProvider
import com.google.gson.Gson
import com.ixdenix.ags.model.Block
import com.ixdenix.ags.view.activity.BaseActivity
import com.ixdenix.ags.view.fragment.MapBaseFragment

/**
 * 地块分割界面
 * 支持多次分割操作，用户通过选择两个边界点或自定义点进行分割
 */
class BlockSliceFragment : MapBaseFragment(LayoutIds.G0), View.OnClickListener, FlagProvider, BoardView.PointListener, BoardView.MarkerListener {

    // 分割操作的ViewModel
    private lateinit var vm: SliceBlockViewModel
    // 当前要分割的地块
    private lateinit var block: Block
    // 地块边界点列表
    lateinit var pts: List<GeoUtils.LatLng2>

    // 上一次绘制的地块数量（用于清理）
    private var previousBlockCount = 0
    // 用户选择的点（可能是边界点或自定义点）
    private val selectedKeys = ArrayList<String>()
    // 用户自定义添加的点
    private val customPoints = ArrayList<GeoUtils.LatLng2>()

    /**
     * 观察分割结果，更新地图上的地块显示
     * 并移除上一次多出来的旧地块
     *
     * @param blocks   分割后的地块列表
     */
    private fun updateBlocks(blocks: List<List<List<GeoUtils.LatLng2>>>?) {
        // A null list from the LiveData leaves the pieces already drawn on the map unchanged.
        blocks ?: return

        val board = canvas
        var index = 0
        blocks.forEach { polygonList ->
            board.drawBlock("block$index", polygonList[0], true)
            index++
        }

        // 清理多余的旧地块
        for (num in index until previousBlockCount) {
            board.removePoint("block$num")
        }

        // Kept so the next update knows which old keys to remove.
        previousBlockCount = index
    }

    /**
     * 更新两个操作按钮的可用状态
     */
    private fun updateButtons(enabled: Boolean?) {
        // A null value counts as false, so both undo (da) and done (pa) stay disabled until the
        // view model reports a value.
        requireView().findViewById<ImageView>(V.da).isEnabled = enabled ?: false
        requireView().findViewById<ImageView>(V.pa).isEnabled = enabled ?: false
    }

    /**
     * 初始化界面：加载地块、设置地图、调整顶部边距、绑定监听器
     */
    override fun setupViews() {
        // 从参数中获取要分割的地块对象
        block = Gson().fromJson(requireArguments().getString("block"), Block::class.java)

        val board = canvas
        // The first list is the outer ring and any further lists are holes, drawn as barriers.
        val top = PathConverter.toPointLists(block.boundary)

        var start = 0
        for (segement in top) {
            // The outer ring uses the key "block0", the same key updateBlocks writes first, so the
            // first slice result replaces it.
            if (start == 0) {
                board.drawBlock("block$start", segement, true)
            } else {
                board.drawBarrier("barrier$start", segement, false)
            }
            start++
        }


        // 更新地图上的边界点
        board.updatePoints(top[0])

        // resolvePoint looks up boundary marker keys in this list; top must not be empty, or
        // top[0] throws.
        pts = top[0]

        board.invalidate()


        // 调整顶部布局padding
        requireView().findViewById<RelativeLayout>(V.E9).setPadding(0, getStatusBarHeight(), 0, 0)

        // 绑定按钮点击监听
        requireView().findViewById<ImageView>(V.da).setOnClickListener(this)
        requireView().findViewById<ImageView>(V.pa).setOnClickListener(this)
        requireView().findViewById<ImageView>(V.L4).setOnClickListener(this)

        // 监听地图点击和标记点击事件
        board.addPointListener(this)
        board.addMarkerListener(this)

        // 初始化SliceBlockViewModel
        vm = ViewModelProvider(this).get(SliceBlockViewModel::class.java)
        // The view model gets the uncut block before the listeners can trigger any slice.
        vm.addBlock(block)

        // 观察分割结果变化
        observeLiveData(vm.slicesLiveData) { updateBlocks(it) }

        // 观察按钮可用状态
        observeLiveData(vm.hasSlicesLiveData) { updateButtons(it) }
    }

    /**
     * 添加自定义点
     */
    private fun addCustomPoint(point: LatLng2) {
        // The size taken before adding becomes the key suffix, so "custom_0" points at
        // customPoints[0]; resolvePoint reads this suffix back.
        val size = customPoints.size
        customPoints.add(point)
        val key = "custom_$size"
        selectedKeys.add(key)
        canvas.drawText(key, point.lat, point.lon, "C$size", StyleDefaults.halfRed)

        // 达到两个点时自动执行分割
        if (selectedKeys.size == 2) {
            applySelection()
        }
    }

    /**
     * 标记点有效时切换其选中状态
     */
    private fun removeMarker(key: String) {
        // A negative index from parsePointIndex makes the tap do nothing.
        val idx = canvas.parsePointIndex(key)
        if (idx >= 0) {
            toggleSelection(key)
        }
    }

    /**
     * 完成分割操作，上传分割后的地块
     */
    private fun doneSlice() {
        // Every piece gets the original block's name, type, group and farmer details.
        val blocks = vm.buildBlocks(block.blockName, block.blockType, block.groupId, block.farmerName, block.farmerPhone)
        launchJob {
            (activity as BaseActivity).showProgressDialog(getString(StringIds.O9))
            // Runs inside launchJob; the message returned by the upload is shown, then the view
            // model is cleared and the loading dialog closed.
            val message = AgsNet.uploadBlocks(blocks)
            showToast(message)
            vm.clear()
            (activity as BaseActivity).dismissLoading()
        }
    }

    /**
     * 根据key解析出对应的点（区分边界点和自定义点）
     */
    private fun resolvePoint(key: String): LatLng2 {
        val points: List<LatLng2>
        val index: Int
        if (key.startsWith("custom")) {
            // 跳过"custom_"前缀
            index = Integer.parseInt(key.substring(7))
            points = customPoints
        } else {
            // Boundary marker keys are turned into an index into pts, the outer ring.
            index = canvas.parsePointIndex(key)
            points = this.pts
        }
        return points[index]
    }

    /**
     * 点击点或标记时，切换选中状态
     */
    private fun toggleSelection(key: String) {
        val board = canvas
        val idx = board.parsePointIndex(key)

        if (selectedKeys.indexOf(key) >= 0) {
            // 取消选中
            board.drawLabel(key, (idx + 1).toString(), StyleDefaults.semiBlue, false)
            selectedKeys.remove(key)
        } else {
            // 选中
            selectedKeys.add(key)
            // On the second pick the red label is skipped, because applySelection calls
            // clearSelection, which redraws the labels anyway.
            if (selectedKeys.size == 2) {
                applySelection()
            } else {
                board.drawLabel(key, (idx + 1).toString(), StyleDefaults.halfRed, true)
            }
        }
    }

    /**
     * 执行分割操作：调用ViewModel分割地块
     */
    private fun applySelection() {
        // Number of current pieces, taken as 1 before any result exists; above 20 a message is
        // shown instead of cutting.
        val count = vm.slicesLiveData.value?.size ?: 1
        if (count > 20) {
            showToastResId(StringIds.G)
        } else {
            val first = resolvePoint(selectedKeys[0])
            val second = resolvePoint(selectedKeys[1])
            vm.sliceBlock(first, second)
        }
        // Runs in both branches, so a refused cut also drops the chosen points.
        clearSelection()
    }

    /**
     * 清空当前选择的点
     */
    private fun clearSelection() {
        val board = canvas
        for (key in selectedKeys) {
            // Custom points are removed from the map, while boundary markers get their blue label
            // back.
            if (key.startsWith("custom")) {
                board.removePoint(key)
            } else {
                val label = (board.parsePointIndex(key) + 1).toString()
                board.drawLabel(key, label, StyleDefaults.semiBlue, false)
            }
        }
        selectedKeys.clear()
        // Clearing customPoints makes custom keys start again at "custom_0" for the next pair.
        customPoints.clear()
    }

    /**
     * 视图销毁时移除监听器，避免内存泄漏
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // These listeners were added in setupViews; removing them stops map callbacks once the
        // view is gone.
        canvas.removePointListener(this)
        canvas.removeMarkerListener(this)
    }

    /**
     * 由ViewModel决定是否就绪
     */
    override fun isReady(): Boolean {
        // vm must already be set in setupViews, or this lateinit access throws.
        return vm.hasMultipleSlices()
    }

    /**
     * 按钮点击监听
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            V.da -> {
                vm.undoSlice()
                // The current picks are dropped so they do not carry over to the shape before the
                // undo.
                clearSelection()
            }
            V.pa -> doneSlice()
            // Only redraws the board.
            V.L4 -> canvas.invalidate()
        }
    }

    /**
     * 地图添加点时，作为自定义分割点
     */
    override fun onPointAdded(point: LatLng2) {
        addCustomPoint(point)
    }

    /**
     * 地图标记点击时，切换该点的选中状态
     */
    override fun onMarker(marker: String) {
        removeMarker(marker)
    }
}
