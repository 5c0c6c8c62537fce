/*
 * Shows warning and notice messages as two fragments in a ViewPager, with a tab strip bound to it.
 * Titles, icons and fragments are parallel lists in the same order, so index 0 is warnings and
 * index 1 is notices in each list. The "extra_message_type" extra chooses the opening tab.
 */
package com.ixdenix.ags.view.activity.mine

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import app.ui.param.SettingsPagerAdapter
import app.list.ToolbarActivity
import callbacks.BaseFragment
import com.ixdenix.ags.view.fragment.mine.MsgNoticeFragment
import com.ixdenix.ags.view.fragment.mine.MsgWarningFragment
import app.ids.LayoutIds
import app.ids.LayoutResourceIds
import app.ids.ResourceIds
import app.ids.StringIds
import app.ids.ViewIds
import liang.lollipop.ltabview.LTabView
import app.tabs.TabBuilder

class MessageActivity : ToolbarActivity(LayoutIds.messages) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Defaults to 0, the warnings tab. The value is used directly as the page and tab index.
        val index = this.intent.getIntExtra("extra_message_type", 0)
        val tabHost = listOf(this.resources.getString(StringIds.warningTitle), this.resources.getString(StringIds.noticeTitle),)
        val tabIcon = listOf(ResourceIds.warningIcon, ResourceIds.noticeIcon,)
        val fragList = listOf<BaseFragment>(MsgWarningFragment(), MsgNoticeFragment(),)
        
        findViewById<ViewPager>(ViewIds.viewPager).adapter = SettingsPagerAdapter(this.supportFragmentManager, tabHost, fragList)
        val end = ContextCompat.getColor(this, LayoutResourceIds.tabIndicatorColor)
        // end is the tab indicator colour resource resolved to a colour int.
        val controller = TabBuilder.buildTabs(findViewById<LTabView>(ViewIds.tabs), tabHost, tabIcon, end, -1)
        controller.setStyle(LTabView.Style.Center)
        controller.bindPager(findViewById<ViewPager>(ViewIds.viewPager))
        // Jumps without animation, and the tab is selected to match, so the pager and tabs start
        // on the same index.
        findViewById<ViewPager>(ViewIds.viewPager).setCurrentItem(index, false)
        controller.select(index)
    }
}
