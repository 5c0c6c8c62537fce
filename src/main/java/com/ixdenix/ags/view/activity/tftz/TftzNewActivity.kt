/*
 * Builds a form for creating or editing a task with a name, a date range, a region, crops, work
 * types and a monitoring flag, and submits it through AgsNet. A non-negative startTime extra
 * selects Modify mode, where initFromIntent pre-fills the views and loadIntentExtras restores the
 * stored ids; otherwise the form starts empty in New mode. Each picker callback and the name
 * watcher writes its choice into a field and then calls updateSaveButton, which works out again
 * whether saving is allowed. Saving packs the fields into AddTftz and finishes with RESULT_OK only
 * when the network call returns null; a returned string is shown as a toast instead.
 */
package com.ixdenix.ags.view.activity.tftz

import android.app.Activity
import android.os.Bundle
import android.text.InputFilter
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.ags.net.AgsNet
import app.format.showToast
import app.ids.LayoutIds
import app.ids.LayoutResourceIds
import app.ids.StringIds
import app.ids.ViewIds
import app.list.ToolbarActivity
import app.log.DatePickerHelper
import app.log.applyDefaultColorSpan
import app.log.formatDateYmd
import app.viewmodel2.CacheModel
import com.ixdenix.ags.model.AddTftz
import com.ixdenix.ags.model.Species
import com.ixdenix.ags.model.WorkType
import com.ixdenix.ags.view.activity.CropsActivity
import com.ixdenix.ags.view.activity.task.TaskOpeTypeActivity
import com.ixdenix.ags.view.dialog.RegionDialog
import kotlin.math.min
import rtsp.MultiTextWatcher

class TftzNewActivity : ToolbarActivity(LayoutIds.activity_tftz_new), View.OnClickListener {

    /**
     * Null until a region is chosen; the region dialog maps code 0 back to null, while
     * loadIntentExtras stores -1 when the extra is absent.
     */
    private var regionId: Int? = null
    /**
     * Chosen start and end dates as given to formatDateYmd; null means not chosen yet, which keeps
     * saving disabled.
     */
    private var startTime: Long? = null
    private var endTime: Long? = null
    /**
     * Caps the name input through LengthFilter and is the denominator of the counter, e.g. "7/20".
     */
    private val maxLength = 20
    /**
     * Comma-separated id strings as returned by the picker activities; empty until something is
     * chosen or restored.
     */
    private var cropIds: String = ""
    private var workTypeIds: String = ""
    /**
     * Either "New" or "Modify", set in initFromIntent and switched on when the save button is
     * pressed.
     */
    private var mode = "New"
    private var taskName = ""
    /**
     * Id of the edited task, sent only in Modify mode; it is -1 if the TASKID extra is missing.
     */
    private var taskId: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the name watcher below is created, so the name pre-filled in Modify mode
        // does not pass through that watcher.
        initFromIntent()

        findViewById<EditText>(ViewIds.task_name).filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
        MultiTextWatcher(arrayOf(findViewById<EditText>(ViewIds.task_name))) { viewId, content ->
            if (viewId == ViewIds.task_name)
                taskName = content.orEmpty()
            // A non-empty name gets a colored count from applyDefaultColorSpan; an empty name
            // falls back to the plain "0/20".
            findViewById<TextView>(ViewIds.name_count).text = if (taskName.isNotEmpty()) {
                formatCount(taskName.length).plus("/").plus(maxLength).applyDefaultColorSpan(this)
            } else {
                "0/$maxLength"
            }
            updateSaveButton()
        }

