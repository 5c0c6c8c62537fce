package app.viewmodel2

import androidx.lifecycle.MutableLiveData
import app.viewmodel.BaseViewModel

/**
 * 通用列表 ViewModel，负责异步拉取一份列表数据。
 *
 * 子类通过实现 [fetchData] 获取列表；[onStart] 时触发一次加载，
 * 每次加载成功后通过 [resultLive] 广播 `(数量, 列表)`。
 * 该类本身不做过滤/分页逻辑。
 */
abstract class ListViewModel<T> : BaseViewModel() {
    /** 列表加载结果，成功时为 (数量, 列表)，失败时通过 [messageLive] 透出错误消息。 */
    val resultLive: MutableLiveData<Pair<Int, List<T>>> = MutableLiveData()

    /**
     * 触发一次列表加载并发布结果或错误消息。
     * 加载成功后先回调 [onDataLoaded] 供子类追加逻辑，再通过 [resultLive] 推送。
     */
    private fun loadData() {
        addJob {
            val paired = fetchData()
            val list = paired.first
            val msg = paired.second
            // An error message wins over the list. When both are null, nothing is posted.
            if (msg != null) {
                messageLive.postValue(msg)
            } else if (list != null) {
                // The copy lets onDataLoaded edit allList without touching the fetched list. The
                // posted count stays the fetched size even if the hook changes allList.
                val allList: MutableList<T> = ArrayList()
                allList.addAll(list)
                onDataLoaded(list.size, allList)
                resultLive.postValue(list.size to allList)
            }
        }
    }

    /**
     * 数据加载完成后的回调钩子，在 [resultLive] 推送结果之前被调用，
     * 子类可在此覆盖默认行为（如对数据做二次加工）。
     *
     * @param total 加载到的项目总数
     * @param list 完整的列表快照
     */
    open fun onDataLoaded(total: Int, list: MutableList<T>) {}

    /** ViewModel 启动时触发数据加载。 */
    override fun onStart() {
        loadData()
    }

    /**
     * 异步拉取列表数据的抽象方法，由子类实现具体的数据源。
     *
     * @return Pair(列表数据, 错误消息)。成功时第二个元素为 null，失败时第二个元素为错误消息。
     */
    abstract suspend fun fetchData(): Pair<List<T>?, String?>
}
