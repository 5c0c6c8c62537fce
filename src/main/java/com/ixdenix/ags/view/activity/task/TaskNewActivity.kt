/*
 * Runs a form that creates, modifies or copies a task, then submits it as an AddTask through
 * AgsNet. getIntentStatus runs first in onCreate and reads intent extras to pick taskMode. For
 * Modify and Copy it launches loadIntentData, which fills the remaining fields and turns crop and
 * work-type ids into names from CacheModel. Child activities, the region dialog and the date
 * picker write their results back into the private fields, and most of these paths end with
 * updateSaveButton, which decides whether save is enabled. The save click builds an AddTask from
 * the fields and sends it to addTask or changeTask according to taskMode.
 */
package com.ixdenix.ags.view.activity.task

import android.app.Activity
import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.list.ToolbarActivity
import app.viewmodel2.CacheModel
import com.ixdenix.ags.model.AddTask
import com.ixdenix.ags.view.activity.CropsActivity
import com.ixdenix.ags.view.dialog.RegionDialog
import app.ags.net.AgsNet
import app.ids.LayoutIds
import app.ids.LayoutResourceIds
import app.ids.StringIds
import app.ids.ViewIds
import app.format.showToast
import app.log.DatePickerHelper
import app.log.applyDefaultColorSpan
import app.log.formatDateYmd
import rtsp.MultiTextWatcher

/**
 * 新增任务和编辑任务，参数略有不同
 */
class TaskNewActivity : ToolbarActivity(LayoutIds.activity_task_new), View.OnClickListener {

    /**
     * Used both as the LengthFilter on the name field and as the denominator and cap in the name
     * counter, so changing it affects both.
     */
    private val maxLength = 20//限定字数
    /**
     * Request codes passed to startActivityForResultWithExtras, one per child screen.
     */
    private val cropsRequestCode = 100
    private val workTypeRequestCode = 101
    private val blockRequestCode = 107

    /**
     * Null means no region is chosen and keeps save disabled; loadIntentData sets -1 when the
     * extra is absent, and -1 counts as chosen.
     */
    private var region:Int? = null
    /**
     * Comma-separated ids; spaces and empty entries are tolerated, because loadCropsName strips
     * and filters them.
     */
    private var cropIds = ""
    private var workTypeIds = ""
    /**
     * Null keeps save disabled; on entry, a missing start time with no block count selects New
     * mode.
     */
    private var startTime:Long? = null//毫秒
    private var blockIds = ""
    /**
     * Decides at save time which network call runs and whether blockIds or taskId go into the
     * AddTask.
     */
    private var taskMode = "New"//运行状态为Copy,Modify,New三种
    /**
     * Sent only in Modify mode; it stays 0 in New mode and becomes -1 if the TASKID extra is
     * missing.
     */
    private var taskId:Long = 0
    private var taskName = "" // 任务名称
    
    // 视图缓存
    var viewCache: MutableMap<Int, View> = mutableMapOf()

