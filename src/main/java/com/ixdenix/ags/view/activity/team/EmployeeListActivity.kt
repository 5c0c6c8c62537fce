/*
 * Shows a paged, selectable list of the employees in one group and returns the chosen user IDs to
 * the caller. The group ID comes from the intent and is passed into EmployeeListViewModel, which
 * fetches pages of 50 from AgsNet. Selection lives on each TeamEmployee's isSelected flag, which
 * both row clicks and the checkbox write to. The floating button then joins the selected IDs into
 * one comma-separated string for the result.
 */
package com.ixdenix.ags.view.activity.team

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.list.RefreshListActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ixdenix.ags.model.Page
import com.ixdenix.ags.model.TeamEmployee
import com.ixdenix.api.widget.CircleImageView
import app.log.loadImage
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.ags.net.AgsNet
import app.viewmodel2.PagedListViewModel
import rtsp.ViewHolderAdapter

class EmployeeListActivity : RefreshListActivity<TeamEmployee, EmployeeListActivity.EmployeeViewHolder>(LayoutIds.employeeList) {

    private lateinit var vm: EmployeeListViewModel
    private var groupId: Long = -1L

    private val titleView: TextView get() = findViewById(ViewIds.title)
    private val fab: FloatingActionButton get() = findViewById(ViewIds.fab)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The group ID is read before super.onCreate, so if the base class builds the view model
        // there, createPagingViewModel passes the real ID rather than -1.
        groupId = intent.getLongExtra("extra_group_id", -1L)
        super.onCreate(savedInstanceState)
        titleView.setText(StringIds.employeeListTitle)
        fab.setOnClickListener {
            var numString: String = ""
            // Each selected ID is followed by a comma, and the trailing comma is then cut. IDs 3
            // and 8 give "3,8," and then "3,8". With nothing selected the result is an empty
            // string.
            filterItems { it.isSelected }.forEach {
                numString += "${it.userId},"
            }
            if (!TextUtils.isEmpty(numString) && numString.endsWith(",")) {
                numString = numString.substringBeforeLast(",")
            }
            // -1 is the value of Activity.RESULT_OK.
            finishWithExtras(-1, "extra_user_id", numString)
        }
    }

    override fun createPagingViewModel(): PagedListViewModel<TeamEmployee> {
        // ViewModelProvider can return an instance that survives a configuration change, so the
        // group ID is set again on each call.
        vm = ViewModelProvider(this).get(EmployeeListViewModel::class.java)
        vm.setGroupId(groupId)
        return vm
    }

    override fun onItemClicked(position: Int, item: TeamEmployee) {
        item.isSelected = !item.isSelected
        // Every row is redrawn so the checkbox of the toggled item shows its new state.
        notifyAllChanged()
    }

    override fun createAdapter(): ViewHolderAdapter<TeamEmployee, EmployeeViewHolder> {
        return EmployeeAdapter()
    }

    private inner class EmployeeAdapter : ViewHolderAdapter<TeamEmployee, EmployeeViewHolder>(LayoutIds.employeeItem) {

        override fun holderFromView(v: View): EmployeeViewHolder {
            return EmployeeViewHolder(v)
        }

        override fun bindItem(holder: EmployeeViewHolder, elem: TeamEmployee) {
            holder.header.loadImage(elem.userHeadUrl)
            holder.nameView.text = elem.username
            // Setting isChecked fires the listener registered in the holder, which writes the same
            // value back to the item.
            holder.checkBox.isChecked = elem.isSelected
        }

    }

    inner class EmployeeViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val header: CircleImageView = view.findViewById(ViewIds.header)
        val nameView: TextView = view.findViewById(ViewIds.name)
        val checkBox: CheckBox = view.findViewById(ViewIds.checkBox)

        init {
            // Checkbox taps write straight to the item at the holder's current adapter position,
            // keeping the flag that the floating button reads in sync.
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                getItem(adapterPosition).isSelected = isChecked
            }
        }

    }

    class EmployeeListViewModel: PagedListViewModel<TeamEmployee>(50) {

        private var groupId: Long = 0L

        fun setGroupId(gid: Long) {
            groupId = gid
        }

        /**
         * The pair holds either a page or an error message, and groupId defaults to 0 until
         * setGroupId is called.
         */
        override suspend fun fetchPage(page: Int, pageSize: Int): Pair<Page<TeamEmployee>?, String?> {
            return AgsNet.getTeamEmployees(groupId, page, pageSize)
        }
    }

}
