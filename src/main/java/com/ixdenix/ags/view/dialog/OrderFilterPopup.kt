/*
 * Shows a filter panel for orders: min and max text fields for unit price, area price and
 * distance, plus start and end dates chosen with a date picker. onCreate binds the views and
 * routes reset, submit and both date labels to one onClick. A picked date is stored as a timestamp
 * next to its formatted label. Reset clears both the date and the label, and submit sends all
 * eight values to the listener in a fixed order, then dismisses. Touch events that reach the
 * popup's own onTouchEvent also dismiss it.
 */
package com.ixdenix.ags.view.dialog

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.view.View.OnClickListener
import android.widget.EditText
import android.widget.TextView
import app.format.DateUtils
import app.ids.LayoutIds
import app.ids.ViewIds
import app.log.DatePickerHelper
import com.lxj.xpopup.impl.PartShadowPopupView

/**
 * Created with the host activity as its context. act and orderFilterListener have private
 * setters, so only this class can assign them.
 */
class OrderFilterPopup(
    act: Activity,
    orderFilterListener: (String, String, String, String, Long?, Long?, String, String) -> Unit
) : PartShadowPopupView(act), OnClickListener {
    /**
     * The date clicks use act!!, so they depend on this field still being set.
     */
    var act: Activity? = act
        private set
    var orderFilterListener: ((String, String, String, String, Long?, Long?, String, String) -> Unit)? = orderFilterListener
        private set
    lateinit var minUnitPrice: EditText
    lateinit var maxUnitPrice: EditText
    lateinit var minAreaPrice: EditText
    lateinit var maxAreaPrice: EditText
    /**
     * These stay null until a date is picked, and the listener receives these values rather than
     * the label text.
     */
    private var startTimestamp: Long? = null
    private var endTimestamp: Long? = null
    lateinit var startTime: TextView
    lateinit var endTime: TextView
    lateinit var minDistance: EditText
    lateinit var maxDistance: EditText

    override fun onCreate() {
        findViewById<TextView>(ViewIds.reset).setOnClickListener(this)
        findViewById<TextView>(ViewIds.submit).setOnClickListener(this)
        minUnitPrice = findViewById(ViewIds.min_unit_price)
        maxUnitPrice = findViewById(ViewIds.max_unit_price)
        minAreaPrice = findViewById(ViewIds.min_area_price)
        maxAreaPrice = findViewById(ViewIds.max_area_price)
        startTime = findViewById<TextView>(ViewIds.start_time).apply { setOnClickListener(this@OrderFilterPopup) }
        endTime = findViewById<TextView>(ViewIds.end_time).apply { setOnClickListener(this@OrderFilterPopup) }
        minDistance = findViewById(ViewIds.min_distance)
        maxDistance = findViewById(ViewIds.max_distance)
    }

    override fun getImplLayoutId(): Int {
        return LayoutIds.popup_order_filter
    }

    override fun onClick(view: View?) {
        when(view?.id) {
            ViewIds.start_time -> {
                // Each pick overwrites both the stored timestamp and its label, which keeps the
                // two in step.
                DatePickerHelper.showDatePicker(act!!, 0, null, null, null) {
                    startTimestamp = it
                    startTime.text = DateUtils.formatMillis(it, "yyyy/MM/dd")
                }
            }
            ViewIds.end_time -> {
                DatePickerHelper.showDatePicker(act!!, 1, null, null, null) {
                    endTimestamp = it
                    endTime.text = DateUtils.formatMillis(it, "yyyy/MM/dd")
                }
            }
        }
        // A click id matches at most one branch across the two whens, so one click never takes
        // both paths.
        when(view?.id) {
            ViewIds.reset -> {
                minUnitPrice.setText("")
                maxUnitPrice.setText("")
                minAreaPrice.setText("")
                maxAreaPrice.setText("")
                // Clearing only the labels would still submit the old dates, so the timestamps are
                // set to null below.
                startTime.text = ""
                endTime.text = ""
                minDistance.setText("")
                maxDistance.setText("")
                startTimestamp = null
                endTimestamp = null
            }
            ViewIds.submit -> {
                // Text values are passed unparsed and are empty when unset. Timestamps stay null
                // until picked and return to null on reset.
                orderFilterListener!!.invoke(
                    minUnitPrice.text.toString(), maxUnitPrice.text.toString(),
                    minAreaPrice.text.toString(), maxAreaPrice.text.toString(),
                    startTimestamp, endTimestamp,
                    minDistance.text.toString(), maxDistance.text.toString()
                )
                // The popup dismisses only after the listener returns, so if the listener throws,
                // the popup stays open.
                dismiss()
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        dismiss()
        // Returning true consumes the event after the dismiss.
        return true
    }
}
