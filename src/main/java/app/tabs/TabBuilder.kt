/*
 * Wraps an LTabView in a tab helper, adding one item per title with the icon at the same index and
 * shared color settings.
 */
package app.tabs

import ui.tabs.TabBuilder as TabViewHelper
import liang.lollipop.ltabview.LTabView

/**
 * Adds one item per title to an [LTabView].
 */
object TabBuilder {
    fun buildTabs(
        view: LTabView,
        titles: List<String>,
        icons: List<Int>,
        selectedIconColor: Int,
        unselectedIconColor: Int
    ): TabViewHelper {
        return TabViewHelper(view).apply {
            // icons needs at least as many entries as titles, or icons[index] throws; extra icons
            // are ignored.
            titles.forEachIndexed { index, title ->
                addItem {
                    setIcon(icons[index])
                    setSelectedIconColor(unselectedIconColor)
                    setUnselectedIconColor(selectedIconColor)
                    setTextColor(unselectedIconColor)
                    setExpandColor(selectedIconColor)
                    setText(title)
                }
            }
        }
    }
}
