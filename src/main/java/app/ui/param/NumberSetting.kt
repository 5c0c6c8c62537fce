/*
 * Float setting bounded by min, max, step and decimals, shown through SeekBarViewHolder. Reads of
 * value come from a private currentValue, and an editable flag, seeded from enabled, gates
 * setValueIfEditable.
 */
package app.ui.param

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.format.formatFloat

class NumberSetting(
        id: Int,
        title: String,
        initialValue: Float,
        private val min: Float,
        private val max: Float,
        private val step: Float,
        private val decimals: Int,
        enabled: Boolean = true,
        val formatter: ((Float) -> String)? = null
) : SettingItem<Float>(id, title, initialValue) {

    private var currentValue: Float = initialValue
    private var editable: Boolean = enabled

    /**
     * Reads come from currentValue, which setCurrentValue and setValueIfEditable update; neither calls
     * notifyChanged.
     */
    override var value: Float
        get() = currentValue
        set(value) {
            // Assigning value updates both currentValue and the base field, while setCurrentValue
            // touches only currentValue.
            currentValue = value
            super.value = value
        }

    fun setCurrentValue(newValue: Float) {
        currentValue = newValue
    }

    fun setValueIfEditable(newValue: Float) {
        // When editable is false the call is dropped silently, leaving value unchanged.
        if (editable) {
            currentValue = newValue
        }
    }

    fun setEditable(enable: Boolean) {
        editable = enable
    }

    fun getMin(): Float = min
    fun getMax(): Float = max
    fun getStep(): Float = step
    fun getDecimals(): Int = decimals

    override fun getDisplayValue(): String {
        // Passes decimals to formatFloat, so the text follows currentValue rather than the base
        // field.
        return formatFloat(value, decimals)
    }

    override fun createViewHolderFactory():
            ((LayoutInflater, ViewGroup) -> RecyclerView.ViewHolder) {
        return NumberHolderFactory
    }

    override fun bind(vh: RecyclerView.ViewHolder) {
        (vh as SeekBarViewHolder).bind(this)
    }
}
