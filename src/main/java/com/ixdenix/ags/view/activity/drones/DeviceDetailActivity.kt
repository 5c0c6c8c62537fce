/*
 * Shows one drone's details and history as two tabs over a ViewPager, with a tab view bound to the
 * pager. Both fragments are listed next to a DroneDetailViewModel scoped to this activity. The
 * view model is given the drone id from the intent and, for users without ALL or SBGL authority,
 * the current user's id as operatorId. The pager opens on the history tab, and onRestart asks the
 * view model for fresh details.
 */
package com.ixdenix.ags.view.activity.drones

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import app.ids.ColorIds
import app.ids.ResourceIds
import app.ids.SessionState
import app.ids.StringIds
import app.ids.ViewIds
import app.list.ToolbarActivity
import app.tabs.TabBuilder
import app.ui.param.SettingsPagerAdapter
import app.ids.LayoutIds
import app.viewmodel2.DroneDetailViewModel
import com.ixdenix.ags.view.fragment.drone.DroneDetailFragment
import com.ixdenix.ags.view.fragment.drone.DroneHistoryFragment
import liang.lollipop.ltabview.LTabView

class DeviceDetailActivity : ToolbarActivity(LayoutIds.activityDeviceDetail) {

    private var droneId: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        droneId = intent.getStringExtra("extra_drone_id").orEmpty()
        super.onCreate(savedInstanceState)
        val titles = listOf(getString(StringIds.droneDetailTab), getString(StringIds.droneHistoryTab))
        val resIds = listOf(ResourceIds.tabDetail, ResourceIds.tabHistory)
        val fragments = listOf<Fragment>(DroneDetailFragment(), DroneHistoryFragment())
        vm = ViewModelProvider(this).get(DroneDetailViewModel::class.java)
        vm.droneId = droneId
        // Without ALL or SBGL authority the details are limited to the current user's id
        if (!SessionState.user?.userAuth.orEmpty().run { contains("ALL") || contains("SBGL") }) {
            // With no logged-in user, userAuth is empty, so this branch runs and operatorId is set
            // to null.
            vm.operatorId = SessionState.user?.userId
        }

        val color = ContextCompat.getColor(this, ColorIds.tabColor)
        val ltTabView = findViewById<LTabView>(ViewIds.tab)
        TabBuilder.buildTabs(ltTabView, titles, resIds, color, -1).apply {
            setStyle(LTabView.Style.Center)
            bindPager(findViewById(ViewIds.viewPager))
        }

        findViewById<ViewPager>(ViewIds.viewPager).adapter = SettingsPagerAdapter(supportFragmentManager, titles, fragments)

        // Index 1 is the second entry in titles, which is the history tab.
        findViewById<ViewPager>(ViewIds.viewPager).currentItem = 1

    }

    override fun onRestart() {
        super.onRestart()
        // Details are requested again each time the activity comes back from the stopped state.
        vm.requestDroneDetail()
    }

    /**
     * This field is assigned in onCreate, and onRestart only follows onStop, so it is always set
     * before onRestart reads it.
     */
    private lateinit var vm: DroneDetailViewModel
}
