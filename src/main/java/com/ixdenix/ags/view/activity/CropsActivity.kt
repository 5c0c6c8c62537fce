/*
 * Lets the user choose crops from the cached crop list and returns the chosen crop ids to the
 * calling activity. The caller passes comma-separated ids in the "cropIds" extra, and the view
 * model marks those species as checked. Ticking a box or tapping a row updates the items list and
 * enables the confirm button only while some item is checked. Confirming joins the checked ids
 * with commas and finishes with RESULT_OK.
 */
package com.ixdenix.ags.view.activity

import rtsp.ViewHolderAdapter
import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ixdenix.ags.R
import com.ixdenix.ags.model.Species
import app.list.PagedListActivity
import app.viewmodel2.CacheModel
import app.viewmodel2.ListViewModel

class CropsActivity: PagedListActivity<CropsActivity.CropItem, CropsActivity.CropViewHolder>(R.layout.activityCrops) {
    private lateinit var vm: ViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.confirm)

        findViewById<FloatingActionButton>(R.id.fabConfirm).isEnabled = false
        findViewById<FloatingActionButton>(R.id.fabConfirm).setImageResource(R.drawable.iconConfirm)
        // The button starts disabled; it is enabled later by the checkbox listener and by
        // onItemClicked, both through hasCheckedItems.
        findViewById<FloatingActionButton>(R.id.fabConfirm).setOnClickListener { onConfirmClick(this, it) }
    }

    override fun createAdapter(): ViewHolderAdapter<CropItem, CropViewHolder> = CropsAdapter()

    override fun createViewModel2(): ListViewModel<CropItem> {
        vm = ViewModelProvider(this)[ViewModel::class.java]
        (intent.getStringExtra("cropIds") ?: "").let {
            // Spaces are removed so that "3, 7" splits into "3" and "7" and matches
            // cropId.toString() in fetchData.
            vm.cropIds = it.replace(" ", "")
        }
        return vm
    }

    private inner class CropsAdapter : ViewHolderAdapter<CropItem, CropViewHolder>(R.layout.itemCrop) {
        override fun bindItem(holder: CropViewHolder, elem: CropItem) {
            // The listener is attached before isChecked is set, so a recycled holder's old
            // listener cannot write this row's state into the item it showed before.
            holder.checkBox.setOnCheckedChangeListener { _, isChecked ->
                elem.isChecked = isChecked
                // The holder's current position is used to write the state back into the
                // activity's list, which is the list hasCheckedItems and onConfirmClick read.
                items[holder.adapterPosition].isChecked = isChecked
                findViewById<FloatingActionButton>(R.id.fabConfirm).isEnabled = hasCheckedItems()
            }
            holder.checkBox.isChecked = elem.isChecked
            holder.nameView.text = elem.species.cropName
        }

        override fun holderFromView(v: View) = CropViewHolder(v)
    }

    class ViewModel : ListViewModel<CropItem>() {
        var cropIds = ""

        // Marks each species whose id appears in the comma-separated cropIds.
        override suspend fun fetchData(): Pair<List<CropItem>, String?> = CacheModel.getCropsList().map { specie ->
            CropItem(cropIds.split(",").toSet().contains(specie.cropId.toString()), specie)
        } to null
    }

    class CropItem(var isChecked: Boolean, val species: Species)

    class CropViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val checkBox: CheckBox = view.findViewById(R.id.checkBox)
        val nameView: TextView = view.findViewById(R.id.nameView)
    }

    private fun hasCheckedItems(): Boolean = items.any { it.isChecked }

    override fun onItemClicked(pos: Int, item: CropItem) {
        // A row tap acts as single selection: every other item is cleared, so tapping row 2 of 5
        // leaves only index 2 checked.
        items.forEachIndexed { index, element -> element.isChecked = index == pos  }
        // All rows are redrawn so the checkboxes show the cleared states.
        notifyAllChanged()
        findViewById<FloatingActionButton>(R.id.fabConfirm).isEnabled = hasCheckedItems()
    }

    companion object {
        private fun onConfirmClick(activity: CropsActivity, view: View) {
            var crops = ""
            for (item in activity.items) {
                if (item.isChecked) {
                    // The first checked id is written without a leading comma, so ids 3 and then 7
                    // give "3,7".
                    crops = if (crops == "") ("$crops${item.species.cropId}") else ("$crops,${item.species.cropId}")
                }
            }
            // The ids are returned under the key "crop" in the same comma-separated form as the
            // "cropIds" input.
            activity.finishWithExtras(Activity.RESULT_OK, "crop", crops)
        }
    }
}
