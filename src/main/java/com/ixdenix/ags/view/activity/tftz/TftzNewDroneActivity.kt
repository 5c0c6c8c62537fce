/*
 * Lets the user build a list of drone IDs for a task, give them one shared start and end date, and
 * submit them together. Intent extras supply the task and any preset dates, and the date rows work
 * through pickers. An input dialog appends IDs to droneIds, which also backs the inner list
 * adapter; each change is followed by notifyDataSetChanged. Every row's ViewHolder keeps the
 * position it was last bound at, so its delete button can remove the right entry after
 * confirmation. Save sends the whole list in one background call, then shows a toast on error or
 * finishes with RESULT_OK.
 */
package com.ixdenix.ags.view.activity.tftz

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.ags.net.AgsNet
import app.format.ContextUtils
import app.ids.LayoutIds
import app.ids.LayoutResourceIds
import app.ids.StringIds
import app.ids.ViewIds
import app.list.ToolbarActivity
import app.log.DatePickerHelper
import app.log.formatDateYmd
import com.ixdenix.ags.view.dialog.InputDialog
import com.ixdenix.ags.view.dialog.MessageDialog
import rtsp.BaseItemAdapter

class TftzNewDroneActivity : ToolbarActivity(LayoutIds.tftzNewDrone), View.OnClickListener {
  private var taskId: Long = -1L
  private var startTime: Long? = null
  private var endTime: Long? = null
  /**
   * Passed to DroneAdapter as its data; every add or remove here is followed by
   * notifyDataSetChanged so the rows match.
   */
  private val droneIds = mutableListOf<String>()
  private lateinit var adapter: DroneAdapter

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    loadIntentExtras()

    // Created before any click handler can run, because the add and delete handlers call
    // notifyDataSetChanged on it.
    adapter = DroneAdapter(this)
    findViewById<ListView>(ViewIds.droneList).adapter = adapter

    findViewById<LinearLayout>(ViewIds.startTimeRow).setOnClickListener(this)
    findViewById<LinearLayout>(ViewIds.endTimeRow).setOnClickListener(this)
    findViewById<Button>(ViewIds.saveButton).setOnClickListener(this)
    findViewById<TextView>(ViewIds.addDroneButton).setOnClickListener(this)
  }

  private fun loadIntentExtras() {
    val st = intent.getLongExtra("start_time", -1L)
    val et = intent.getLongExtra("end_time", -1L)
    taskId = intent.getLongExtra("TASKID", -1L)

    // Any negative value, including the -1 default for a missing extra, means "no date yet".
    startTime = if (st >= 0) st else null
    endTime = if (et >= 0) et else null

    updateSaveEnabled()
  }

  override fun onClick(view: View?) {
    when (view?.id) {
      // picker type: 0 for the start date, 1 for the end date
      ViewIds.startTimeRow -> DatePickerHelper.showDatePicker(this, 0, startTime, null, null) { time ->
        findViewById<TextView>(ViewIds.startTimeText).text = formatDateYmd(time)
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
        saveDrone()
      }
      ViewIds.addDroneButton -> {
        InputDialog(this, getString(StringIds.tftzDroneNewFcu))
            .addEmptyField(getString(StringIds.tftzDroneId))
            .setConfirmListener { fields ->
              if (fields[0].isEmpty()) {
                ContextUtils.showToast(this, getString(StringIds.tftzDroneEmpty))
                // An empty ID is rejected and nothing is added; a repeated ID is appended again,
                // since nothing checks for duplicates.
                return@setConfirmListener
              }
              droneIds.add(fields[0])
              adapter.notifyDataSetChanged()
              // The save gate looks only at the two dates, not at how many drones are listed.
              updateSaveEnabled()
            }
            .show()
      }
    }
  }

  private fun saveDrone() {
    launchJob {
      // The non-null assertions rely on save staying disabled until both dates are set. The
      // current droneIds list is sent in a single call.
      val error = AgsNet.addTftzDroneList(taskId, droneIds, startTime!!, endTime!!)
      if (error != null) {
        ContextUtils.showToast(this@TftzNewDroneActivity, error)
      } else {
        finishWithExtras(RESULT_OK)
      }
    }
  }

  private fun updateSaveEnabled() {
    findViewById<Button>(ViewIds.saveButton).isEnabled = startTime != null && endTime != null
  }

  inner class DroneAdapter(context: Context) : BaseItemAdapter<String, ViewHolder>(context, LayoutIds.droneItem, droneIds) {
    override fun createHolder(view: View): ViewHolder = ViewHolder(view)
    override fun bindViewHolder(data: String, position: Int, vh: ViewHolder) {
      vh.label.text = data
      // The position is stored so the row's delete handler knows which index to remove. After a
      // removal, notifyDataSetChanged rebinds the rows: if index 0 is deleted, the row that showed
      // old index 1 is rebound with position 0.
      vh.position = position
    }
  }

  inner class ViewHolder(view: View) {
    val label: TextView = view.findViewById(ViewIds.droneLabel)
    /**
     * Holds -1 until the holder is first bound.
     */
    var position = -1
    init {
      view.findViewById<ImageView>(ViewIds.deleteButton).setOnClickListener {
        MessageDialog(this@TftzNewDroneActivity, getString(StringIds.tftzDroneDeleteConfirm))
            .setNegativeListener {
              // Removes the entry at the position recorded at the last bind, inside the dialog's
              // negative listener.
              droneIds.removeAt(position)
              adapter.notifyDataSetChanged()
              updateSaveEnabled()
            }
            .show()
      }
    }
  }
}
