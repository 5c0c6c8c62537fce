/*
 * Lets the user choose a start and an end date for one drone of a task and submit them. Intent
 * extras supply the task, the drone and any preset dates. Each date row opens a picker, and the
 * picker's callback updates the label, the stored time and the save button's state. Save runs a
 * background job that sends both times with the task and drone IDs; on error it shows a toast, on
 * success it finishes with RESULT_OK.
 */
package com.ixdenix.ags.view.activity.tftz

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.ags.net.AgsNet
import app.format.ContextUtils
import app.ids.LayoutIds
import app.ids.LayoutResourceIds
import app.ids.ViewIds
import app.list.ToolbarActivity
import app.log.DatePickerHelper
import app.log.formatDateYmd

class TftzModifyDateActivity : ToolbarActivity(LayoutIds.tftzModifyDate), View.OnClickListener {
  private var taskId: Long = -1L
  private var droneId: String = ""
  private var startTime: Long? = null
  private var endTime: Long? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    loadIntentExtras()

    findViewById<LinearLayout>(ViewIds.startTimeRow).setOnClickListener(this)
    findViewById<LinearLayout>(ViewIds.endTimeRow).setOnClickListener(this)
    findViewById<Button>(ViewIds.saveButton).setOnClickListener(this)
  }

  private fun loadIntentExtras() {
    val st = intent.getLongExtra("start_time", -1L)
    val et = intent.getLongExtra("end_time", -1L)
    taskId = intent.getLongExtra("TASKID", -1L)
    droneId = intent.getStringExtra("extra_drone_id") ?: ""

    // Any negative value, including the -1 default for a missing extra, means "no date yet", so a
    // missing start_time leaves startTime null and its label empty.
    startTime = if (st >= 0) st else null
    endTime = if (et >= 0) et else null

    findViewById<TextView>(ViewIds.startTimeText).text = startTime?.let { formatDateYmd(it) }
    findViewById<TextView>(ViewIds.endTimeText).text = endTime?.let { formatDateYmd(it) }
    updateSaveEnabled()
  }

  override fun onClick(view: View?) {
    when (view?.id) {
      // picker type: 0 for the start date, 1 for the end date
      ViewIds.startTimeRow -> DatePickerHelper.showDatePicker(this, 0, startTime, null, null) { time ->
        findViewById<TextView>(ViewIds.startTimeText).text = formatDateYmd(time)
        // Only dates picked here get the accent color; dates loaded from the intent keep the
        // layout's own color.
        findViewById<TextView>(ViewIds.startTimeText).setTextColor(ContextCompat.getColor(this, LayoutResourceIds.colorAccent))
        startTime = time
        updateSaveEnabled()
      }
      ViewIds.endTimeRow -> DatePickerHelper.showDatePicker(this, 1, endTime, null, null) { time ->
        findViewById<TextView>(ViewIds.endTimeText).text = formatDateYmd(time)
        findViewById<TextView>(ViewIds.endTimeText).setTextColor(ContextCompat.getColor(this, LayoutResourceIds.colorAccent))
        endTime = time
        updateSaveEnabled()
      }
      ViewIds.saveButton -> {
        updateDroneDate()
      }
    }
  }

  private fun updateSaveEnabled() {
    // Save is enabled only while both times are set, which is what the non-null assertions in
    // updateDroneDate rely on.
    findViewById<Button>(ViewIds.saveButton).isEnabled = startTime != null && endTime != null
  }

  private fun updateDroneDate() {
    launchJob {
      // The call returns an error message to show, or null when the change was accepted.
      val error = AgsNet.addTftzDroneWithPlan(taskId, droneId, startTime!!, endTime!!)
      if (error != null) {
        ContextUtils.showToast(this@TftzModifyDateActivity, error)
      } else {
        finishWithExtras(RESULT_OK)
      }
    }
  }
}
