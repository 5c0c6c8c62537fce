/*
 * Shows a drop-down report filter popup with a start date row, an end date row and a content row,
 * plus confirm and reset buttons. onCreate wires every row and button to onClick, then repaints
 * any dates or content already held in the public fields. Values set before showing, or kept from
 * an earlier showing, therefore reappear. Picking a date stores it and shows it formatted. The
 * content row asks the activity to open its picker, and the chosen name comes back through
 * setContentName. Confirm runs the callback and closes; reset clears the activity's filter and
 * this popup's fields.
 */
package com.ixdenix.ags.view.dialog

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.ids.LayoutIds
import app.ids.LayoutResourceIds
import app.ids.StringIds
import app.ids.ViewIds
import app.log.DatePickerHelper
import app.log.formatDateYmd
import com.ixdenix.ags.view.activity.tftz.TftzReportActivity
import com.lxj.xpopup.impl.PartShadowPopupView

class TftzReportSelectPopup(
    val activity: TftzReportActivity,
    private val confirmListener: () -> Unit
) : PartShadowPopupView(activity), View.OnClickListener {

    /**
     * Views found by id are kept here, so repeated lookups of the same row skip findViewById.
     */
    private val viewCache = mutableMapOf<Int, View>()

    /**
     * Returns the cached view, or looks it up and caches it. A lookup that finds nothing returns
     * null and is not cached, and the `as` casts in callers then throw a NullPointerException.
     */
    private fun findCachedView(id: Int): View? {
        return viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }
    }

    /**
     * Selected values, where null means not chosen. The pickers set them, reset clears them, and
     * onCreate reads them back to restore the rows.
     */
    var startTime: Long? = null
    var endTime: Long? = null
    var content: String? = null

    override fun onCreate() {
        (findCachedView(ViewIds.startTimeLayout) as LinearLayout).setOnClickListener(this)
        (findCachedView(ViewIds.endTimeLayout) as LinearLayout).setOnClickListener(this)
        (findCachedView(ViewIds.contentLayout) as LinearLayout).setOnClickListener(this)
        (findCachedView(ViewIds.confirmButton) as TextView).setOnClickListener(this)
        (findCachedView(ViewIds.resetButton) as TextView).setOnClickListener(this)
        (findCachedView(ViewIds.contentTitle) as TextView).text = context.getString(StringIds.reportContentTitle)

        // 更新保留的时间
        startTime?.let {
            (findCachedView(ViewIds.startTimeText) as TextView).text = formatDateYmd(it)
            (findCachedView(ViewIds.startTimeText) as TextView).setTextColor(
                ContextCompat.getColor(
                    context, LayoutResourceIds.colorTextDark
                )
            )
        }
        endTime?.let {
            (findCachedView(ViewIds.endTimeText) as TextView).text = formatDateYmd(it)
            (findCachedView(ViewIds.endTimeText) as TextView).setTextColor(
                ContextCompat.getColor(
                    context,
                    LayoutResourceIds.colorTextDark
                )
            )
        }
        content?.let {
            (findCachedView(ViewIds.contentText) as TextView).text = it
            (findCachedView(ViewIds.contentText) as TextView).setTextColor(
                ContextCompat.getColor(
                    context,
                    LayoutResourceIds.colorTextHighlight
                )
            )
        }
    }

    /**
     * The XPopup base inflates this layout as the popup body, so it must contain every id looked
     * up in this class.
     */
    override fun getImplLayoutId(): Int {
        return LayoutIds.popupTftzReportSelect
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            ViewIds.startTimeLayout -> {
                // The chosen millis are stored before the row is repainted in dark text, so
                // startTime always matches what the row shows.
                DatePickerHelper.showDatePicker(activity, 0, startTime, null, null) { millis ->
                    startTime = millis
                    (findCachedView(ViewIds.startTimeText) as TextView).text = formatDateYmd(millis)
                    (findCachedView(ViewIds.startTimeText) as TextView).setTextColor(
                        ContextCompat.getColor(
                            context, LayoutResourceIds.colorTextDark
                        )
                    )
                }
            }

            ViewIds.endTimeLayout -> {
                DatePickerHelper.showDatePicker(activity, 1, endTime, null, null) { millis ->
                    endTime = millis
                    (findCachedView(ViewIds.endTimeText) as TextView).text = formatDateYmd(millis)
                    (findCachedView(ViewIds.endTimeText) as TextView).setTextColor(
                        ContextCompat.getColor(
                            context,
                            LayoutResourceIds.colorTextDark
                        )
                    )
                }
            }

            ViewIds.contentLayout -> {
                // This only opens the activity's picker; the content row changes later, when
                // setContentName is called.
                activity.openFilterPicker()
            }

            ViewIds.confirmButton -> {
                // The callback runs before dismiss, while the popup's fields still hold the
                // selection.
                confirmListener()
                dismiss()
            }

            ViewIds.resetButton -> {
                // The activity's filter is reset first, then the two dates, the content and the rows
                // return to their placeholder text and gray color.
                activity.resetFilter()
                // The fields are cleared so that a later onCreate restores nothing and reads after
                // confirm see no selection.
                startTime = null
                endTime = null
                content = null
                (findCachedView(ViewIds.startTimeText) as TextView).text = context.getString(StringIds.selectTime)
                (findCachedView(ViewIds.endTimeText) as TextView).text = context.getString(StringIds.selectTime)
                (findCachedView(ViewIds.contentText) as TextView).text = ""
                (findCachedView(ViewIds.contentText) as TextView).hint = context.getString(StringIds.selectContentHint)
                (findCachedView(ViewIds.contentText) as TextView).setTextColor(
                    ContextCompat.getColor(
                        context,
                        LayoutResourceIds.colorTextGray
                    )
                )
                (findCachedView(ViewIds.startTimeText) as TextView).setTextColor(
                    ContextCompat.getColor(
                        context,
                        LayoutResourceIds.colorTextGray
                    )
                )
                (findCachedView(ViewIds.endTimeText) as TextView).setTextColor(
                    ContextCompat.getColor(
                        context,
                        LayoutResourceIds.colorTextGray
                    )
                )
            }
        }
    }

    fun setContentName(text: String) {
        // An empty string is ignored, so content keeps its previous value and the row keeps its
        // previous text and color.
        if (text == "") return
        content = text
        (findCachedView(ViewIds.contentText) as TextView).text = text
        (findCachedView(ViewIds.contentText) as TextView).setTextColor(
            ContextCompat.getColor(
                context,
                LayoutResourceIds.colorTextHighlight
            )
        )
    }

}
