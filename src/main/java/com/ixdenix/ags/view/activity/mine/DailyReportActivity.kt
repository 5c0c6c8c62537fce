/*
 * Shows the sorties for one chosen day. DateRangeViewModel holds that day as a start and end time
 * in epoch milliseconds, and loadSortieIds reads them to fetch sortie ids. The arrow buttons shift
 * the range by a day and the date label opens a picker. Every change ends in refreshDate, which
 * rewrites the label and calls the base class's loadSorties. onCreate must set vm before anything
 * reads it, and it calls vm.onStart to fill in today on the first launch.
 */
package com.ixdenix.ags.view.activity.mine

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import base.BaseSortieActivity
import app.ids.LayoutIds
import app.ids.ViewIds
import app.log.DatePickerHelper
import app.format.ContextUtils
import app.format.DateUtils
import app.ags.net.AgsNet
import app.viewmodel.BaseViewModel
import java.util.Calendar

class DailyReportActivity : BaseSortieActivity(LayoutIds.dailyReport), View.OnClickListener {
    private lateinit var vm: DateRangeViewModel

    class DateRangeViewModel : BaseViewModel() {
        /**
         * Both values are epoch milliseconds. A startTime of 0 means no day has been chosen yet.
         * The fields live in a ViewModel from ViewModelProvider, so they outlast a configuration
         * change of the activity.
         */
        var startTime: Long = 0
        var endTime: Long = 0

        // Defaults the range to today (00:00:00 to 23:59:59) unless a day is already chosen
        override fun onStart() {
            // After a rotation the retained ViewModel already holds a day, so that day is kept
            // rather than reset to today.
            if (this.startTime > 0) return 
            val calendar = Calendar.getInstance()
            this.startTime = calendar.run {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                timeInMillis
            }
            // The same calendar is reused, so the end time falls on the same date as the start.
            this.endTime = calendar.run {
                set(Calendar.HOUR_OF_DAY, 23)
                set(Calendar.MINUTE, 59)
                set(Calendar.SECOND, 59)
                timeInMillis
            }
        }
    }

    override suspend fun loadSortieIds(): List<Long> {
        val startTime = this.vm.startTime
        val endTime = this.vm.endTime
        // A single request with arguments 1 and 10000 plus the range. The result splits into a
        // page and an error message.
        val (page, error) =
            AgsNet.getSortieItemsByPlan(1, 10000, startTime, endTime)
        val list = mutableListOf<Long>()
        // On an error a toast is shown and an empty list is returned. A null page or a null
        // page.list also yields an empty list.
        if (error != null) {
            ContextUtils.showToast(this, error)
        } else if (page != null) {
            page.list?.forEach { list.add(it.id) }
        }
        return list
    }

    override fun onClick(v: View?) {
        var changed = false
        when (v?.id) {
            ViewIds.datePrev -> {
                // One day is 86,400,000 ms. Both bounds move together, so the 00:00:00 to 23:59:59
                // span is kept.
                this.vm.startTime -= 24 * 60 * 60 * 1000
                this.vm.endTime -= 24 * 60 * 60 * 1000
                changed = true
            }
            ViewIds.dateNext -> {
                // Only move forward while the next day has already begun
                val nextTime = this.vm.startTime + 24 * 60 * 60 * 1000
                // For example, when today is shown, nextTime is tomorrow at 00:00, which is later
                // than now, so nothing changes.
                if (nextTime < System.currentTimeMillis()) {
                    this.vm.startTime += 24 * 60 * 60 * 1000
                    this.vm.endTime += 24 * 60 * 60 * 1000
                    changed = true
                }
            }
            ViewIds.dateText -> {
                DatePickerHelper.showDatePicker(
                    this,
                    0,
                    this.vm.startTime,
                    null,
                    System.currentTimeMillis()
                ) {
                    // endTime is shifted by the difference before startTime is overwritten, which
                    // keeps the gap between the bounds. If startTime were set first, the
                    // difference would be zero.
                    this.vm.endTime += it - this.vm.startTime
                    this.vm.startTime = it
                    // The picker callback runs after onClick has returned with changed still
                    // false, so it has to refresh by itself.
                    this.refreshDate()
                }
            }
        }
        if (changed) {
            this.refreshDate()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate, so the lateinit field is already set while the base
        // onCreate runs.
        this.vm = ViewModelProvider(this)[DateRangeViewModel::class.java]
        super.onCreate(savedInstanceState)
        findViewById<View>(ViewIds.loadingView).visibility = View.VISIBLE
        findViewById<LinearLayout>(ViewIds.contentLayout).visibility = View.VISIBLE
        // Called here explicitly. It returns early if the retained model already holds a day.
        this.vm.onStart()
        findViewById<TextView>(ViewIds.dateText).also { view ->
            view.text = DateUtils.formatMillis(this.vm.startTime, "yyyy/MM/dd")
            view.setOnClickListener(this)
        }
        findViewById<ImageView>(ViewIds.datePrev).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.dateNext).setOnClickListener(this)
    }
    
    private fun refreshDate() {
        findViewById<TextView>(ViewIds.dateText).text = DateUtils.formatMillis(this.vm.startTime, "yyyy/MM/dd")
        this.loadSorties()
    }
}
