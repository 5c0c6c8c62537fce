/*
 * Text row: the Int value is fixed at 0, and the mutable text field carries the content, which
 * getDisplayValue returns.
 */
package app.ui.param

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class TextSetting(
    id: Int,
    title: String,
    text: String,
    enabled: Boolean = true
) : SettingItem<Int>(id, title, 0) {

    /**
     * Holds the displayed string; changing it does not call notifyChanged.
     */
    var text: String = text

    override fun bind(vh: RecyclerView.ViewHolder) {
        (vh as InfoViewHolder).bind(this)
    }

    override fun createViewHolderFactory():
            ((LayoutInflater, ViewGroup) -> RecyclerView.ViewHolder) {
        return TextHolderFactory
    }

    override fun getDisplayValue(): String {
        return text
    }
}
