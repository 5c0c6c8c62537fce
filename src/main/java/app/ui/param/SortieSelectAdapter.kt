/*
 * Lists sortie records with an optional multi-select mode. Selected ids live in an
 * insertion-ordered set shared by the adapter and its inner view holders. The set is edited by
 * checkbox changes, toggleSelection, selectAll, clearSelection and entry into select mode. Four
 * externally owned controls given to bindActionViews receive the item and selection counts through
 * updateSelectionState and reveal the action view once anything is selected. These updates are
 * skipped until all four controls are bound.
 */
package app.ui.param

import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixdenix.ags.R
import app.format.formatMillis
import app.log.getEstimateText
import app.log.updateSelectionState
import com.ixdenix.ags.model.SortieItem
import rtsp.ViewHolderAdapter

class SortieSelectAdapter
    : ViewHolderAdapter<SortieItem, SortieSelectAdapter.SortieViewHolder>(R.layout.item_sortie) {
    private val selectedIds = linkedSetOf<Long>()
    private var selectMode = false
    private var selectAllView: View? = null
    private var unselectAllView: View? = null
    private var selectedNumView: TextView? = null
    private var actionView: View? = null

    private fun updateActionViews() {
        val selectAll = selectAllView ?: return
        val unselectAll = unselectAllView ?: return
        val selectedNum = selectedNumView ?: return
        val acts = actionView ?: return
        // With 12 items and 3 selected ids, updateSelectionState gets (12, 3) and the action view
        // becomes visible; clearing the selection to 0 hides it again.
        updateSelectionState(
            items.size,
            selectedIds.size,
            selectAll, unselectAll, selectedNum
        )
        acts.visibility = if (selectedIds.isEmpty()) View.GONE else View.VISIBLE
    }

    override fun holderFromView(view: View): SortieViewHolder {
        return SortieViewHolder(view)
    }

    fun getSelectedIdArray(): LongArray {
        // Copying to a list keeps the set's insertion order in the returned array.
        val ids = selectedIds.toMutableList()
        return ids.toLongArray()
    }

    fun selectAll() {
        // Items that share an id collapse to one entry, so the selected count can be below
        // items.size.
        selectedIds.clear()
        for (item in items) {
            selectedIds.add(item.id)
        }
        updateActionViews()
        notifyDataSetChanged()
    }

    fun bindActionViews(
        select_all: View, unselect_all: View, selected_num: TextView,
        action: View
    ) {
        selectAllView = select_all
        unselectAllView = unselect_all
        selectedNumView = selected_num
        actionView = action
    }

    fun clearSelection() {
        selectedIds.clear()
        updateActionViews()
        notifyDataSetChanged()
    }

    override fun bindItem(holder: SortieViewHolder, elem: SortieItem) {
        val ctx = holder.itemView.context
        if (selectMode) {
            holder.checkBox.visibility = View.VISIBLE
            // The checked state is read from selectedIds, so rebinding after notifyDataSetChanged
            // redraws the current selection.
            holder.checkBox.isChecked = selectedIds.contains(elem.id)
        } else {
            holder.checkBox.visibility = View.GONE
        }
        val timestamp =
            formatMillis(elem.createTime, ctx.getString(R.string.time_ymdhm))
        holder.timeView.text = timestamp

        // Auto and manual sorties differ in both their label and their background color resource.
        if (elem.isAuto) {
            holder.typeView.setText(R.string.sortie_auto)
            holder.typeView.setBackgroundResource(R.color.sortie_auto_bg)
        } else {
            holder.typeView.setText(R.string.sortie_manual)
            holder.typeView.setBackgroundResource(R.color.sortie_manual_bg)
        }

        holder.operatorView.text = elem.operUserName
        holder.regionView.text = elem.regionName
        // 飞防面积
        val areaAck = ctx.getEstimateText(elem.sprayRange)
        holder.sprayView.text = areaAck
    }

    fun toggleSelection(position: Int) {
        val item = items[position]
        val id = item.id
        // Flips membership of the item's id and then redraws all rows.
        if (selectedIds.contains(id)) {
            selectedIds.remove(id)
        } else {
            selectedIds.add(id)
        }
        notifyDataSetChanged()
    }

    fun setSelectMode(value: Boolean) {
        // Returning on an unchanged mode keeps the current selection; switching the mode on clears
        // it, while switching it off keeps the ids.
        if (value == selectMode) {
            return
        }
        selectMode = value
        notifyDataSetChanged()
        if (value) {
            selectedIds.clear()
        }
    }

    inner class SortieViewHolder(view: View)
        : RecyclerView.ViewHolder(view),
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {
        val checkBox: CheckBox = view.findViewById(R.id.checkbox)
        val timeView: TextView = view.findViewById(R.id.time)
        val typeView: TextView = view.findViewById(R.id.type)
        val operatorView: TextView = view.findViewById(R.id.operator)
        val regionView: TextView = view.findViewById(R.id.region)
        val sprayView: TextView = view.findViewById(R.id.spray_range)

        init {
            // Tapping check_area toggles the checkbox, which then reaches onItemChecked through
            // the checked-change listener.
            view.findViewById<View>(R.id.check_area).setOnClickListener(this)
            checkBox.setOnCheckedChangeListener(this)
        }

        private fun onItemChecked(checked: Boolean) {
            // adapterPosition maps the holder back to the item currently shown in it.
            val id = items[adapterPosition].id
            if (checked) {
                selectedIds.add(id)
            } else {
                selectedIds.remove(id)
            }
            // Unlike toggleSelection, checkbox changes also refresh the external action views.
            updateActionViews()
        }

        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            onItemChecked(isChecked)
        }

        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.check_area -> checkBox.isChecked = !checkBox.isChecked
            }
        }
    }
}
