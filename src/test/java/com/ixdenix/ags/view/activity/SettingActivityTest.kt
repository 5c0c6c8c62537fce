package com.ixdenix.ags.view.activity

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.ids.DefaultValues
import com.ixdenix.ags.R
import com.ixdenix.ags.view.fragment.settings.ChannelFragment
import com.ixdenix.ags.view.fragment.settings.IControllerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {

    @Test
    fun settingActivityOpensWithItsPages() {
        // the extras MainActivity passes
        val intent = Intent(RuntimeEnvironment.getApplication(), SettingActivity::class.java)
            .putExtra("sim", true).putExtra("opensim", DefaultValues.OPEN_SIM)
        val activity = Robolectric.buildActivity(SettingActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

        // the page list: the pager holds the panels of the enabled items, the first page named
        val pager = activity.findViewById<ViewPager2>(R.id.vpMain)
        assertTrue(pager.adapter!!.itemCount >= 2)
        // each panel child carries its item's id (the pager's own view may also hold id 1)
        val firstPanel = (pager.getChildAt(0) as RecyclerView).getChildAt(0) as ViewGroup
        val channelItem = (0 until firstPanel.childCount).map { firstPanel.getChildAt(it) }.first { it.id == 1 }
        assertEquals(activity.getString(R.string.setting_channel), channelItem.findViewById<TextView>(R.id.tvTitle).text.toString())
        // the stored page (the controller page at first) is shown
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.vpContent) is IControllerFragment)

        // choosing a page shows it
        channelItem.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val page = activity.supportFragmentManager.findFragmentById(R.id.vpContent)
        assertTrue(page is ChannelFragment)
        assertNotNull(page!!.view)
        assertTrue(channelItem.isSelected)
    }
}
