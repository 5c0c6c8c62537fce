/*
 * Wraps an LTabView so that several callbacks can react to tab selection. One listener installed
 * on the view sends each selected position to every registered listener in the order they were
 * added. bindPager keeps a ViewPager in step both ways: a tab selection scrolls the pager
 * smoothly, and a page selection selects the tab.
 */
package ui.tabs

import androidx.viewpager.widget.ViewPager
import liang.lollipop.ltabview.LTabView

open class TabController(
    protected val tabView: LTabView,
) {

    private val listeners = ArrayList<LTabView.OnSelectedListener>()

    init {
        tabView.setOnSelectedListener(TabSelectListener { position ->
            listeners.forEach { it.onSelected(position) }
        })
    }

    /**
     * The wrapper returned is the object kept in the list, not the lambda itself.
     */
    fun addListener(callback: (Int) -> Unit): LTabView.OnSelectedListener {
        val listener = TabSelectListener(callback)
        listeners.add(listener)
        return listener
    }

    fun bindPager(pager: ViewPager) {
        addListener { pager.setCurrentItem(it, true) }
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(pos: Int) {
                tabView.select(pos)
            }
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    fun select(position: Int) {
        tabView.select(position)
    }

    fun setStyle(value: LTabView.Style) {
        tabView.setStyle(value)
    }

    private class TabSelectListener(
        private val callback: (Int) -> Unit
    ): LTabView.OnSelectedListener {
        override fun onSelected(position: Int) {
            callback(position)
        }
    }

}
