/*
 * Shows a drop-down popup for choosing a start date, an end date and a region, with confirm and
 * reset buttons; some rows are hidden according to item. A caller presets values through the
 * chainable with* methods, sets the confirm callback and shows the popup. onCreate restores the
 * preset dates and region name into the rows and fills a null region with getCountryCodeNumber().
 * Each picker stores its result in the matching field, which only this class can write, and
 * callers read the fields back. Confirm rejects a start later than the end before calling back and
 * closing.
 */
package com.ixdenix.ags.view.dialog

import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.format.ContextUtils
import app.ids.LayoutIds
import app.ids.LayoutResourceIds
import app.ids.StringIds
import app.ids.ViewIds
import app.log.DatePickerHelper
import app.log.formatDateYmd
import app.log.getCountryCodeNumber
import com.ixdenix.ags.view.activity.BaseActivity

/**
 * item chooses the layout variant in onCreate: 1 hides the region row and its divider, 2 hides the
 * optional section, and any other value, including the default 3, keeps every row visible.
 */
class TimeLocaleSelectPopup(
    val activity: BaseActivity,
    val item: Int = 3
) : PartShadowPopupViewKt(activity), View.OnClickListener {


    /**
     * Returns a view from viewCache, or finds it by id and caches it. A lookup that finds nothing
     * returns null and is not cached, so the casts at the call sites throw.
     */
    private fun findCachedView(id: Int): View? {
        return viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }
    }

    /**
     * Must be set through setConfirmListener before confirm is tapped, because reading an unset
     * lateinit throws UninitializedPropertyAccessException.
     */
    private lateinit var confirmListener: () -> Unit

    /**
     * These are writable only inside the class: callers preset them with the with* methods and
     * read them back, and null means not chosen.
     */
    var startTime: Long? = null
        private set
    var endTime: Long? = null
        private set
    var region: Int? = null
        private set
    var regionName: String? = null
        private set

    override fun onCreate() {
        (findCachedView(ViewIds.startTimeLayout) as LinearLayout).setOnClickListener(this)
        (findCachedView(ViewIds.endTimeLayout) as LinearLayout).setOnClickListener(this)
        (findCachedView(ViewIds.regionLayout) as LinearLayout).setOnClickListener(this)
        (findCachedView(ViewIds.confirmButton) as TextView).setOnClickListener(this)
        (findCachedView(ViewIds.resetButton) as TextView).setOnClickListener(this)

        // 根据 item 参数设置可见性
        when (item) {
            1 -> {
                (findCachedView(ViewIds.regionDivider) as View).visibility = View.GONE
                (findCachedView(ViewIds.regionLayout) as LinearLayout).visibility = View.GONE
            }

            2 -> {
                (findCachedView(ViewIds.optionalLayout) as LinearLayout).visibility = View.GONE
            }
        }

        // 更新保留的时间
        startTime?.let {
            (findCachedView(ViewIds.startTimeText) as TextView).text = formatDateYmd(it)
            (findCachedView(ViewIds.startTimeText) as TextView).setTextColor(
                ContextCompat.getColor(
                    context,
                    LayoutResourceIds.colorTextDark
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
        // 如果region为空，使用默认区域
        if (region == null) {
            // Only the code is filled in here, and regionName stays null. The row therefore shows
            // a name only if one was preset.
            region = getCountryCodeNumber()
        }
        // 如果regionName不为空，显示区域名称
        regionName?.let {
            (findCachedView(ViewIds.regionText) as TextView).text = it
        }
    }

    override fun getImplLayoutId(): Int {
        return LayoutIds.popupTimeLocaleSelect
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            ViewIds.startTimeLayout -> {
                DatePickerHelper.showDatePicker(
                    activity,
                    0,
                    startTime,
                    null,
                    System.currentTimeMillis()
                ) { millis ->
                    (findCachedView(ViewIds.startTimeText) as TextView).text = formatDateYmd(millis)
                    (findCachedView(ViewIds.startTimeText) as TextView).setTextColor(
                        ContextCompat.getColor(
                            context, LayoutResourceIds.colorTextDark
                        )
                    )

                    // The field is written inside the picker callback, so it changes only when a
                    // date is actually chosen.
                    this.startTime = millis
                }
            }

            ViewIds.endTimeLayout -> {
                DatePickerHelper.showDatePicker(
                    activity,
                    1,
                    endTime,
                    null,
                    System.currentTimeMillis()
                ) { millis ->
                    (findCachedView(ViewIds.endTimeText) as TextView).text = formatDateYmd(millis)
                    (findCachedView(ViewIds.endTimeText) as TextView).setTextColor(
                        ContextCompat.getColor(
                            context,
                            LayoutResourceIds.colorTextDark
                        )
                    )

                    this.endTime = millis
                }
            }

            ViewIds.regionLayout -> {
                RegionDialog.show(activity, region) { code, name ->
                    Log.v("devlog", "code:$code name:$name")
                    // Code and name are stored together, so onCreate can show the name again and
                    // the stored code matches it.
                    this.region = code
                    (findCachedView(ViewIds.regionText) as TextView).text = name
                    this.regionName = name
                    (findCachedView(ViewIds.regionText) as TextView).setTextColor(
                        ContextCompat.getColor(
                            context,
                            LayoutResourceIds.colorTextHighlight
                        )
                    )
                }
            }

            ViewIds.confirmButton -> {
                // The order check runs only when both dates are set, and equal dates pass. For a
                // start of 2000 and an end of 1000, the toast shows and the return keeps the popup
                // open without calling back.
                if (startTime != null && endTime != null) {
                    if (startTime!! > endTime!!) {
                        // 提示从起始时间不能大于结束时间
                        ContextUtils.showToastResId(activity, StringIds.startAfterEndError)
                        return
                    }
                }
                confirmListener()
                dismiss()
            }

            ViewIds.resetButton -> {
                (findCachedView(ViewIds.startTimeText) as TextView).text = context.getString(StringIds.selectTime)
                (findCachedView(ViewIds.endTimeText) as TextView).text = context.getString(StringIds.selectTime)
                (findCachedView(ViewIds.regionText) as TextView).text = ""
                (findCachedView(ViewIds.regionText) as TextView).hint = context.getString(StringIds.selectRegionHint)
                startTime = null
                endTime = null
                // Region becomes null rather than the default code, which is applied only in
                // onCreate.
                region = null
                regionName = null

                (findCachedView(ViewIds.regionText) as TextView).setTextColor(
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

    // 设置起始时间的方法
    fun withStartTime(time: Long?): TimeLocaleSelectPopup {
        // This only stores the value and repaints nothing; onCreate is where stored dates and the
        // region name are written into the rows.
        this.startTime = time
        return this
    }

    // 设置结束时间的方法
    fun withEndTime(time: Long?): TimeLocaleSelectPopup {
        this.endTime = time
        return this
    }

    // 设置区域的方法
    fun withRegion(region: Int?): TimeLocaleSelectPopup {
        this.region = region
        return this
    }

    // 设置区域名称的方法
    fun withRegionName(regionName: String?): TimeLocaleSelectPopup {
        this.regionName = regionName
        return this
    }

    fun setConfirmListener(l: () -> Unit) {
        confirmListener = l
    }

    companion object
}
