/*
 * Lets the user choose work types from the cached list and returns the chosen ids. The caller's
 * "workTypeIds" extra, a comma-separated string with spaces removed, decides which items start
 * checked. WorkTypeViewModel builds one CheckableWorkType for each cached work type. Checkbox
 * toggles update the item and enable the add button whenever any item is checked. A row tap makes
 * that row the only checked one. The add button joins the checked ids with commas and finishes
 * with RESULT_OK under "type".
 */
package com.ixdenix.ags.view.activity.task

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.ids.LayoutIds
import app.ids.ResourceIds
import app.ids.StringIds
import app.ids.ViewIds
import app.list.PagedListActivity
import app.viewmodel2.CacheModel
import app.viewmodel2.ListViewModel
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ixdenix.ags.model.WorkType
import rtsp.ViewHolderAdapter

class TaskOpeTypeActivity : PagedListActivity<TaskOpeTypeActivity.CheckableWorkType, TaskOpeTypeActivity.WorkTypeViewHolder>(LayoutIds.activityList) {

    /**
     * checked is mutable so the checkbox, row taps and the final result all read and write the
     * same item state.
     */
    class CheckableWorkType(var checked: Boolean, val opeType: WorkType)

    class WorkTypeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val checkBox: CheckBox = itemView.findViewById(ViewIds.workTypeCheckBox)
        val nameView: TextView = itemView.findViewById(ViewIds.itemText)
    }

    private inner class WorkTypeAdapter : ViewHolderAdapter<CheckableWorkType, WorkTypeViewHolder>(LayoutIds.workTypeItem) {

        override fun holderFromView(v: View): WorkTypeViewHolder = WorkTypeViewHolder(v)

        override fun bindItem(holder: WorkTypeViewHolder, elem: CheckableWorkType) {
            // The listener is replaced before isChecked is set, so a recycled holder writes into
            // its new item rather than the previous one when setting the state fires it.
            holder.checkBox.setOnCheckedChangeListener { _, isChecked ->
                elem.checked = isChecked
                // Writes the same state into the list entry at the holder's adapter position as
                // well as into elem.
                items[holder.adapterPosition].checked = isChecked
                val addButton = findViewById<FloatingActionButton>(ViewIds.addButton)
                addButton.isEnabled = hasCheckedItem()
            }
            holder.checkBox.isChecked = elem.checked
            holder.nameView.text = elem.opeType.workTypeName
        }
    }

    class WorkTypeViewModel : ListViewModel<CheckableWorkType>() {
        /**
         * Set by the activity before loading, so fetchData knows which ids to pre-check.
         */
        var workTypeIds: String = ""

        override suspend fun fetchData(): Pair<List<CheckableWorkType>, String?> {
            val assignedIds = CacheModel.getWorkTypesList()
            val items = mutableListOf<CheckableWorkType>()
            // "3,7" splits into ["3","7"], so work type 7 starts checked; an empty string splits
            // into a single empty entry.
            val checkedIds = workTypeIds.split(",").toMutableList()
            for (item in assignedIds) {
                // Ids are compared as strings, so the stored string must match
                // workTypeId.toString() exactly.
                val checked = item.workTypeId.toString() in checkedIds
                items.add(CheckableWorkType(checked, item))
            }
            return items to null
        }
    }

    private lateinit var vm: WorkTypeViewModel

    private fun hasCheckedItem(): Boolean {
        val items = items
        for (item in items) {
            if (item.checked) return true
        }
        return false
    }

    override fun createAdapter(): ViewHolderAdapter<CheckableWorkType, WorkTypeViewHolder> = WorkTypeAdapter()

    override fun createViewModel2(): ListViewModel<CheckableWorkType> {
        vm = ViewModelProvider(this).get(WorkTypeViewModel::class.java)
        // Spaces are stripped so that "3, 7" splits into "3" and "7" and matches ids.
        vm.workTypeIds = intent.getStringExtra("workTypeIds").orEmpty().replace(" ", "")
        return vm
    }

    /**
     * Gives single selection: tapping position 2 unchecks every other item and checks only that
     * one.
     */
    override fun onItemClicked(pos: Int, item: CheckableWorkType) {
        val items = items
        items.forEachIndexed { index, workType ->
            workType.checked = index == pos
        }
        // A full refresh redraws the checkbox of every row whose state changed.
        notifyAllChanged()
        findViewById<FloatingActionButton>(ViewIds.addButton).isEnabled = hasCheckedItem()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(ViewIds.titleText).text = getString(StringIds.workTypeTitle)
        val addButton = findViewById<FloatingActionButton>(ViewIds.addButton)
        // Starts disabled and is re-evaluated with hasCheckedItem on each checkbox change or row
        // tap.
        addButton.isEnabled = false
        addButton.setImageResource(ResourceIds.addIcon)
        addButton.setOnClickListener {
            val items = items
            var result = ""
            items.forEach {
                if (it.checked) {
                    // Checked ids 3 and 7 give "3,7"; with none checked the result is an empty
                    // string.
                    result += if (result == "") {
                        it.opeType.workTypeId
                    } else {
                        ",${it.opeType.workTypeId}"
                    }
                }
            }
            finishWithExtras(Activity.RESULT_OK, "type", result)
        }
    }
}
