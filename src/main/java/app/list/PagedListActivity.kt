/*
 * Base screen for a list. onCreate connects a RecyclerView with a grid layout to an adapter and a
 * ListViewModel that subclasses supply. It then observes the view model, so each result replaces
 * the adapter items and switches between the list and an empty view. initViews runs first in
 * onCreate, before any view lookup or view model creation. Item clicks become per-item callbacks,
 * and an optional floating action button slides away while scrolling down and returns while
 * scrolling up.
 */
package app.list

import com.ixdenix.ags.R

import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.RelativeLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.format.ContextUtils
import app.viewmodel2.ListViewModel
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ixdenix.api.widget.ClickableRecyclerView
import rtsp.ViewHolderAdapter

abstract class PagedListActivity<T : Any, VH : RecyclerView.ViewHolder>(
    layoutId: Int
) : ToolbarActivity(layoutId) {

    private lateinit var list: ClickableRecyclerView
    private lateinit var layoutManager: GridLayoutManager
    private var fab: FloatingActionButton? = null
    private lateinit var emptyView: View

    private lateinit var adapter: ViewHolderAdapter<T, VH>
    private lateinit var viewModel2: ListViewModel<T>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initViews()

        // The safe cast leaves fab null when the Fab view is missing or is not a
        // FloatingActionButton. In that case no scroll listener is added and the show and hide
        // helpers do nothing.
        fab = findViewById<View>(R.id.Fab) as? FloatingActionButton
        list = findViewById(R.id.list)
        layoutManager = GridLayoutManager(this, 1)
        list.layoutManager = layoutManager

        emptyView = findViewById(R.id.empty)
        adapter = createAdapter()

        list.setOnItemClickListener { parent, view, position, _ -> onItemClicked(position, adapter.items[position]) }

        list.setOnItemLongClickListener { parent, view, position, id ->
            onItemLongClicked(position, adapter.items[position])
            true
        }

        fab?.let {
            list.addOnScrollListener(ScrollListener())
        }

        list.adapter = adapter

        viewModel2 = createViewModel2()

        // The result pairs the total count with the loaded items. onDataLoaded runs after
        // setItems, so overrides that read itemCount see the new list.
        viewModel2.resultLive.observe(this) { value ->
            val totalCount = value.first
            val items = value.second
            updateEmptyVisibility(items.isEmpty())
            adapter.setItems(items)
            onDataLoaded(totalCount)
        }

        viewModel2.message.observe(this) { message ->
            if (message != null) {
                ContextUtils.showToast(this, message)
                viewModel2.clearMessage()
            }
        }

        // Called only after both observers are registered.
        viewModel2.startOnce()
    }

    override fun onStart() {
        super.onStart()
        // The span count is chosen again on every start: two columns in landscape, one otherwise,
        // replacing the single column set in onCreate.
        layoutManager.setSpanCount(if (ContextUtils.isLandscape(this)) 2 else 1)
    }

    abstract fun createViewModel2(): ListViewModel<T>

    abstract fun createAdapter(): ViewHolderAdapter<T, VH>

    open fun onDataLoaded(totalCount: Int) = Unit

    open fun initViews() = Unit

    open fun onItemClicked(position: Int, item: T) = Unit

    open fun onItemLongClicked(position: Int, item: T) = Unit

    fun getItem(position: Int): T = adapter.items[position]

    val itemCount: Int get() = adapter.itemCount

    val items: List<T> get() = adapter.items

    fun filterItems(predicate: (T) -> Boolean): List<T> = adapter.items.filter(predicate)

    fun notifyAllChanged() {
        adapter.notifyDataSetChanged()
    }

    fun notifyChanged(position: Int) {
        adapter.notifyDataSetChanged()
    }

    private fun updateEmptyVisibility(isEmpty: Boolean) {
        emptyView.visibility = if (isEmpty) View.VISIBLE else View.GONE
        list.visibility = if (isEmpty) View.GONE else View.VISIBLE
    }

    private fun showFab() {
        fab?.let {
            it.animate().translationY(0f).setInterpolator(DecelerateInterpolator(3f))
        }
    }

    private fun hideFab() {
        fab?.let {
            // Requires the FAB's layout params to be RelativeLayout.LayoutParams. The hidden
            // offset is its height plus its bottom margin, so it slides fully past that margin.
            val params = it.layoutParams as RelativeLayout.LayoutParams
            val hiddenY = (it.height + params.bottomMargin).toFloat()
            it.animate().translationY(hiddenY).setInterpolator(AccelerateInterpolator(3f))
        }
    }

    // Hides the FAB while scrolling down and shows it again while scrolling up.
    private inner class ScrollListener : RecyclerView.OnScrollListener() {
        private val hideThreshold = 10
        private var scrollOffset = 0
        private var fabVisible = true

        /**
         * The threshold check uses the offset from earlier callbacks, before this dy is added.
         * With downward steps of dy=4 the offset goes 4, 8, 12, and the next call hides the FAB
         * and resets the offset to 0. Showing needs the offset below -20. Only movement toward a
         * state change counts; scrolling the other way is not subtracted.
         */
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            if (scrollOffset > hideThreshold && fabVisible) {
                fabVisible = false
                hideFab()
                scrollOffset = 0
            } else if (scrollOffset < -20 && !fabVisible) {
                fabVisible = true
                showFab()
                scrollOffset = 0
            }

            if ((fabVisible && dy > 0) || (!fabVisible && dy < 0)) {
                scrollOffset += dy
            }
        }
    }
}
