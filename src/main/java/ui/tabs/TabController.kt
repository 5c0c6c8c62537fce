package ui.tabs

import androidx.viewpager.widget.ViewPager
import liang.lollipop.ltabview.LTabView

open class TabController(
    protected val tabView: LTabView,
) {

    private val listeners = ArrayList<LTabView.e_2>()

    init {
        // A single listener on the view relays each selection to every callback added through
        // addListener, in the order added.
        tabView.setOnSelectedListener(TabSelectListener { position ->
            listeners.forEach { it.do_(position) }
        })
    }

    fun addListener(callback: (Int) -> Unit): LTabView.e_2 {
        val listener = TabSelectListener(callback)
        listeners.add(listener)
        return listener
    }

    /**
     * Keeps both in step: a tab selection scrolls the pager with animation, and a settled page
     * selects the matching tab.
     */
    fun bindPager(pager: ViewPager) {
        addListener { pager.setCurrentItem(it, true) }
        pager.for_(object : ViewPager.OnPageChangeListener {
            override fun native_(pos: Int) {
                tabView.break_(pos)
            }
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun throw_(state: Int) {}
        })
    }

    fun select(position: Int) {
        tabView.break_(position)
    }

    fun setStyle(value: LTabView.ly_2) {
        tabView.setStyle(value)
    }

    private class TabSelectListener(
        private val callback: (Int) -> Unit
    ): LTabView.e_2 {
        override fun do_(position: Int) {
            callback(position)
        }
    }

}
