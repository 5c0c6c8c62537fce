/*
 * Row holder for ChoiceSetting: bind shows the title and hands the current value, values and
 * titles to ButtonGroup, and the group's selections flow back through onSelect into the item.
 */
package app.ui.param

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixdenix.ags.R
import com.ixdenix.api.widget.ButtonGroup

class ChoiceViewHolder(view: View) : RecyclerView.ViewHolder(view), ButtonGroup.OnSelectListener {
    private val titleView: TextView = view.findViewById(R.id.title)
    private lateinit var item: ChoiceSetting
    private val buttonGroup: ButtonGroup = view.findViewById(R.id.button_group)

    init {
        buttonGroup.setOnSelectListener(this)
    }

    fun bind(param: ChoiceSetting) {
        item = param
        titleView.text = param.title
        buttonGroup.setItems(param.value, param.values, param.titles)
    }

    override fun onSelect(group: ButtonGroup, id: Int) {
        // Selecting the current choice again changes nothing and fires no listener.
        if (item.value != id) {
            item.value = id
            item.notifyChanged()
        }
    }

}
