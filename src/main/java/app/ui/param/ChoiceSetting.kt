/*
 * Setting whose Int value is picked from the parallel values and titles arrays, and which
 * ChoiceViewHolder renders.
 */
package app.ui.param

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class ChoiceSetting(
    id: Int,
    title: String,
    value: Int,
    val values: IntArray,
    val titles: Array<String>,
    enabled: Boolean = true
) : SettingItem<Int>(id, title, value) {

    override fun bind(vh: RecyclerView.ViewHolder) {
        (vh as ChoiceViewHolder).bind(this)
    }

    override fun createViewHolderFactory():
            ((LayoutInflater, ViewGroup) -> RecyclerView.ViewHolder) {
        return ChoiceHolderFactory
    }

    /**
     * Looks up the title at the index of value in values; for values [10, 20, 30] and value 20
     * that is titles[1].
     */
    override fun getDisplayValue(): String {
        // 未匹配到时显示第一项
        return titles[values.indexOfFirst { value == it }.coerceAtLeast(0)]
    }
}
