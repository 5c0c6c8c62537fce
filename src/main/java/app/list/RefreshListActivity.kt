/*
 * Adds pull-to-refresh and load-more to PagedListActivity through a SmartRefreshLayout. Refresh
 * reloads the first page of a PagedListViewModel, and load-more requests the next page. The base
 * onCreate runs initViews before createViewModel2, so refreshLayout already exists when the
 * message observer is attached.
 */
package app.list

import com.ixdenix.ags.R

import androidx.recyclerview.widget.RecyclerView
import app.viewmodel2.ListViewModel
import app.viewmodel2.PagedListViewModel
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

abstract class RefreshListActivity<T : Any, VH : RecyclerView.ViewHolder>(
    layoutId: Int
) : PagedListActivity<T, VH>(layoutId), OnRefreshListener, OnLoadMoreListener {

    private lateinit var refreshLayout: SmartRefreshLayout
    private lateinit var pagingViewModel: PagedListViewModel<T>

    override fun createViewModel2(): ListViewModel<T> {
        pagingViewModel = createPagingViewModel()
        // Any message emission stops both the load-more and refresh indicators.
        pagingViewModel.message.observe(this) {
            refreshLayout.finishLoadMore()
            refreshLayout.finishRefresh()
        }
        return pagingViewModel
    }

    abstract fun createPagingViewModel(): PagedListViewModel<T>

    override fun initViews() {
        refreshLayout = findViewById(R.id.refresh)
        refreshLayout.setRefreshHeader(ClassicsHeader(this))
        refreshLayout.setRefreshFooter(ClassicsFooter(this))
        refreshLayout.setOnRefreshListener(this)
        refreshLayout.setOnLoadMoreListener(this)
        // Load-more stays off until onDataLoaded finds more items to fetch.
        refreshLayout.setEnableLoadMore(false)
    }

    override fun onRefresh(refresh: RefreshLayout) {
        pagingViewModel.reloadFirstPage()
    }

    override fun onLoadMore(refresh: RefreshLayout) {
        pagingViewModel.loadNextPage()
    }

    override fun onDataLoaded(totalCount: Int) {
        refreshLayout.finishRefresh()
        refreshLayout.finishLoadMore()
        // Enabled only while the total exceeds the loaded count. With 45 total and 20 loaded it is
        // on; at 45 of 45 it is off.
        refreshLayout.setEnableLoadMore(totalCount > itemCount)
    }

    fun reloadFirstPage() {
        pagingViewModel.reloadFirstPage()
    }
}
