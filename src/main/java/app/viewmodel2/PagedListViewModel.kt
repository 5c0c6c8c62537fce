package app.viewmodel2

import com.ixdenix.ags.model.Page

/**
 * 分页列表 ViewModel，在 [ListViewModel] 基础上增加「加载下一页」能力。
 *
 * 子类只需实现 [fetchPage] 即可获得：
 * - 启动时拉取第一页（[onStart] 调用 [reloadFirstPage]）；
 * - 调用 [loadNextPage] 加载下一页，结果合并到已有列表后通过
 *   [ListViewModel.resultLive] 推送完整快照；
 * - 调用 [reloadFirstPage] 重置到第一页并覆盖列表。
 *
 * @property pageSize 单页加载条数，默认 20。
 */
abstract class PagedListViewModel<T>(private val pageSize: Int = 20) : ListViewModel<T>() {
    /** 当前已合并完成的全部列表项（含历史分页）。 */
    private val items: MutableList<T> = ArrayList()
    /** 上一次拉取后推送给 [resultLive] 的完整列表，作为合并下一页时的基底。 */
    private var previousItems: List<T> = emptyList()
    /** 当前已拉取的最大页码（从 1 开始计数），用于驱动下一次请求。 */
    private var pageIndex = 1

    /**
     * 拉取一页数据并在合并后推送到 [resultLive]：
     * - 成功：将新页列表与 [previousItems]（可选）合并，推送 (总数, 完整列表) 并刷新
     *   [previousItems] 基底；
     * - 失败：通过 [messageLive] 透出错误消息，不影响已有列表。
     *
     * @param replace 为 true 时丢弃历史 [previousItems]，否则向下追加。
     */
    private fun loadPage(replace: Boolean) {
        addJob {
            val paired = fetchPage(pageIndex, pageSize)
            val page = paired.first
            val msg = paired.second
            if (msg != null) {
                if (!replace) {
                    pageIndex--
                }
                messageLive.postValue(msg)
            } else if (page != null) {
                val allList: MutableList<T> = ArrayList()
                // With replace set, earlier pages are dropped, so a reload shows only page 1.
                if (!replace) {
                    allList.addAll(previousItems)
                }
                allList.addAll(page.list)
                onDataLoaded(page.total, allList)
                // The posted count is the total from the Page, not allList.size.
                resultLive.postValue(page.total to allList)
                items.clear()
                items.addAll(allList)
                // The posted list becomes the base for the next page.
                previousItems = allList
            }
        }
    }

    /**
     * 异步拉取指定页码的数据，由子类对接具体数据源。
     * [loadNextPage] 与 [reloadFirstPage] 会经由 [loadPage] 间接触发本方法。
     *
     * @param page 从 1 开始的页码
     * @param size 单页条数，由构造参数传入
     * @return Pair(分页数据, 错误消息)。成功时第二个元素为 null，失败时第二个元素为错误消息。
     */
    abstract suspend fun fetchPage(page: Int, size: Int): Pair<Page<T>?, String?>

    /** 移除指定位置的项，并推送更新后的列表。 */
    fun removeItem(i: Int) {
        items.removeAt(i)
        previousItems = items.toList()
        // previousItems follows the removal, so the next loadNextPage appends to a base without
        // the removed item. The posted count here is the local size.
        resultLive.postValue(items.size to items)
    }

    /**
     * 加载「下一页」：将 [pageIndex] 自增并调用 [loadPage]，结果以合并形式追加。
     */
    fun loadNextPage() {
        // The index advances before the fetch. After a failed page it steps back, so the next
        // call requests the same page again.
        pageIndex++
        loadPage(false)
    }

    /**
     * 从第一页重新加载，结果覆盖原列表。
     */
    fun reloadFirstPage() {
        pageIndex = 1
        loadPage(true)
    }

    /** VM 启动时从第一页加载。 */
    override fun onStart() {
        // Replaces ListViewModel's onStart, so fetchData is not reached through loadData.
        reloadFirstPage()
    }

    override suspend fun fetchData(): Pair<List<T>?, String?> {
        TODO("Not yet implemented")
    }
}
