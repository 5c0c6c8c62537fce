/*
 * Shows a grid of model cards, marks the one the drone reports as current, and sends a new choice
 * to the drone once the user confirms it. setupViews builds the fixed model list, wires the
 * adapter and click listeners, observes DroneModel.paramData and then asks the drone for its
 * parameters. selectedModel is the shared state: the observer and the confirm callback write it,
 * and the adapter reads it on every bind to show the checked or unchecked marker. A long press
 * only opens a dialog for that item and leaves the selection unchanged.
 */
package com.ixdenix.ags.view.fragment.settings

import android.content.Context
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import callbacks.BaseFragment
import com.ixdenix.ags.view.dialog.ConfirmDialog
import app.format.ContextUtils
import ids.ArrayIds
import ids.DrawableIds
import app.ids.StringIds
import ids.ViewIndex
import ids.ViewLayout
import rtsp.BaseItemAdapter
import app.viewmodel2.DroneModel

class ModelFragment : BaseFragment(ViewLayout.fragment_model), AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private lateinit var models: List<Model>
    private lateinit var adapter: ModelAdapter
    /**
     * -1 matches no model code, so no cell is checked until a parameter value arrives.
     */
    private var selectedModel = -1
    private val grid_models: GridView get() = requireView().findViewById(ViewIndex.grid_models)
    override fun setupViews() {
        // Five columns in landscape and three otherwise, set each time the views are set up.
        grid_models.numColumns = if (ContextUtils.isLandscape(requireContext())) 5 else 3
        val titles = resources.getStringArray(ArrayIds.model_name)
        // Titles are read by position 0 to 15, so the model_name array needs at least 16 entries.
        // The last argument is the code that is compared with selectedModel and written to
        // parameter 1.
        models = listOf(
            Model(DrawableIds.model_41, titles[0], 41),
            Model(DrawableIds.model_42, titles[1], 42),
            Model(DrawableIds.model_61, titles[2], 61),
            Model(DrawableIds.model_62, titles[3], 62),
            Model(DrawableIds.model_63, titles[4], 63),
            Model(DrawableIds.model_64, titles[5], 64),
            Model(DrawableIds.model_65, titles[6], 65),
            Model(DrawableIds.model_66, titles[7], 66),
            Model(DrawableIds.model_67, titles[8], 67),
            Model(DrawableIds.model_81, titles[9], 81),
            Model(DrawableIds.model_82, titles[10], 82),
            Model(DrawableIds.model_83, titles[11], 83),
            Model(DrawableIds.model_84, titles[12], 84),
            Model(DrawableIds.model_85, titles[13], 85),
            Model(DrawableIds.model_86, titles[14], 86),
            Model(DrawableIds.model_161, titles[15], 161)
        )
        adapter = ModelAdapter(requireContext(), models)
        grid_models.adapter = adapter
        grid_models.onItemClickListener = this
        grid_models.onItemLongClickListener = this
        // Null values are skipped, and the grid is redrawn only on a change. For example, if 41 is
        // selected and the drone reports 61, then selectedModel becomes 61 and the third cell
        // shows as checked.
        observeLiveData(DroneModel.paramData) {
            it?.let {
                // parameter 1 holds the current model
                val model = it.getInt(1)
                if (selectedModel != model) {
                    selectedModel = model
                    adapter.notifyDataSetChanged()
                }
            }
        }
        // When drone is null, no request is sent and the grid keeps whatever paramData delivers.
        DroneModel.drone?.requestParams()
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        // Tapping the model that is already selected opens no dialog.
        if (selectedModel == models[position].model) {
            return
        }
        ConfirmDialog(requireContext(), models[position].image, models[position].title, getString(StringIds.confirm_change_model)).setOnConfirm {
            // The grid updates before the drone answers. A later paramData value that differs
            // replaces this choice.
            selectedModel = models[position].model
            adapter.notifyDataSetChanged()
            DroneModel.drone?.setParam(1, selectedModel)
        }.show()
    }

    override fun onItemLongClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long): Boolean {
        ConfirmDialog(requireContext(), models[position].image, models[position].title, null, false).show()
        // Returning true consumes the long press, so no click is handled for it.
        return true
    }

    private inner class ModelAdapter(context: Context, data: List<Model>) : BaseItemAdapter<Model, ModelViewHolder>(context, ViewLayout.item_model, data) {
        override fun createHolder(view: View): ModelViewHolder {
            return ModelViewHolder(view)
        }

        override fun bindViewHolder(data: Model, index: Int, holder: ModelViewHolder) {
            holder.titleView.text = data.title
            holder.imageView.setImageResource(data.image)
            // In each cell exactly one of the two markers is visible. INVISIBLE keeps the hidden
            // one's space in the layout.
            holder.checkedView.visibility = if (data.model == selectedModel) View.VISIBLE else View.INVISIBLE
            holder.uncheckedView.visibility = if (data.model != selectedModel) View.VISIBLE else View.INVISIBLE
        }
    }

    private data class Model(@DrawableRes val image: Int, val title: String, val model: Int)

    private class ModelViewHolder(view: View) {
        val titleView = view.findViewById<View>(ViewIndex.tv_title) as TextView
        val imageView = view.findViewById<View>(ViewIndex.iv_image) as ImageView
        val checkedView = view.findViewById<View>(ViewIndex.iv_checked) as ImageView
        val uncheckedView = view.findViewById<View>(ViewIndex.iv_frame) as ImageView
    }
}
