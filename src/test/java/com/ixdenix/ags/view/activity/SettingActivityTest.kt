package com.ixdenix.ags.view.activity

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.ids.DefaultValues
import app.viewmodel2.DroneModel
import app.viewmodel2.RtkSourceManager
import com.ixdenix.ags.R
import com.ixdenix.ags.view.fragment.settings.ChannelFragment
import com.ixdenix.ags.view.fragment.settings.IControllerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {

    @Before
    fun clearDroneModel() {
        // a value an earlier test's reset left as LiveData's "not set" marker would reach the pages
        shadowOf(Looper.getMainLooper()).idle()
        val data = LiveData::class.java.getDeclaredField("mData").apply { isAccessible = true }
        val notSet = LiveData::class.java.getDeclaredField("NOT_SET").apply { isAccessible = true }.get(null)
        for (holder in listOf<Any>(DroneModel, RtkSourceManager)) for (f in holder.javaClass.declaredFields) {
            f.isAccessible = true
            (f.get(holder) as? LiveData<*>)?.let { if (data.get(it)?.javaClass == Any::class.java) data.set(it, notSet) }
        }
    }

    @Test
    fun settingActivityOpensWithItsPages() {
        // the extras MainActivity passes
        val intent = Intent(RuntimeEnvironment.getApplication(), SettingActivity::class.java)
            .putExtra("sim", true).putExtra("opensim", DefaultValues.OPEN_SIM)
        val controller = Robolectric.buildActivity(SettingActivity::class.java, intent).setup()
        val activity = controller.get()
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
        channelItem.press()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val page = activity.supportFragmentManager.findFragmentById(R.id.vpContent)
        assertTrue(page is ChannelFragment)
        assertNotNull(page!!.view)
        assertTrue(channelItem.isSelected)

        // its pages observe the shared drone model: let them go for the tests that follow
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}
