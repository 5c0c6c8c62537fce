package app.ui.param

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class TextSetting(
    id: Int,
    title: String,
    value2: String,
    enabled: Boolean = true
) : SettingItem<Int>(id, title, 0) {

    var text: String = value2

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