        findViewById<LinearLayout>(ViewIds.crop_layout).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.start_time_layout).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.end_time_layout).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.work_type_layout).setOnClickListener(this)
        findViewById<LinearLayout>(ViewIds.region_layout).setOnClickListener(this)
        findViewById<Button>(ViewIds.save_button).setOnClickListener(this)
    }

    private fun changeTask(addTftz: AddTftz) {
        launchTask {
            // A non-null result from changeTftz is shown as a toast and the form stays open; null
            // closes it with RESULT_OK.
            AgsNet.changeTftz(addTftz)?.let { showToast(it) }
                ?: finishWithExtras(Activity.RESULT_OK)
        }
    }

    private fun formatCount(count: Int): String {
        // Counts of ten or more are clamped to maxLength, so 25 gives "20" and 12 gives "12";
        // smaller counts pass through, so 7 gives "7".
        return if (count >= 10) min(maxLength, count).toString() else count.toString()
    }

    private fun initFromIntent() {
        // getLongExtra returns -1 when the key is missing, and any negative value is treated as no
        // date.
        startTime = intent.getLongExtra("startTime", -1).let {
            if (it < 0) null else it
        }
        endTime = intent.getLongExtra("endTime", -1).let {
            if (it < 0) null else it
        }
        // A missing start date alone decides New mode, even if an endTime was passed.
        if (startTime == null) {
            findViewById<TextView>(ViewIds.title_text).text = getString(StringIds.task_new_title)
            findViewById<TextView>(ViewIds.name_count).text = "0/$maxLength"
            mode = "New"
            updateSaveButton()
        } else {
            mode = "Modify"
            findViewById<TextView>(ViewIds.title_text).text = getString(StringIds.task_modify_title)
            // This local name shadows the taskName field, so the field keeps its empty value until
            // the watcher reports an edit.
            val taskName = intent.getStringExtra("task_name") ?: ""
            findViewById<TextView>(ViewIds.name_count).text =
                formatCount(taskName.length).plus("/").plus(maxLength).applyDefaultColorSpan(this)
            findViewById<EditText>(ViewIds.task_name).setText(taskName)
            findViewById<EditText>(ViewIds.task_name).setSelection(taskName.length)
            findViewById<TextView>(ViewIds.start_time_text).text = formatDateYmd(startTime!!)
            findViewById<TextView>(ViewIds.start_time_text).setTextColor(
                ContextCompat.getColor(
                    this,
                    LayoutResourceIds.value_text
                )
            )
            // endTime!! requires callers that pass a startTime to also pass a non-negative
            // endTime.
            findViewById<TextView>(ViewIds.end_time_text).text = formatDateYmd(endTime!!)
            findViewById<TextView>(ViewIds.end_time_text).setTextColor(
                ContextCompat.getColor(
                    this,
                    LayoutResourceIds.value_text
                )
            )

            // The ids and names that need the cached crop and work-type lists are loaded inside a
            // coroutine, because those cache lookups suspend.
            launchTask { loadIntentExtras() }
        }
    }

    private suspend fun loadIntentExtras() {
        intent.getStringExtra("task_geograp")?.let {
            findViewById<TextView>(ViewIds.region_name).text = it
            findViewById<TextView>(ViewIds.region_name).setTextColor(
                ContextCompat.getColor(this, LayoutResourceIds.value_text)
            )
        }
        cropIds = intent.getStringExtra("task_crop_cropIds") ?: ""
        workTypeIds = intent.getStringExtra("task_work_typeIds") ?: ""
        // A missing region extra yields -1, which is non-null and so counts as a chosen region in
        // updateSaveButton.
        regionId = intent.getIntExtra("task_region", -1)
        taskId = intent.getLongExtra("TASKID", -1)

        findViewById<CheckBox>(ViewIds.zf_monitor).isChecked = intent.getBooleanExtra("zfMonitor", false)
        loadCropsName(cropIds)
        loadWorkTypeName(workTypeIds)
    }

    private fun updateSaveButton() {
        val defaultStr: String = getString(StringIds.task_new_choose)
        // Enabled only when a region and both dates are set, the name has non-whitespace text, and
        // crop_names no longer shows the default choose prompt; work types are not part of this
        // check.
        findViewById<Button>(ViewIds.save_button).isEnabled =
            regionId != null && findViewById<EditText>(ViewIds.task_name).text.isNotBlank() && startTime != null && endTime != null && findViewById<TextView>(
                ViewIds.crop_names
            )
                .text.toString() != defaultStr
    }

    private fun saveTask(addTftz: AddTftz) {
        launchTask {
            // Same contract as changeTask: a returned string becomes a toast, and null finishes
            // with RESULT_OK.
            AgsNet.addTftz(addTftz)?.let { showToast(it) } ?: finishWithExtras(Activity.RESULT_OK)
        }
    }

    private fun loadCropsName(cropsIds: String) {
        // listOf wraps the split result in a one-element list, so crops[0] is the id list; e.g.
        // "3, 7" becomes ["3","7"].
        val crops = listOf(cropsIds.replace(" ", "").split(","))
        launchTask {
            val cropsList: List<Species> = CacheModel.getCropsList()
            var joinedNames = ""
            // Names are appended in id order, comma-separated without spaces; an id with no match
            // in the cache adds nothing, and each matching cache entry adds its name.
            crops[0].indices.forEach { index ->
                val cropId = Integer.parseInt(crops[0][index])
                cropsList.forEach {
                    if (cropId == it.cropId) {
                        joinedNames += if (joinedNames == "") it.cropName else ",".plus(it.cropName)
                    }
                }
            }
            findViewById<TextView>(ViewIds.crop_names).run {
                text = joinedNames
                setTextColor(ContextCompat.getColor(this@TftzNewActivity, LayoutResourceIds.value_text))
            }
            // Called after the text is set because the enable check reads crop_names, which only
            // changes inside this coroutine.
            updateSaveButton()
        }
    }

    private fun loadWorkTypeName(workTypesIds: String) {
        // Same parsing as loadCropsName: workTypes[0] holds the ids, and an empty string makes
        // parseInt throw.
        val workTypes = listOf(workTypesIds.replace(" ", "").split(","))
        launchTask {
            val workTypesList: List<WorkType> = CacheModel.getWorkTypesList()
            var joinedNames = ""
            workTypes[0].indices.forEach { index ->
                val workTypeId = Integer.parseInt(workTypes[0][index])
                workTypesList.forEach {
                    if (workTypeId == it.workTypeId) {
                        joinedNames += if (joinedNames == "") it.workTypeName else ",".plus(it.workTypeName)
                    }
                }
            }
            findViewById<TextView>(ViewIds.work_type_names).run {
                text = joinedNames
                setTextColor(ContextCompat.getColor(this@TftzNewActivity, LayoutResourceIds.value_text))
            }
            // Keeps the button state current after this load finishes, even though work_type_names
            // itself is not part of the check.
            updateSaveButton()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            ViewIds.crop_layout -> {
                // Opens CropsActivity with request code 101 and the current ids; the result's
                // "crop" extra then replaces cropIds, and intent!! requires that a result intent
                // is delivered.
                startActivityForResultWithExtras(
                    CropsActivity::class.java,
                    101,
                    "cropIds", cropIds
                ) { intent ->
                    cropIds = intent!!.getStringExtra("crop") ?: ""
                    loadCropsName(cropIds)
                    updateSaveButton()
                }
            }
            ViewIds.work_type_layout -> {
                // Same flow for work types, with request code 102 and the "type" extra in the
                // result.
                startActivityForResultWithExtras(
                    TaskOpeTypeActivity::class.java,
                    102,
                    "workTypeIds", workTypeIds
                ) { intent ->
                    workTypeIds = intent!!.getStringExtra("type") ?: ""
                    loadWorkTypeName(workTypeIds)
                    updateSaveButton()
                }
            }
            ViewIds.region_layout -> {
                RegionDialog.show(this, regionId) { code, name ->
                    Log.v("jdoe", "code:$code name:$name")
                    findViewById<TextView>(ViewIds.region_name).text = name
                    findViewById<TextView>(ViewIds.region_name).setTextColor(
                        ContextCompat.getColor(
                            this,
                            LayoutResourceIds.value_text
                        )
                    )
                    // Code 0 from the dialog clears the region, which disables saving again.
                    regionId = if (code == 0) null else code
                    updateSaveButton()
                }
            }
            ViewIds.start_time_layout -> {
                // The second argument is 0 here and 1 for the end picker; the current startTime
                // goes in as the initial selection, along with the present time.
                DatePickerHelper.showDatePicker(
                    this,
                    0,
                    startTime,
                    System.currentTimeMillis(),
                    null
                ) { date ->
                    findViewById<TextView>(ViewIds.start_time_text).text = formatDateYmd(date)
                    findViewById<TextView>(ViewIds.start_time_text).setTextColor(
                        ContextCompat.getColor(
                            this,
                            LayoutResourceIds.value_text
                        )
                    )
                    startTime = date
                    updateSaveButton()
                }
            }
            ViewIds.end_time_layout -> {
                // Mirrors the start picker but writes endTime and end_time_text.
                DatePickerHelper.showDatePicker(
                    this,
                    1,
                    endTime,
                    System.currentTimeMillis(),
                    null
                ) { date ->
                    findViewById<TextView>(ViewIds.end_time_text).text = formatDateYmd(date)
                    findViewById<TextView>(ViewIds.end_time_text).setTextColor(
                        ContextCompat.getColor(
                            this,
                            LayoutResourceIds.value_text
                        )
                    )
                    endTime = date
                    updateSaveButton()
                }
            }
            ViewIds.save_button -> {
                val regionId = regionId
                val parkName = findViewById<EditText>(ViewIds.task_name).text.toString()
                when (mode) {
                    "New" -> {
                        // New tasks send a null id; cropIds must parse as one integer, e.g. "5",
                        // because toInt throws NumberFormatException on "5,7" or on an empty
                        // string, while an empty or non-numeric workTypeIds becomes null.
                        val addTftz = AddTftz(
                            null,
                            parkName,
                            startTime,
                            endTime,
                            regionId,
                            cropIds.toInt(),
                            null,
                            workTypeIds.toIntOrNull(),
                            findViewById<CheckBox>(ViewIds.zf_monitor).isChecked
                        )
                        saveTask(addTftz)
                    }
                    "Modify" -> {
                        // Modify sends taskId with the same fields, but here workTypeIds must also
                        // be a single integer, since toInt is used instead of toIntOrNull.
                        val addTftz = AddTftz(
                            taskId,
                            parkName,
                            startTime,
                            endTime,
                            regionId,
                            cropIds.toInt(),
                            null,
                            workTypeIds.toInt(),
                            findViewById<CheckBox>(ViewIds.zf_monitor).isChecked
                        )
                        changeTask(addTftz)
                    }
                    else -> finishWithExtras(Activity.RESULT_OK)
                }
            }
        }
    }
}
