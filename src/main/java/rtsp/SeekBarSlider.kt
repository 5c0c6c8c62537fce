/*
 * Keeps a float value between minValue and maxValue and mirrors it on an optional SeekBar and
 * TextView, with optional buttons that step it up or down. The bar's integer progress counts steps
 * from minValue, so value = progress * step + minValue. Button clicks go through the private
 * setValue with notify set. That method clamps the value, reports a change to the ValueListener,
 * updates the text and posts a progress sync. Dragging the bar updates the value and text directly
 * and reports once when tracking stops. The defaults are a range of 0 to 100, step 1 and no
 * decimals.
 */
package rtsp

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import app.format.DateUtils

class SeekBarSlider(
        increaseView: View?,
        decreaseView: View?,
        seekBarView: SeekBar?,
        textView: TextView?
) : SeekBar.OnSeekBarChangeListener {
        private var minValue : Float = 0.0f
        private var maxValue : Float
        private var step : Float
        private var currentValue = 0.0f
        private var decimals : Int = 0
        private val seekBar = seekBarView
        private val valueText = textView
        private var listener: SeekBarSlider.ValueListener? = null

        // Clamps the value to the range, optionally notifies the listener and updates the views
        private fun setValue(value: Float, notify: Boolean) {
                val oldValue = this.currentValue
                this.currentValue = if (value > this.maxValue) {
                        this.maxValue
                } else if (value < this.minValue) {
                        this.minValue
                } else {
                        value
                }

                // The listener fires only when notify is set and the clamped value differs.
                // Pressing increase at the maximum therefore reports nothing.
                if (notify && oldValue != this.currentValue) {
                        val valueListener = this.listener
                        if (valueListener != null) {
                                valueListener.onValueChanged(this.currentValue)
                        }
                }

                val text = this.valueText
                if (text != null) {
                        text.setText(DateUtils.formatFloat(this.currentValue, this.decimals))
                }
                val bar = this.seekBar
                if (bar != null) {
                        // The progress update is posted to the bar and runs after this call
                        // returns, not here.
                        bar.post { syncSeekBar() }
                }
        }

        fun getValue(): Float {
                return this.currentValue;
        }

        fun setRange(min: Float, max: Float, step: Float, decimals: Int) {
                this.minValue = min
                this.maxValue = max
                this.step = step
                this.decimals = decimals
                val bar = this.seekBar
                if (bar != null) {
                        // Example: min 0, max 10, step 0.5 gives a bar maximum of 20. The cast
                        // truncates, so a partial last step is dropped.
                        bar.setMax(((max - min) / step).toInt())
                }

                val text = this.valueText
                if (text != null) {
                        text.text = (DateUtils.formatFloat(currentValue, this.decimals))
                }
        }

        fun setValueListener(listener: SeekBarSlider.ValueListener?) {
                this.listener = listener
        }

        /**
         * This public setter never notifies the listener.
         */
        fun setValue(value: Float) {
                this.setValue(value, false)
        }


        override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                        // Example: progress 7, step 0.5, min 1 gives 4.5. Progress set by
                        // syncSeekBar arrives with fromUser false and is ignored.
                        this.currentValue = progress.toFloat() * this.step + this.minValue
                        val text = this.valueText
                        if (text != null) {
                                text.setText(DateUtils.formatFloat(this.currentValue, this.decimals))
                        }
                }
        }

        override fun onStartTrackingTouch(bar: SeekBar?) {
        }

        /**
         * Reports the current value at the end of every drag, even if it did not change.
         */
        override fun onStopTrackingTouch(bar: SeekBar?) {
                val valueListener = this.listener
                if (valueListener != null) {
                        valueListener.onValueChanged(this.currentValue);
                }

        }

        init {
                // maxValue and step have no initializers, so they must be set here.
                this.maxValue = 100.0f
                this.step = 1.0f
                if (increaseView != null) {
                        increaseView.setOnClickListener(object : View.OnClickListener {
                        public override fun onClick(v: View?) {
                                this@SeekBarSlider.setValue(this@SeekBarSlider.currentValue + this@SeekBarSlider.step, true)
                        }
                        })
                }

                if (decreaseView != null) {
                        decreaseView.setOnClickListener(object : View.OnClickListener {
                        public override fun onClick(v: View?) {
                                this@SeekBarSlider.setValue(this@SeekBarSlider.currentValue - this@SeekBarSlider.step, true)
                        }
                        })
                }

                if (this.seekBar != null) {
                        this.seekBar.setOnSeekBarChangeListener(this)
                }
        }

        private fun syncSeekBar() {
                if (this.seekBar != null) {
                        // Reverses the mapping in onProgressChanged, truncating toward zero; value
                        // 4.5, min 1 and step 0.5 give progress 7.
                        this.seekBar.progress = ((this.currentValue - this.minValue) / this.step).toInt()
                }
        }

        fun interface ValueListener {
                fun onValueChanged(value: Float)
        }
}
