/*
 * Shows a grid of management shortcuts chosen for the signed-in user and opens the matching screen
 * when one is tapped. onCreate picks entries from the fixed menuItems table by position, and
 * populateMenu inflates them into rows inside the menu container. Each cell's view id carries its
 * entry's index, so onClick can map it back to a target activity. The upload button runs
 * PlanStore.checkUpload inside launchJob behind a progress dialog.
 */
package com.ixdenix.ags.view.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.list.ToolbarActivity
import com.ixdenix.ags.view.activity.blocks.BlocksActivity
import com.ixdenix.ags.view.activity.drones.DeviceManageActivity
import com.ixdenix.ags.view.activity.employee.EmployeeManageActivity
import com.ixdenix.ags.view.activity.task.TaskManageActivity
import com.ixdenix.ags.view.activity.team.TeamManageActivity
import com.ixdenix.ags.view.activity.tftz.TftzManageActivity
import com.ixdenix.ags.view.activity.work.WorkManageActivity
import app.ids.LayoutIds
import app.ids.ResourceIds
import app.ids.SessionState
import app.ids.StringIds
import app.ids.ViewIds
import app.farm.PlanStore
import app.format.ContextUtils

class ManageActivity : ToolbarActivity(LayoutIds.manageLayout), View.OnClickListener {

    /**
     * index is the key that onClick switches on, and it does not depend on where the entry lands
     * in the filtered list.
     */
    private class MenuItem(
            val iconRes: Int,
            val titleRes: Int,
            val index: Int
    )

    /**
     * Each entry sits at the position equal to its index, so onCreate can pick entries by
     * position; the tftz entry reuses the work icon.
     */
    private val menuItems = listOf(
            MenuItem(ResourceIds.iconDevice, StringIds.titleDevice, 0),
            MenuItem(ResourceIds.iconTeam, StringIds.titleTeam, 1),
            MenuItem(ResourceIds.iconEmployee, StringIds.titleEmployee, 2),
            MenuItem(ResourceIds.iconWork, StringIds.titleWork, 3),
            MenuItem(ResourceIds.iconTask, StringIds.titleTask, 4),
            MenuItem(ResourceIds.iconBlocks, StringIds.titleBlocks, 5),
            MenuItem(ResourceIds.iconWork, StringIds.titleTftz, 6)
            )

    private fun populateMenu(items: List<MenuItem>){
        val inflater = layoutInflater
        /**
         * With 7 items in portrait the row starts are 0, 3 and 6, giving three rows with one item
         * in the last; in landscape they are 0 and 6. An empty list gives an empty range and no
         * rows.
         */
        val rowCapacity = if (ContextUtils.isLandscape(this)) 6 else 3
        for (rowStart in 0..items.size - 1 step rowCapacity) {
            val rowView = inflater.inflate(LayoutIds.menuGroupLayout, findViewById(ViewIds.menuContainer), false) as ViewGroup
            findViewById<LinearLayout>(ViewIds.menuContainer).addView(rowView)
            for (c in 0 until rowCapacity) {
                val itemView = inflater.inflate(LayoutIds.menuItemLayout, rowView, false) as TextView
                // The cell is added before the bounds check, so a short last row still gets its
                // full count of cells, and the surplus ones get no text, id, icon or listener.
                rowView.addView(itemView)
                val index = rowStart + c
                if (index >= items.size) {
                    continue
                }
                val item = items[index]
                itemView.setText(item.titleRes)
                // menu views are identified in onClick by index + 10000
                itemView.id = item.index + 10000
                val drawable = ContextCompat.getDrawable(this, item.iconRes)
                if (drawable != null) {
                    // setCompoundDrawables draws nothing without bounds, so the drawable's minimum
                    // size is applied first.
                    drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                    itemView.setCompoundDrawables(null, drawable, null, null)
                    itemView.setOnClickListener(this)
                    itemView.visibility = View.VISIBLE
                } else {
                    break
                }
            }
        }
    }

    override fun onClick(v: View?) {
        if (v == null) {
            return
        }
        // This undoes the offset set in populateMenu; any id outside 10000..10006 matches no
        // branch and the click does nothing.
        when (v.id - 10000) {
            0 -> openActivity(DeviceManageActivity::class.java)
            1 -> openActivity(TeamManageActivity::class.java)
            2 -> openActivity(EmployeeManageActivity::class.java)
            3 -> openActivity(WorkManageActivity::class.java)
            4 -> openActivity(TaskManageActivity::class.java)
            5 -> openActivity(BlocksActivity::class.java)
            6 -> openActivity(TftzManageActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The dialog is dismissed whatever the result, and only a false result shows the failure
        // toast.
        findViewById<TextView>(ViewIds.uploadButton).setOnClickListener {
            showProgressDialog("数据上传中……")
            launchJob {
                val success = PlanStore.checkUpload()
                dismissLoading()
                if (!success) {
                    ContextUtils.showToastResId(this, StringIds.uploadFailed)
                }
            }
        }
        findViewById<TextView>(ViewIds.titleText).setText(StringIds.manageTitle)
        val user = SessionState.user
        // When SessionState has no user, the menu is never populated.
        if (user != null) {
            val menu = ArrayList<MenuItem>()
            // Device, blocks, work and tftz are always shown. Team is hidden for top users,
            // employee needs the permission, and task is only for service providers. Blocks is
            // placed before work, and clicks still route by index.
            menu.add(menuItems[0])
            if (!user.isTop) {
                menu.add(menuItems[1])
            }
            if (user.hasEployeePermission()) {
                menu.add(menuItems[2])
            }
            menu.add(menuItems[5])
            menu.add(menuItems[3])
            if (user.isServiceProvider) {
                menu.add(menuItems[4])
            }
            menu.add(menuItems[6])
            populateMenu(menu)
        }
    }

    companion object {
    }
}
