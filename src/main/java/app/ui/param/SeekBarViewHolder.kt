/*
 * Binds one NumberSetting to a row with a title, a formatted value, a seek bar, and minus and plus
 * buttons. The bar and the buttons change the setting directly and redraw the row from it through
 * updateViews. bind must come first, since every listener reads param.
 */
package app.ui.param

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.format.DateUtils
import app.ids.ViewIds

class SeekBarViewHolder(view: View) : RecyclerView.ViewHolder(view),
    SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private val titleLabel: TextView = view.findViewById<View>(ViewIds.title) as TextView
    private val valueLabel: TextView = view.findViewById<View>(ViewIds.value) as TextView
    private val seekBar: SeekBar = view.findViewById<View>(ViewIds.seekBar) as SeekBar
    private lateinit var param: NumberSetting
    init {
        seekBar.setOnSeekBarChangeListener(this)
        view.findViewById<View>(ViewIds.decrease).setOnClickListener(this)
        view.findViewById<View>(ViewIds.increase).setOnClickListener(this)
    }

    private fun updateViews() {
        titleLabel.text = param.title
        valueLabel.text = param.formatter?.invoke(param.value)
            ?: DateUtils.formatFloat(param.value, param.getDecimals())

        // The bar counts steps from param.min to param.max, e.g. min 0, max 10, step 0.5 gives 20
        // steps, and value 3 shows as progress 6.
        seekBar.max = ((param.getMax() - param.getMin()) / param.getStep()).toInt()
        // toInt truncates, so with a step of 0.5 a value of 3.2 shows at progress 6, the same as
        // 3.0.
        seekBar.progress = ((param.value - param.getMin()) / param.getStep()).toInt()
    }
    fun bind(p: NumberSetting) {
        param = p
        updateViews()
    }

    override fun onClick(p0: View?) {
        val oldVal = param.value
        when (p0?.id) {
            ViewIds.increase -> {
                // Step first, then clamp: increase stops at param.max, decrease at param.min.
                param.setValueIfEditable(param.value + param.getStep())
                if (param.value > param.getMax())
                    param.setValueIfEditable(param.getMax())
            }
            ViewIds.decrease -> {
                param.setValueIfEditable(param.value - param.getStep())
                if (param.value < param.getMin())
                    param.setValueIfEditable(param.getMin())
            }
        }
        // Listeners are told only when a click actually changed the value, so a press already at
        // the limit sends nothing.
        if (oldVal != param.value) {
            updateViews()
            param.notifyChanged()
        }
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            // Progress maps back linearly: progress 6 with a step of 0.5 and a min of 0 sets 3.0.
            param.setCurrentValue(progress.toFloat() * param.getStep() + param.getMin())
            updateViews()
        }
    }

    override fun onStartTrackingTouch(p0: SeekBar?) {
        // Editing is switched off for the length of a drag, and the drag notifies only once, on
        // release, rather than at every progress step.
        param.setEditable(false)
    }

    override fun onStopTrackingTouch(p0: SeekBar?) {
        param.notifyChanged()
        param.setEditable(true)
    }
}
