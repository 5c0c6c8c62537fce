/*
 * Shows a list of editable parameters in an Android list, picking a row layout and view holder by
 * each parameter's concrete subclass. The adapter keeps only parameters whose isVisible flag is
 * set. That set is rebuilt at construction and by refresh. getView either inflates a row and
 * stores a new holder in the view's tag, or rebinds the holder already on a recycled view. Each
 * holder writes user edits straight into its Parameter's value and then reports that parameter to
 * the single listener set with setListener. Image and icon rows build their tiles at run time,
 * with ids of 1000 plus the index so that clicks map back to a position.
 */
package app.ui.param

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import app.format.formatFloat
import app.ids.LayoutIds
import app.ids.ViewIds
import com.ixdenix.ags.view.widget.NumberTuner5
import com.ixdenix.api.widget.ButtonGroup
import kotlin.math.pow
import kotlin.math.roundToInt
import rtsp.SeekBarSlider

/**
 * Holds the full params array and derives the displayed rows from it; every position passed to the
 * BaseAdapter methods indexes visibleParams, not params.
 */
class ParamAdapter(
    context: Context,
    private var params: Array<Parameter>
) : BaseAdapter() {

    /**
     * Created once from the constructor's context and used for row inflation; the tile builders
     * take their own inflater from the row's context.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Snapshot of the visible parameters in array order; toggling isVisible has no effect on the
     * list until refresh runs.
     */
    private var visibleParams = ArrayList<Parameter>()
    /**
     * At most one listener; setListener replaces any earlier one, and while it is null, edits
     * still change parameter values but nobody is told.
     */
    private var listener: OnParamChangeListener? = null
    private fun rebuildVisibleParams() {
        visibleParams.clear()
        visibleParams += params.filter { it.isVisible }
    }

    /**
     * Shared by every inner view holder and called after a holder has already written the new
     * value into the parameter.
     */
    private fun notifyListener(param: Parameter) {
        listener?.onParamChanged(param)
    }

    /**
     * Removes the tiles added by a previous buildItems by looking up each id the Flow still
     * references; ids with no matching child are skipped, and the Flow's own id list is only
     * replaced by the next buildItems.
     */
    private fun clearItems(container: ConstraintLayout, flow: Flow) {
        flow.referencedIds.forEach { id ->
            container.findViewById<View>(id)?.let { container.removeView(it) }
        }
    }

    /**
     * Call after changing isVisible on any parameter so the row set and the ListView agree; the
     * rebuild must come first because getCount reads the rebuilt list.
     */
    fun refresh() {
        rebuildVisibleParams()
        notifyDataSetChanged()
    }

    override fun getCount(): Int = visibleParams.size
    override fun getItem(pos: Int): Any = visibleParams[pos]
    /**
     * The position doubles as the id, so ids shift when a refresh changes which parameters are
     * visible.
     */
    override fun getItemId(pos: Int): Long = pos.toLong()
    /**
     * Maps the concrete class to a type constant; the ListView only hands back a convertView
     * produced for the same type, which is what lets the tag casts in getView hold.
     */
    override fun getItemViewType(pos: Int): Int = when (visibleParams[pos]) {
        is NumberParameter -> TYPE_NUMBER
        is Number2Parameter -> TYPE_NUMBER2
        is RadioParameter -> TYPE_RADIO
        is EnumParameter -> TYPE_ENUM
        is ImageParameter -> TYPE_IMAGE
        is IconParameter -> TYPE_ICON
        is TextParameter -> TYPE_TEXT
        else -> 0
    }

    /**
     * Reuses a recycled row by rebinding the holder stored in its tag, otherwise inflates the
     * layout for the type and attaches a new holder that binds itself in its constructor. For
     * example, a RadioParameter with no convertView inflates item_param_radio and tags it with a
     * RadioViewHolder.
     */
    override fun getView(pos: Int, convertView: View?, parent: ViewGroup?): View? {
        val type = getItemViewType(pos)
        val p = getItem(pos)

        return when (type) {
            TYPE_NUMBER -> {
                val view = convertView?.also { (it.tag as NumberViewHolder).bind(p as NumberParameter) }
                    ?: inflater.inflate(LayoutIds.item_param_number, null).also {
                        it.tag = NumberViewHolder(it, p as NumberParameter)
                    }
                view
            }

            TYPE_NUMBER2 -> {
                val view = convertView?.also { (it.tag as Number2ViewHolder).bind(p as Number2Parameter) }
                    ?: inflater.inflate(LayoutIds.item_tank_number, null).also {
                        it.tag = Number2ViewHolder(it, p as Number2Parameter)
                    }
                view
            }

            TYPE_RADIO -> {
                val view = convertView?.also { (it.tag as RadioViewHolder).bind(p as RadioParameter) }
                    ?: inflater.inflate(LayoutIds.item_param_radio, null).also {
                        it.tag = RadioViewHolder(it, p as RadioParameter)
                    }
                view
            }

            TYPE_ENUM -> {
                val view = convertView?.also { (it.tag as EnumViewHolder).bind(p as EnumParameter) }
                    ?: inflater.inflate(LayoutIds.item_param_number, null).also {
                        it.tag = EnumViewHolder(it, p as EnumParameter)
                    }
                view
            }

            TYPE_IMAGE -> {
                val view = convertView?.also { (it.tag as ImageViewHolder).bind(p as ImageParameter) }
                    ?: inflater.inflate(LayoutIds.item_param_model, parent, false).also {
                        it.tag = ImageViewHolder(it, p as ImageParameter)
                    }
                view
            }

            TYPE_ICON -> {
                val view = convertView?.also { (it.tag as IconViewHolder).bind(p as IconParameter) }
                    ?: inflater.inflate(LayoutIds.item_param_model, parent, false).also {
                    it.tag = IconViewHolder(it, p as IconParameter)
                }
                view
            }

            TYPE_TEXT -> {
                val view = convertView?.also { (it.tag as TextViewHolder).bind(p as TextParameter) }
                    ?: inflater.inflate(LayoutIds.item_param_text, null).also {
                        it.tag = TextViewHolder(it, p as TextParameter)
                    }
                view
            }

            else -> null
        }
    }

    /**
     * Must cover every TYPE_ constant, which run from 0 to 6.
     */
    override fun getViewTypeCount(): Int = 7

    interface OnParamChangeListener {
        fun onParamChanged(parameter: Parameter)
    }

    /**
     * Shows one tappable tile per entry of images; at most one tile is marked, the one at
     * selectedIndex, which starts as the first values entry equal to the parameter's value.
     */
    private inner class ImageViewHolder(val itemView: View, private var param: ImageParameter) :
        View.OnClickListener {
        private val titleView: TextView = itemView.findViewById(ViewIds.tv_title)
        private val container: ConstraintLayout = itemView.findViewById(ViewIds.container)
        private val flow: Flow = itemView.findViewById(ViewIds.flow)
        /**
         * Runs before selectedIndex is initialised below; buildItems marks tiles from param.value
         * directly and does not read selectedIndex.
         */
        init {
            buildItems()
        }

        /**
         * Index into values of the marked tile, or -1 when none matches; updateSelection copies
         * the chosen entry back into param.value.
         */
        private var selectedIndex = -1
        init {
            findSelectedIndex()
        }

        private fun findSelectedIndex() {
            // This matches param.value against values and stores the index of the first match. If
            // nothing matches, selectedIndex is -1.
            selectedIndex = -1
            // The return inside this inline lambda leaves findSelectedIndex itself, so the first
            // match wins when values has duplicates.
            param.values.forEachIndexed { index, value ->
                if (value == param.value.toInt()) {
                    selectedIndex = index
                    return
                }
            }
        }

        /**
         * Rebinding tears down the old tiles before building new ones, because the recycled row
         * may have held a parameter with a different number of images.
         */
        fun bind(param: ImageParameter) {
            this.param = param
            clearItems(container, flow)
            buildItems()
            findSelectedIndex()
            updateSelection()
        }
        private fun buildItems() {
            titleView.text = param.title
            val intArrayList = ArrayList<Int>()

            val inflater = LayoutInflater.from(itemView.context)
            val constraintSet = ConstraintSet()

            for (i in param.images.indices) {
                val imageRes = param.images[i]
                val imageItem = inflater.inflate(LayoutIds.item_param_image, container, false)
                // The long click hands onSelect the tile's index, recovered from the view id that
                // is assigned further down before any click can happen.
                imageItem.setOnLongClickListener { v ->
                    param.onSelect?.invoke(v.id - 1000)
                    true
                }
                val imageView = imageItem.findViewById<ImageView>(ViewIds.iv_image)
                val imageCheckView = imageItem.findViewById<ImageView>(ViewIds.iv_checked)
                val valueView = imageItem.findViewById<ImageView>(ViewIds.iv_selected)
                val label = imageItem.findViewById<TextView>(ViewIds.tv_label)
                imageView.setImageResource(imageRes)
                label.text = param.titles[i]
                // The check mark and the selected marker use the same test: value truncated to Int
                // compared with this tile's values entry.
                imageCheckView.visibility = if (param.value.toInt()==param.values[i]) View.VISIBLE else View.GONE
                valueView.visibility = if (param.value.toInt()==param.values[i]) View.VISIBLE else View.GONE

                // Item ids are 1000 + index, so a click can be mapped back to its index
                imageItem.id = i + 1000
                imageItem.setOnClickListener(this)

                // The fresh ConstraintSet only gives the new tiles wrap-content sizes; the Flow,
                // handed their ids below, does the positioning.
                constraintSet.constrainHeight(imageItem.id, ConstraintSet.WRAP_CONTENT)
                constraintSet.constrainWidth(imageItem.id, ConstraintSet.WRAP_CONTENT)
                intArrayList.add(imageItem.id)
                // Inserted at index i so the tiles keep the order of images ahead of the
                // container's other children.
                container.addView(imageItem, i)

            }
            flow.referencedIds = intArrayList.toIntArray()
            constraintSet.applyTo(container)
        }

        /**
         * Clicking the already marked tile does nothing; otherwise the new index is applied and
         * written into param.value by updateSelection, and only then reported.
         */
        override fun onClick(v: View?) {
            if (v != null) {
                val beforeIndex = selectedIndex
                selectedIndex = v.id - 1000
                if (beforeIndex != selectedIndex) {
                    updateSelection()
                    notifyListener(param)
                }
            }

        }

        /**
         * Walks every values index and looks up the tile with id 1000 + i, so a tile must exist
         * for each index. For selectedIndex 2 and values [5, 7, 9], tile 1002 is marked and
         * param.value becomes 9.0.
         */
        private fun updateSelection() {
            for (i in 0..<param.values.size) {
                val item = container.findViewById<View>(1000 + i)
                val imageCheckView = item.findViewById<ImageView>(ViewIds.iv_checked)
                val valueView = item.findViewById<ImageView>(ViewIds.iv_selected)
                imageCheckView.visibility = if (i == selectedIndex) View.VISIBLE else View.GONE
                valueView.visibility = if (i == selectedIndex) View.VISIBLE else View.GONE
                // With selectedIndex -1 no tile is marked and param.value is left as it was.
                if (i == selectedIndex) {
                    param.value = param.values[i].toFloat()
                }
            }
        }
    }
    /**
     * Like the image row but without selection state: tiles show only an image and a label, and
     * the only interaction is the long click passed to onSelect.
     */
    private inner class IconViewHolder(val itemView: View, private var param: IconParameter) {
        private val titleView: TextView = itemView.findViewById(ViewIds.tv_title)
        private val container: ConstraintLayout = itemView.findViewById(ViewIds.container)
        private val flow: Flow = itemView.findViewById(ViewIds.flow)
        init {
            buildItems()
        }

        fun bind(param: IconParameter) {
            this.param = param
            clearItems(container, flow)
            buildItems()
        }

        private fun buildItems() {
            titleView.text = param.title
            val intArrayList = ArrayList<Int>()

            val inflater = LayoutInflater.from(itemView.context)
            val constraintSet = ConstraintSet()

            for (i in param.images.indices) {
                val imageRes = param.images[i]
                val imageItem = inflater.inflate(LayoutIds.item_param_icon, container, false)
                imageItem.setOnLongClickListener { v ->
                    param.onSelect?.invoke(v.id - 1000)
                    true
                }
                val imageView = imageItem.findViewById<ImageView>(ViewIds.iv_image)
                val label = imageItem.findViewById<TextView>(ViewIds.tv_label)
                imageView.setImageResource(imageRes)
                label.text = param.titles[i]

                // Same 1000 + index scheme as the image tiles, which both the long click and
                // clearItems depend on.
                imageItem.id = i + 1000

                constraintSet.constrainHeight(imageItem.id, ConstraintSet.WRAP_CONTENT)
                constraintSet.constrainWidth(imageItem.id, ConstraintSet.WRAP_CONTENT)
                intArrayList.add(imageItem.id)
                container.addView(imageItem, i)

            }
            flow.referencedIds = intArrayList.toIntArray()
            constraintSet.applyTo(container)
        }
    }
    /**
     * Edits a continuous value with a seek bar whose progress counts steps above min, plus minus
     * and plus buttons that move one step.
     */
    private inner class NumberViewHolder(v: View, param: NumberParameter)  :
        SeekBar.OnSeekBarChangeListener, View.OnClickListener {

        private val titleView: TextView = v.findViewById(ViewIds.tv_title)
        private val valueView: TextView = v.findViewById(ViewIds.tv_value)
        private val seekBar: SeekBar = v.findViewById(ViewIds.seek_bar)
        private var param: NumberParameter = param


        fun bind(p: NumberParameter) {
            this.param = p
            updateViews()
        }

        private fun updateViews() {
            titleView.text = param.title
            // A custom formatter takes precedence over the fixed-decimals formatting.
            valueView.text = param.formatter?.invoke(param.value) ?: param.value.formatFloat(param.decimals)
            // Progress is a step count. With min 0, max 10 and step 0.5, max becomes 20, and a
            // value of 3.2 shows as progress 6 because 6.4 is truncated.
            seekBar.max = ((param.max - param.min) / param.step).roundToInt()
            seekBar.progress = ((param.value - param.min) / param.step).toInt()
        }

        /**
         * Listeners are attached before the first updateViews; setting progress there does not
         * write back, because onProgressChanged ignores changes not made by the user.
         */
        init {
            seekBar.setOnSeekBarChangeListener(this)
            v.findViewById<View>(ViewIds.btn_minus).setOnClickListener(this)
            v.findViewById<View>(ViewIds.btn_plus).setOnClickListener(this)
            updateViews()
        }

        /**
         * Only user drags update the value, so the progress set by updateViews never feeds back
         * into the parameter; the listener is told only when the drag ends.
         */
        override fun onProgressChanged(seekBar: SeekBar, value: Int, userSeek: Boolean) {
            if (userSeek) {
                param.value = param.min + (param.step * value)
                updateViews()
            }
        }

        override fun onStartTrackingTouch(bar: SeekBar) {}
        /**
         * Rounds the final value to decimals places to remove float error from min + progress *
         * step. A sum such as 0.30000001 with decimals 1 scales and rounds to 3, giving 0.3. The
         * listener is notified even when the value did not change.
         */
        override fun onStopTrackingTouch(bar: SeekBar?) {
            if (bar != null) {
                val scale = 10.0.pow(param.decimals)
                val value = (param.min + (bar.progress * param.step)) * scale
                param.value = (Math.round(value) / scale).toFloat()
                updateViews()
            }
            notifyListener(param)
        }

        /**
         * Each button moves the value by one step and clamps it at the ends, so 9.8 plus 0.5 with
         * max 10 becomes 10. At a bound the value equals before, and nothing is redrawn or
         * reported.
         */
        override fun onClick(btn: View?) {
            val before: Float = param.value
            when (btn?.id) {
                ViewIds.btn_minus -> {
                    param.value -= param.step
                    if (param.value < param.min) param.value = param.min
                }

                ViewIds.btn_plus -> {
                    param.value += param.step
                    if (param.value > param.max) param.value = param.max
                }
            }

            if (before != param.value) {
                updateViews()
                notifyListener(param)
            }
        }
    }

    /**
     * Leaves range, stepping and formatting to the tuner widget and only mirrors its value into
     * the parameter.
     */
    private inner class Number2ViewHolder(v: View, param: Number2Parameter) : SeekBarSlider.ValueListener {
        private val titleView: TextView = v.findViewById(ViewIds.tv_name)
        private val tuner: NumberTuner5 = v.findViewById(ViewIds.tuner)
        private var param: Number2Parameter = param


        fun bind(p: Number2Parameter) {
            this.param = p
            updateViews()
        }

        private fun updateViews() {
            // The range is given to the tuner before the value each time, so a rebound row carries
            // the new parameter's limits when its value is set.
            tuner.setRange(param.min, param.max, param.step, param.decimals)
            tuner.value = param.value
            titleView.text = param.title
        }

        init {
            tuner.setValueChangeListener(this)
            updateViews()
        }

        /**
         * Every tuner change is written and reported at once, with no check that the value
         * differs.
         */
        override fun onValueChanged(newValue: Float) {
            param.value = newValue
            notifyListener(param)
        }
    }
    /**
     * Choice among discrete options; the parameter's value holds the chosen entry of values,
     * compared as an Int.
     */
    private inner class RadioViewHolder(v: View, param: RadioParameter) : ButtonGroup.OnSelectListener {
        private val titleView: TextView = v.findViewById(ViewIds.tv_title)
        private val group: ButtonGroup = v.findViewById(ViewIds.button_group)
        private var param: RadioParameter

        fun bind(p: RadioParameter) {
            this.param = p
            titleView.text = param.title
            group.setItems(p.value.toInt(), param.values, param.titles)
        }
        init {
            this.param = param
            titleView.text = param.title
            group.setOnSelectListener(this)
            group.setItems(param.value.toInt(), param.values, param.titles)
        }

        /**
         * which is stored as the new value as it stands, and is reported only when it differs from
         * the current value truncated to Int.
         */
        override fun onSelect(v: ButtonGroup, which: Int) {
            val before = param.value
            if (before.toInt() != which) {
                param.value = which.toFloat()
                notifyListener(param)
            }
        }

    }
    /**
     * Steps through a fixed list of choices: the seek bar position and the buttons move an index
     * into values, while the displayed text comes from floatValues at that same index.
     */
    private inner class EnumViewHolder(v: View, param: EnumParameter) : SeekBar.OnSeekBarChangeListener, View.OnClickListener {
        private val titleView: TextView = v.findViewById(ViewIds.tv_title)
        private val valueView: TextView = v.findViewById(ViewIds.tv_value)
        private val seekBar: SeekBar = v.findViewById(ViewIds.seek_bar)
        private var selectedIndex: Int = 0
        private var param: EnumParameter = param


        fun bind(p: EnumParameter) {
            this.param = p
            selectedIndex = 0
            syncSelectedIndex()
            updateViews()
        }
        /**
         * Finds the first values entry equal to value truncated to Int. With no match the index
         * stays 0, so the row shows the first choice while param.value is unchanged. For values
         * [10, 20, 30] and value 20 the index is 1.
         */
        private fun syncSelectedIndex() {
            selectedIndex = 0
            for (i in param.values.indices) {
                if (param.values[i] == param.value.toInt()) {
                    selectedIndex = i
                    break
                }
            }
        }

        private fun updateViews() {
            titleView.text = param.title
            val value = param.floatValues[selectedIndex]
            valueView.text = param.formatter?.invoke(value) ?: value.formatFloat(param.decimals)
            // One seek bar step per choice, so three values give a max of 2.
            seekBar.max = param.values.size-1
            seekBar.progress = selectedIndex
        }

        init {
            seekBar.setOnSeekBarChangeListener(this)
            v.findViewById<View>(ViewIds.btn_minus).setOnClickListener(this)
            v.findViewById<View>(ViewIds.btn_plus).setOnClickListener(this)
            syncSelectedIndex()
            updateViews()
        }

        /**
         * A drag writes the chosen entry into param.value at once, but reporting waits for
         * onStopTrackingTouch.
         */
        override fun onProgressChanged(seekBar: SeekBar, value: Int, userSeek: Boolean) {
            if (userSeek) {
                selectedIndex = value
                param.value = param.values[selectedIndex].toFloat()
                updateViews()
            }
        }

        override fun onStartTrackingTouch(bar: SeekBar) {}

        override fun onStopTrackingTouch(bar: SeekBar?) {
            notifyListener(param)
        }

        /**
         * Each button moves one choice and stops at either end; nothing is reported when the index
         * could not move.
         */
        override fun onClick(btn: View?) {
            val before: Float = param.value
            when (btn?.id) {
                ViewIds.btn_minus -> {
                    if (selectedIndex > 0) {
                        selectedIndex--
                        param.value = param.values[selectedIndex].toFloat()
                    }

                }

                ViewIds.btn_plus -> {
                    if (selectedIndex < param.values.size-1)  {
                        selectedIndex++
                        param.value = param.values[selectedIndex].toFloat()
                    }

                }
            }

            if (before != param.value) {
                updateViews()
                notifyListener(param)
            }
        }
    }
    /**
     * Read-only row showing the title and content; it registers no listeners.
     */
    private inner class TextViewHolder(v: View, param: TextParameter) {
        private val titleView: TextView = v.findViewById(ViewIds.tv_title)
        private val valueView: TextView = v.findViewById(ViewIds.tv_value)
        private var param: TextParameter = param

        fun bind(p: TextParameter) {
            this.param = p
            titleView.text = param.title
            valueView.text = param.content
        }

        init {
            bind(param)
        }
    }

    /**
     * Base of every row kind. value is a Float for all of them, and the kinds that hold a choice
     * store it as a whole number and compare it after toInt.
     */
    abstract class Parameter(val id: Int, var title: String, var value: Float, var isVisible: Boolean) {
        abstract fun getText(): String
    }

    class NumberParameter(
        id: Int,
        title: String,
        value: Float,
        var min: Float,
        var max: Float,
        val step: Float,
        val decimals: Int,
        isVisible: Boolean = true,
        val formatter: ((Float) -> String)? = null
    ) : Parameter(id, title, value, isVisible) {
        /**
         * Same formatting rule as the number row's value text.
         */
        override fun getText(): String{
            return formatter?.invoke(value) ?: value.formatFloat(decimals)
        }
    }

    class Number2Parameter protected constructor(): Parameter(0, "", 0f, false) {
        override fun getText(): String{
            return formatter?.invoke(value) ?: value.formatFloat(decimals)
        }
        val min:Float = 0.0f
        val max:Float = 0.0f
        val step:Float = 0.0f
        val decimals:Int = 0
        val formatter:((Float) -> String)? = null
    }

    /**
     * The Int value is kept as a Float by the base class; getText maps it back to the title at the
     * matching values index.
     */
    class RadioParameter(
        id: Int,
        title: String,
        value: Int,
        val values: IntArray,
        val titles: Array<String>,
        isVisible: Boolean = true
    ) : Parameter(id, title, value.toFloat(), isVisible) {
        override fun getText(): String{
            for (index in 0..<values.size) {
                if (value.toInt() == values[index]) {
                    return titles[index]
                }
            }
            // Empty text when value matches no entry of values.
            return ""
        }
    }

    /**
     * values and floatValues are lateinit and read together by index, so both must be assigned
     * before a row or getText uses them, with floatValues at least as long as values.
     */
    class EnumParameter protected constructor() : Parameter(0, "", 0f, false) {
        lateinit var values: IntArray
        lateinit var floatValues: FloatArray
        val decimals: Int = 0
        val formatter: ((Float) -> String)? = null
        override fun getText(): String{
            for (v in 0..<values.size) {
                if (value.toInt() == values[v]) {
                    return floatValues[v].toString()
                }
            }
            // With no match this falls back to the first float, matching the row's default index
            // of 0.
            return floatValues[0].toString()
        }
    }

    /**
     * The image row walks images and reads titles and values at each of those indices, so both
     * must be at least as long as images.
     */
    class ImageParameter(
        id: Int,
        title: String,
        value: Int,
        val values: Array<Int>,
        val titles: Array<String>,
        val images: Array<Int>,
        isVisible: Boolean,
        private val onAction: (() -> Unit)?,
        val onSelect: ((Int)->Unit)?
    ) : Parameter(id, title, value.toFloat(), isVisible) {
        override fun getText(): String{
            for (v in 0..<values.size) {
                if (value.toInt() == values[v]) {
                    return titles[v]
                }
            }
            return ""
        }
    }
    class IconParameter(
        id: Int,
        title: String,
        value: Int,
        val titles: Array<String>,
        val images: Array<Int>,
        isVisible: Boolean,
        val onSelect: ((Int)->Unit)?
    ) : Parameter(id, title, value.toFloat(), isVisible) {
        /**
         * Returns the row title, not an entry from titles.
         */
        override fun getText(): String{
            return title
        }
    }

    class TextParameter(
        id: Int,
        title: String,
        val content: String,
        isVisible: Boolean = true
    ) : Parameter(id, title, 0f, isVisible) {
        override fun getText(): String{
            return content
        }
    }

    fun setListener(listener: OnParamChangeListener) {
        this.listener = listener
    }

    /**
     * Each row kind's constant must stay below getViewTypeCount, since the ListView keys its
     * recycled views by it.
     */
    companion object {
        private const val TYPE_NUMBER = 0
        private const val TYPE_RADIO = 1
        private const val TYPE_ENUM = 2
        private const val TYPE_IMAGE = 3
        private const val TYPE_ICON = 4
        private const val TYPE_NUMBER2 = 5
        private const val TYPE_TEXT = 6
    }

    /**
     * Placed after all property initialisers, so params and visibleParams exist when the first
     * snapshot is built, and getCount is correct before any refresh.
     */
    init {
        rebuildVisibleParams()
    }
}