    private fun getIntentStatus(){

        // getLongExtra returns the -1 default when the extra is absent, and that default is mapped
        // to null here.
        val startTimeExtra = intent.getLongExtra("task_start_time",-1)
        startTime = if (startTimeExtra == -1L) null else startTimeExtra



        val blockNum = intent.getStringExtra("task_block_num")

        // 有地块数量为Copy，否则没有开始时间为New，有开始时间为Modify
        if (blockNum != null){

            // Copy keeps the source block ids so save can send them, but it does not prefill the
            // task name, so the user must type one before save is enabled.
            taskMode = "Copy"
            blockIds = intent.getStringExtra("TASKBLOCKIDS") ?: ""

            (getCachedView(ViewIds.title) as TextView).setText(getString(StringIds.task_copy_title))
            (getCachedView(ViewIds.block_layout) as LinearLayout).setVisibility(View.VISIBLE)
            (getCachedView(ViewIds.block_count) as TextView).setText(blockNum)

            (getCachedView(ViewIds.start_time) as TextView).setText(if (startTime == null) "" else formatDateYmd(startTime!!))
            (getCachedView(ViewIds.start_time) as TextView).setTextColor(ContextCompat.getColor(this, LayoutResourceIds.text_color))

        }else if (startTime == null){
            (getCachedView(ViewIds.block_layout) as LinearLayout).setVisibility(View.GONE)
            taskMode = "New"
            (getCachedView(ViewIds.title) as TextView).setText(getString(StringIds.task_new_title))
            (getCachedView(ViewIds.name_count) as TextView).setText("0/" + maxLength)
            updateSaveButton()
            // New returns before loadIntentData, so cropIds, workTypeIds, region and taskId keep
            // their defaults and the form starts empty.
            return
        }else{
            (getCachedView(ViewIds.block_layout) as LinearLayout).setVisibility(View.GONE)
            taskMode = "Modify"
            (getCachedView(ViewIds.title) as TextView).setText(getString(StringIds.task_modify_title))

            // Stored in the field so the name counter stays right when other fields change.
            taskName = intent.getStringExtra("task_name") ?: ""
            (getCachedView(ViewIds.name_count) as TextView).setText(
                "${formatCount(taskName.length)}/$maxLength".applyDefaultColorSpan(this)
            )

            (getCachedView(ViewIds.task_name) as EditText).setText(taskName)
            (getCachedView(ViewIds.task_name) as EditText).setSelection(taskName.length)
            (getCachedView(ViewIds.start_time) as TextView).setText(if (startTime == null) "" else formatDateYmd(startTime!!))
            (getCachedView(ViewIds.start_time) as TextView).setTextColor(ContextCompat.getColor(this, LayoutResourceIds.text_color))
        }

        // loadIntentData suspends on CacheModel lookups, so it runs in a job instead of inside
        // onCreate directly.
        launchJob {
            loadIntentData()
        }

    }

    private suspend fun loadIntentData(){
        val address = intent.getStringExtra("task_geograp")
        val addressDetail = intent.getStringExtra("task_geop_detail")
        val area = intent.getStringExtra("estimated_area")
        cropIds = intent.getStringExtra("task_crop_cropIds") ?: ""
        workTypeIds = intent.getStringExtra("task_work_typeIds") ?: ""
        // Yields -1 when the extra is missing, which updateSaveButton treats as a chosen region
        // because it only checks for null.
        region = intent.getIntExtra("task_region",-1)
        taskId = intent.getLongExtra("TASKID",-1)

        (getCachedView(ViewIds.estimate) as EditText).setText(area)
        (getCachedView(ViewIds.region_name) as TextView).setText(address)
        (getCachedView(ViewIds.region_name) as TextView).setCompoundDrawables(null, null, null, null)
        (getCachedView(ViewIds.region_name) as TextView).setGravity(Gravity.START)
        (getCachedView(ViewIds.region_name) as TextView).setTextColor(ContextCompat.getColor(this, LayoutResourceIds.text_color))
        (getCachedView(ViewIds.detailed) as EditText).setText(addressDetail)
        (getCachedView(ViewIds.detailed) as EditText).setTextColor(ContextCompat.getColor(this, LayoutResourceIds.text_color))

        // Each loader calls updateSaveButton after setting its text, so the enabled state matches
        // the resolved names.
        loadCropsName(cropIds)
        loadWorkType(workTypeIds)
    }

    private fun updateSaveButton(){
        // A crops_name still showing this placeholder string counts as no crop chosen, even though
        // loadCropsName never writes it.
        val goStr = getString(StringIds.task_new_choose)
        (getCachedView(ViewIds.save) as Button).setEnabled(
                !(region == null || (getCachedView(ViewIds.task_name) as EditText).getText().isBlank() || (getCachedView(ViewIds.detailed) as EditText).getText().isBlank() || (getCachedView(ViewIds.estimate) as EditText).getText().isBlank() || startTime == null || (getCachedView(ViewIds.crops_name) as TextView).getText().toString() == goStr))

    }

