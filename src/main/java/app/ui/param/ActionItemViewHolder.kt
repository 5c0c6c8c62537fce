package app.ui.param

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixdenix.ags.R

class ActionItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private lateinit var item: ActionItem
    private val actionView: TextView = view.findViewById(R.id.action)
    private val action2View: TextView = view.findViewById(R.id.action2)

    init {
        actionView.setOnClickListener(::onActionClicked)
    }

    /**
     * Reports action1Value as the chosen value, both to onAction and as the item's new value, then
     * notifies.
     */
    private fun onActionClicked(view: View) {
        item.onAction?.invoke(item.id, item.action1Value)
        item.value = item.action1Value
        item.notifyChanged()
    }

    /**
     * Passes action2Value to onAction and stores it as the value. Wired in bind only when
     * action2Value is non-null.
     */
    private fun onAction2Clicked(view: View) {
        item.onAction?.invoke(item.id, item.action2Value!!)
        item.value = item.action2Value!!
        item.notifyChanged()
    }

    private fun bindText() {
        actionView.text = item.action1Text
        if (item.action2Value == null) {
            action2View.visibility = View.GONE
        } else {
            action2View.text = item.action2Text
            action2View.visibility = View.VISIBLE
        }
    }

    fun bind(p: ActionItem) {
        item = p
        if (p.action2Value != null) {
            action2View.setOnClickListener(::onAction2Clicked)
        }
        bindText()
    }


}
