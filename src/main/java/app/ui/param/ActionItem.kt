/*
 * A settings-list row with one required action value and label, an optional second pair and an
 * optional two-int callback; its factory builds the holders that bind later fills.
 */
package app.ui.param

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ids.LayoutIds

class ActionItem(
    id: Int,
    title: String,
    summary: Int,
    val action1Value: Int,
    val action1Text: String,
    val action2Value: Int? = null,
    val action2Text: String? = null,
    val onAction: ((viewId1: Int, viewId2: Int) -> Unit)? = null
) : SettingItem<Int>(id, title, summary) {

    /**
     * Casts without checking, so the holder must come from this item's own factory or a
     * ClassCastException is thrown.
     */
    override fun bind(vh: RecyclerView.ViewHolder) {
        (vh as ActionItemViewHolder).bind(this)
    }

    override fun createViewHolderFactory():
            (LayoutInflater, ViewGroup) -> RecyclerView.ViewHolder {
        return { inflater, parent ->
            val v = inflater.inflate(LayoutIds.actionItemButton, parent, false)
            ActionItemViewHolder(v)
        }
    }
}
