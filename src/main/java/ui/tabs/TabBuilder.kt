package ui.tabs

import liang.lollipop.ltabview.LTabView
import liang.lollipop.ltabview.item.l_2

class TabBuilder(
    view: LTabView
): TabController(view) {

    /**
     * The item is configured by block before it is added to the view; returning this lets calls
     * chain.
     */
    fun addItem(block: l_2.() -> Unit): TabBuilder {
        val item = l_2(tabView.context)
        block.invoke(item)
        tabView.addView(item)
        return this
    }

}
