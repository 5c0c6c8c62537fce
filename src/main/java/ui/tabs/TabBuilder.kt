/*
 * Adds ExpandItem tabs one by one, configuring each in its block before adding it, and returns
 * itself for chaining.
 */
package ui.tabs

import liang.lollipop.ltabview.LTabView
import liang.lollipop.ltabview.item.ExpandItem

class TabBuilder(
    view: LTabView
): TabController(view) {

    fun addItem(block: ExpandItem.() -> Unit): TabBuilder {
        val item = ExpandItem(tabView.context)
        block.invoke(item)
        tabView.addView(item)
        return this
    }

}
