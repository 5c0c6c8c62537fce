/*
 * Adds pull-to-refresh and load-more to the list base class. setupViews prepares the refresh
 * layout with load-more off and then runs the parent setup. During that setup the parent's call to
 * createViewModel2 creates the paged view model here, keeps it, and observes its messages. Pull
 * gestures call reloadFirstPage or loadNextPage. Each result reaches onDataLoaded, which stops
 * both indicators and enables load-more only while fewer items are shown than the total.
 */
package com.ixdenix.ags.view.fragment

import androidx.recyclerview.widget.RecyclerView
import app.ids.ViewIds
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import app.viewmodel2.ListViewModel
import app.viewmodel2.PagedListViewModel

/**
 * 简化版列表页面基类，内置下拉刷新和加载更多功能。
 * 支持 RecyclerView 列表展示，适用于带分页的数据列表页面。
 */
abstract class SimpleRefreshRecyclerFragment<T, VH : RecyclerView.ViewHolder>(
    layoutId: Int
) : SimpleRecyclerFragment<T, VH>(layoutId), OnRefreshListener, OnLoadMoreListener {

    private lateinit var refreshLayout: SmartRefreshLayout
    /**
     * This holds the same instance the parent receives from createViewModel2(), typed as
     * PagedListViewModel for the paging calls.
     */
    private lateinit var viewModel: PagedListViewModel<T>

    override fun setupViews() {
        val view = requireView()
        refreshLayout = view.findViewById(ViewIds.refresh)
        // 设置头部和底部视图
        refreshLayout.setRefreshHeader(ClassicsHeader(requireContext()))
        refreshLayout.setRefreshFooter(ClassicsFooter(requireContext()))
        // 注册刷新回调
        refreshLayout.setOnRefreshListener(this)
        refreshLayout.setOnLoadMoreListener(this)
        // Load-more stays off until the first result shows that more items exist.
        refreshLayout.setEnableLoadMore(false)
        // refreshLayout must be set first: super.setupViews() calls createViewModel2(), whose
        // observer uses refreshLayout.
        super.setupViews()
    }

    /**
     * 创建分页ViewModel
     */
    abstract fun createRefreshViewModel(): PagedListViewModel<T>

    /**
     * 创建ViewModel
     */
    override fun createViewModel2(): ListViewModel<T> {
        viewModel = createRefreshViewModel()
        // Any message value, null included, stops both indicators. The parent's observer of the
        // same stream shows the toast.
        observeLiveData(viewModel.message) { _ ->
            refreshLayout.finishLoadMore()
            refreshLayout.finishRefresh()
        }
        return viewModel
    }

    /**
     * 执行刷新操作
     */
    fun reload() = viewModel.reloadFirstPage()

    /**
     * 数据加载完成时调用
     * 完成刷新和加载更多，并根据数据总数判断是否可加载更多
     *
     * @param total 数据总数
     */
    override fun onDataLoaded(total: Int) {
        refreshLayout.finishLoadMore()
        refreshLayout.finishRefresh()
        // 当列表元素数未达到总数时启用加载更多，否则禁用
        refreshLayout.post { refreshLayout.setEnableLoadMore(total > getItemCount()) }
    }

    /**
     * 刷新回调 - 重新加载第一页数据
     */
    override fun onRefresh(refresh: RefreshLayout) {
        viewModel.reloadFirstPage()
    }

    /**
     * 加载更多回调 - 加载下一页数据
     */
    override fun onLoadMore(refresh: RefreshLayout) {
        // Requests the next page. The result comes back through the same result observer and
        // onDataLoaded.
        viewModel.loadNextPage()
    }
}