    override fun onCreate( savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the text watcher is registered, so prefilling the name in Modify mode fires
        // no callback; that is why taskName is set directly there.
        getIntentStatus()

        (getCachedView(ViewIds.task_name) as EditText).setFilters(arrayOf(InputFilter.LengthFilter(maxLength)))

        // The callback gets the id of the edited field and its new text; all three fields trigger
        // a counter refresh and a save-button check.
        MultiTextWatcher(arrayOf(getCachedView(ViewIds.task_name) as EditText,
                getCachedView(ViewIds.detailed) as EditText,
                getCachedView(ViewIds.estimate) as EditText)) {
            it, str ->

            // 只在任务名称变化时更新taskName
            if (it == ViewIds.task_name) {
                // Editing detail or area leaves taskName alone, so the counter keeps showing the
                // name length.
                taskName = str.orEmpty()
            }
            (getCachedView(ViewIds.name_count) as TextView).setText(
                if (taskName.length > 0) {
                    "${formatCount(taskName.length)}/$maxLength".applyDefaultColorSpan(this)
                } else {
                    "0/$maxLength"
                }
            )

            updateSaveButton()
        }

        (getCachedView(ViewIds.crops_layout) as LinearLayout).setOnClickListener(this)
        (getCachedView(ViewIds.start_time_layout) as LinearLayout).setOnClickListener(this)
        (getCachedView(ViewIds.work_type_layout) as LinearLayout).setOnClickListener(this)
        (getCachedView(ViewIds.region_layout) as LinearLayout).setOnClickListener(this)
        (getCachedView(ViewIds.block_layout) as LinearLayout).setOnClickListener(this)
        (getCachedView(ViewIds.save) as Button).setOnClickListener(this)

    }

    private suspend fun loadCropsName(cropsStr:String){
        // listOf wraps the filtered list, so idsArr has one element and the loop walks idsArr[0].
        // Example: " 3, 5,,7" becomes "3,5,,7" and then ["3","5","7"].
        val idsArr = listOf(cropsStr.replace(" ","").split(",").filter { it.isNotEmpty() })
        val list = CacheModel.getCropsList()

        var idsStr = ""
        // Names come out in id order. Ids missing from the cached list are skipped, and a
        // duplicate id repeats its name. Example: ids 3,5 with cached names A and B give "A,B". A
        // non-numeric id throws at toInt.
        for (id in idsArr[0]) {
            val cropId = id.toInt()
            for (item in list) {
                if (cropId == item.cropId) {
                    // The comma is added only before the second and later names.
                    idsStr = idsStr + if (idsStr == "") item.cropName else ",${item.cropName}"
                }
            }
        }

        (getCachedView(ViewIds.crops_name) as TextView).setText(idsStr)
        (getCachedView(ViewIds.crops_name) as TextView).setTextColor(ContextCompat.getColor(this, LayoutResourceIds.text_color))

        updateSaveButton()
    }

    private suspend fun loadWorkType(workTypeStr:String){
        val idsArr = listOf(workTypeStr.replace(" ", "").split(",").filter { it.isNotEmpty() })
        val list = CacheModel.getWorkTypesList()

        var idsStr = ""
        // Follows the same parsing and matching rules as loadCropsName, against the cached
        // work-type list.
        for (id in idsArr[0]) {
            val workTypeId = id.toInt()
            for (item in list) {
                if (workTypeId == item.workTypeId) {
                    idsStr = idsStr + if (idsStr == "") item.workTypeName else ",${item.workTypeName}"
                }
            }
        }

        (getCachedView(ViewIds.work_type_name) as TextView).setText(idsStr)
        (getCachedView(ViewIds.work_type_name) as TextView).setTextColor(ContextCompat.getColor(this, LayoutResourceIds.text_color))

        updateSaveButton()
    }

    private fun formatCount(count:Int):String{
        // Counts below 10 pass through; from 10 up the value is capped at maxLength. Example: 12
        // gives "12" and 25 gives "20".
        val cappedCount = if (count >= 10) minOf(maxLength, count) else count
        return "$cappedCount"
    }

    private fun saveTask(addTask: AddTask){
        launchJob {
            // A null result is treated as success; any non-null value is shown as the error toast
            // and the screen stays open.
            val failMsg = AgsNet.addTask(addTask)

            if (failMsg != null){
                this@TaskNewActivity.showToast(failMsg)
            }else{
                // Returns RESULT_OK to the caller and closes this screen.
                finishWithExtras(Activity.RESULT_OK)
            }
        }
    }

    private fun changeTask(addTask: AddTask){
        launchJob {
            // Same contract as saveTask, but used for Modify, where the AddTask carries taskId.
            val failMsg = AgsNet.changeTask(addTask)

            if (failMsg != null){
                this@TaskNewActivity.showToast(failMsg)
            }else{
                finishWithExtras(Activity.RESULT_OK)
            }
        }
    }

