/*
 * Builds a list screen that a subclass fills through createAdapter and createViewModel2.
 * setupViews finds the list and empty views, installs a one-column grid and the adapter, and
 * routes clicks and long clicks to the hooks with the item at that position. It then gets the view
 * model, observes its result and message streams, and starts loading once. Each result toggles the
 * empty state, reports the total through onDataLoaded, and only then hands the items to the
 * adapter. onStart sets the column count from the current orientation.
 */
package com.ixdenix.ags.view.fragment

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.format.ContextUtils
import app.ids.ViewIds
import callbacks.BaseFragment
import com.ixdenix.api.widget.ClickableRecyclerView
import rtsp.ViewHolderAdapter
import app.viewmodel2.ListViewModel

/**
 * 简化版RecyclerFragment。
 * 自动处理LiveData订阅、空状态显示和适配器初始化。
 *
 * 使用方式：
 * 1. 继承此类，指定T（数据项类型）和VH（ViewHolder类型）
 * 2. 实现createAdapter()和createViewModel()
 * 3. 可选：重写onItemClick/onItemLongClick处理点击事件
 * 4. 可选：重写onDataLoaded通知数据已加载
 */
abstract class SimpleRecyclerFragment<T, VH : RecyclerView.ViewHolder>(
    layoutId: Int
) : BaseFragment(layoutId) {

    /**
     * The setup steps below fill these lateinit fields, so onStart() and the public getters must not
     * run before setupViews().
     */
    private lateinit var recyclerView: ClickableRecyclerView
    private lateinit var adapter: ViewHolderAdapter<T, VH>
    private lateinit var layoutManager: GridLayoutManager
    private lateinit var viewModel: ListViewModel<T>
    private lateinit var emptyView: View

    override fun setupViews() {
        val view = requireView()
        recyclerView = view.findViewById(ViewIds.list)
        // Starts with one column; onStart() switches to two in landscape.
        layoutManager = GridLayoutManager(requireContext(), 1)
        recyclerView.layoutManager = layoutManager
        emptyView = view.findViewById(ViewIds.empty)
        adapter = createAdapter()
        // The position from the widget indexes adapter.items directly, so it refers to the list
        // most recently passed to setItems.
        recyclerView.setOnItemClickListener { _, _, pos, _ ->
            onItemClick(pos, adapter.items[pos])
        }
        recyclerView.setOnItemLongClickListener { _, _, pos, _ ->
            onItemLongClick(pos, adapter.items[pos])
            true
        }
        recyclerView.adapter = adapter
        // The view model is created after the adapter is attached, so the observers registered
        // next can write into the adapter.
        viewModel = createViewModel2()
        // onDataLoaded runs before setItems, so inside it getItemCount still returns the previous
        // list's size. A subclass needing the new count must defer its check.
        observeLiveData(viewModel.resultLive) { (total, items) ->
            showEmptyState(items.isEmpty())
            onDataLoaded(total)
            adapter.setItems(items)
        }
        // The null check skips empty values. After a message is toasted, clearMessage is called on
        // the view model.
        observeLiveData(viewModel.message) { message ->
            if (message != null) {
                ContextUtils.showToast(requireContext(), message)
                viewModel.clearMessage()
            }
        }
        viewModel.startOnce() // 加载数据
    }

    /**
     * 显示或隐藏空状态视图
     */
    private fun showEmptyState(isEmpty: Boolean) {
        // Exactly one of the two views is visible. GONE also removes the hidden one from layout,
        // so the visible one gets the space.
        emptyView.visibility = if (isEmpty) View.VISIBLE else View.GONE
        recyclerView.visibility = if (isEmpty) View.GONE else View.VISIBLE
    }

    /**
     * 创建适配器
     */
    abstract fun createAdapter(): ViewHolderAdapter<T, VH>

    /**
     * 创建ViewModel
     */
    abstract fun createViewModel2(): ListViewModel<T>

    /**
     * 点击列表项
     */
    open fun onItemClick(position: Int, item: T) {}

    /**
     * 长按列表项
     */
    open fun onItemLongClick(position: Int, item: T) {}

    /**
     * 数据加载完成通知
     * @param total 数据总数
     */
    open fun onDataLoaded(total: Int) {}

    /**
     * 获取数据列表
     */
    fun getDataList(): List<T> = adapter.items

    /**
     * 获取数据数量
     */
    fun getItemCount(): Int = adapter.itemCount

    override fun releaseResources() {}

    /**
     * 刷新适配器
     */
    fun refreshAdapter() {
        // This rebinds every row. It is for item contents changed in place, since a new list
        // normally arrives through setItems.
        adapter.notifyDataSetChanged()
    }

    // 横屏时显示两列
    override fun onStart() {
        super.onStart()
        val context = requireContext()
        // For example, in landscape the span becomes 2 and each item takes half the width; in
        // portrait it returns to 1.
        val spanCount = if (ContextUtils.isLandscape(context)) 2 else 1
        layoutManager.spanCount = spanCount
    }
}
