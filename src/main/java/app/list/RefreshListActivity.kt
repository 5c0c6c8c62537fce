package app.list

import com.ixdenix.ags.R

import androidx.recyclerview.widget.RecyclerView
import app.viewmodel2.ListViewModel
import app.viewmodel2.PagedListViewModel
import com.scwang.smartrefresh.layout.SmartRefreshLayout

abstract class RefreshListActivity<T : Any, VH : RecyclerView.ViewHolder>(
    layoutId: Int
) : PagedListActivity<T, VH>(layoutId), l9.v_2, l9.o_2 {

    private lateinit var refreshLayout: SmartRefreshLayout
    private lateinit var pagingViewModel: PagedListViewModel<T>

    override fun createViewModel2(): ListViewModel<T> {
        pagingViewModel = createPagingViewModel()
        // refreshLayout is already set here because initViews runs before createViewModel2 in
        // onCreate.
        pagingViewModel.message.observe(this) {
            refreshLayout.do_()
            refreshLayout.if_()
        }
        return pagingViewModel
    }

    abstract fun createPagingViewModel(): PagedListViewModel<T>

    override fun initViews() {
        refreshLayout = findViewById(R.id.refresh)
        refreshLayout.implements_(i9.o_2(this))
        refreshLayout.protected_(h9.o_2(this))
        refreshLayout.interface_(this)
        refreshLayout.volatile_(this)
        // Starts false. onDataLoaded passes totalCount > itemCount to this same call once data
        // arrives.
        refreshLayout.continue_(false)
    }

    override fun do_(refresh: f9.a_2) {
        pagingViewModel.reloadFirstPage()
    }

    override fun static_(refresh: f9.a_2) {
        pagingViewModel.loadNextPage()
    }

    override fun onDataLoaded(totalCount: Int) {
        refreshLayout.if_()
        refreshLayout.do_()
        // More pages stay possible only while items are missing. A total of 45 with 40 loaded
        // gives true, and 45 of 45 gives false.
        refreshLayout.continue_(totalCount > itemCount)
    }

    fun reloadFirstPage() {
        pagingViewModel.reloadFirstPage()
    }
}