    override fun onClick(view: View?) {

        when(view?.id){

            ViewIds.crops_layout -> {
                startActivityForResultWithExtras(CropsActivity::class.java, cropsRequestCode, arrayOf(
                        "cropIds", cropIds
                )) {
                    // An absent "crop" extra clears the selection to an empty string.
                    cropIds = it!!.getStringExtra("crop") ?: ""
                    launchJob {
                        loadCropsName(cropIds)
                    }
                    // This runs before the launched loadCropsName finishes; the loader calls
                    // updateSaveButton again once the names are shown.
                    updateSaveButton()
                }

            }
            ViewIds.work_type_layout -> {
                startActivityForResultWithExtras(TaskOpeTypeActivity::class.java, workTypeRequestCode, arrayOf(
                        "workTypeIds", workTypeIds
                )) {
                    workTypeIds = it!!.getStringExtra("type") ?: ""
                    launchJob {
                        loadWorkType(workTypeIds)
                    }
                    updateSaveButton()
                }
            }
            ViewIds.region_layout -> {
                // The current region is passed in, and the callback returns the chosen code and
                // display name.
                RegionDialog.show(this, region) {
                    code, name ->
                    android.util.Log.v("devlog", "code:$code name:$name"
                    )

                    (getCachedView(ViewIds.region_name) as TextView).setText(name)
                    (getCachedView(ViewIds.region_name) as TextView).setTextColor(ContextCompat.getColor(this, LayoutResourceIds.text_color))

                    region = code
                    updateSaveButton()
                }
            }
            ViewIds.start_time_layout -> {
                // The current startTime and the current clock time are passed in; the callback
                // value is milliseconds, which are formatted and stored.
                DatePickerHelper.showDatePicker(this,  0, startTime, System.currentTimeMillis(), null) {

                    (getCachedView(ViewIds.start_time)as TextView).setText(formatDateYmd(it))
                    (getCachedView(ViewIds.start_time)as TextView).setTextColor(ContextCompat.getColor(this, LayoutResourceIds.text_color))

                    startTime = it

                    updateSaveButton()
                }
            }
            ViewIds.block_layout -> {
                // Sends the current block ids with TASKSTATUS 3. The result carries the new count
                // text and ids, and the save button is not rechecked because blocks are not part
                // of its condition.
                startActivityForResultWithExtras(TaskAddBlockActivity::class.java, blockRequestCode, arrayOf(
                        "TASKBLOCKIDS", blockIds, "TASKSTATUS", 3
                )) {
                    (getCachedView(ViewIds.block_count)as TextView).setText(it?.getStringExtra("blockCount"))

                    blockIds = it?.getStringExtra("blockIds")!!
                }
            }
            ViewIds.save -> {
                val name = (getCachedView(ViewIds.task_name) as EditText).getText().toString()
                val detail = (getCachedView(ViewIds.detailed) as EditText).getText().toString()
                // The area text is parsed as a Float; the save button is only enabled when this
                // field is not blank.
                val area = (getCachedView(ViewIds.estimate) as EditText).getText().toString().toFloat()

                // New and Copy both call saveTask with a null id, and only Copy fills the blockIds
                // slot; Modify calls changeTask with taskId.
                when(taskMode){
                    "New" -> {
                        saveTask(AddTask(null,
                                name,
                                startTime,
                                region,
                                cropIds,
                                area,
                                detail,
                                workTypeIds,
                                null,
                                null))
                    }
                    "Modify" -> {
                        changeTask(AddTask(taskId,
                                name,
                                startTime,
                                region,
                                cropIds,
                                area,
                                detail,
                                workTypeIds,
                                null,
                                null))
                    }
                    "Copy" -> {
                        saveTask(AddTask(null,
                                name,
                                startTime,
                                region,
                                cropIds,
                                area,
                                detail,
                                workTypeIds,
                                blockIds,
                                null))
                    }
                }

            }
        }
    }

    /**
     * Memoizes findViewById by resource id. A lookup that returns null is not stored, so a later
     * call searches again.
     */
    fun getCachedView(resId: Int): View? {
        val cache = viewCache
        var view = cache[resId]
        if (view == null) {
            view = findViewById<View>(resId)
            if (view != null) {
                cache[resId] = view
            }
        }
        return view
    }
}
