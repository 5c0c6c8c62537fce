/*
 * Lets the user pick drones and accounts for a task report on two tabs, each hosting a fragment,
 * and hands the picks back to the caller. The public lists droneSelections, groupIds and
 * groupNames are the shared state read when the user confirms. The select-all button flips a
 * single mode and forwards it to the visible fragment through IndexCallback.
 */
package com.ixdenix.ags.view.activity.tftz

import app.ui.param.SettingsPagerAdapter
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.list.ToolbarActivity
import callbacks.IndexCallback
import com.ixdenix.ags.view.fragment.tftz.AccountsFragment
import com.ixdenix.ags.view.fragment.tftz.DronesFragment
import app.ids.LayoutIds
import app.ids.LayoutResourceIds
import app.ids.ResourceIds
import app.ids.StringIds
import app.ids.ViewIds
import liang.lollipop.ltabview.LTabView
import app.tabs.TabBuilder

/** 选农机和账户 */
class TftzReportFilterActivity : ToolbarActivity(LayoutIds.activity_tftz_report_filter) {

    /**
     * Read from the "TASKID" extra in onCreate; stays -1 when the extra is absent.
     */
    var taskId: Long = -1
        private set

    /**
     * On confirm, each entry is cut at its first "/", so "D7/Field A" contributes "D7".
     */
    val droneSelections: MutableList<String> = ArrayList()

    val groupIds: MutableList<String> = ArrayList()
    val groupNames: MutableList<String> = ArrayList()

    private lateinit var fragment: Fragment

    private lateinit var listener: IndexCallback

    /** 所有、全不选 */
    enum class SelectMode {
        ALL,
        NONE
    }

    /**
     * Both tabs share this one mode. After selecting all on the drones tab, pressing the button on
     * the accounts tab sends 0 (none) there.
     */
    private var selectMode = SelectMode.NONE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<View>(ViewIds.btn_confirm).setOnClickListener { confirmSelection(it) }
        findViewById<View>(ViewIds.select_all).setOnClickListener { toggleSelectMode(it) }

        taskId = intent.getLongExtra("TASKID", -1)

        val titles = listOf(getString(StringIds.tab_drones), getString(StringIds.tab_accounts))
        val icons = listOf(
                ResourceIds.ic_drones, ResourceIds.ic_accounts
        )
        val fragments = listOf(DronesFragment(), AccountsFragment())

        val vpContent = findViewById<ViewPager>(ViewIds.view_pager)
        vpContent.adapter = SettingsPagerAdapter(supportFragmentManager, titles, fragments)
        // toggleSelectMode sends to this fragment only; it follows the tab that is showing.
        fragment = fragments[0]
        vpContent.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                fragment = fragments[position]
            }
        })
        val colorUnselected = ContextCompat.getColor(this, LayoutResourceIds.tab_color)
        val tabLayout = findViewById<LTabView>(ViewIds.tab)
        val tabBuilder = TabBuilder.buildTabs(tabLayout, titles, icons, colorUnselected, -1)
        tabBuilder.setStyle(LTabView.Style.Center)
        tabBuilder.bindPager(findViewById(ViewIds.view_pager))
    }

    /**
     * Finishes with RESULT_OK and three comma-joined extras; an empty list gives an empty string.
     */
    private fun confirmSelection(view: View) {
        val values = ArrayList<String>()
        for (selection in droneSelections) {
            val split = selection.split("/")
            if (split.isNotEmpty()) {
                values.add(split[0])
            }
        }

        finishWithExtras(RESULT_OK, "extra_drone_id", values.joinToString(","), "extra_group_id", groupIds.joinToString(","), "extra_group_name", groupNames.joinToString(","))
    }

    private fun toggleSelectMode(view: View) {
        selectMode = if (selectMode == SelectMode.NONE) {
            SelectMode.ALL
        } else {
            SelectMode.NONE
        }
        // The visible fragment must implement IndexCallback, or this cast throws
        // ClassCastException. The fragment receives 1 for all and 0 for none.
        listener = fragment as IndexCallback
        when (selectMode) {
            SelectMode.ALL -> listener.onIndexChanged(1)
            SelectMode.NONE -> listener.onIndexChanged(0)
        }
    }
}
