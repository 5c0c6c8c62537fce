/*
 * Shows the detail screen for one work record. The activity reads a workId from its intent and
 * hands it to the inner view model, which fetches the detail and the flight history off the main
 * thread and posts them to two LiveData fields. The activity observes those fields: a detail
 * update fills the text views and draws the block boundary on the map, and a history update
 * fetches track briefs in chunks and draws one line per trip. Clicks open related screens or a
 * related-task popup, or switch the map between normal and full-size layouts.
 */
package com.ixdenix.ags.view.activity.work

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider

import com.ixdenix.ags.model.BlockWorksDetail
import com.ixdenix.ags.model.WorkFlyHistory
import com.ixdenix.ags.view.activity.ToolbarMapBaseActivity
import com.ixdenix.ags.view.activity.blocks.BlockInfoActivity
import com.ixdenix.ags.view.dialog.RelatedTaskPopup

import app.config2.AppConfig
import app.data.GeoUtils
import app.format.DateUtils
import app.format.isLandscape
import app.format.showToastResId
import ids.ArrayIds
import app.ids.LayoutIds
import app.ids.ResourceIds
import app.ids.StringIds
import app.ids.ViewIds
import app.log.PathConverter
import app.log.calcProgressPercent
import app.log.formatAreaValue
import app.log.formatDateYmd
import app.ags.net.AgsNet
import ui.PopupDefaults
import app.viewmodel.BaseViewModel

class WorkDetailActivity : ToolbarMapBaseActivity(LayoutIds.activityWorkDetail), View.OnClickListener {

    private lateinit var viewModel: WorkDetailViewModel
    private lateinit var workType: AppConfig
    /**
     * Maps a view id to its looked-up view, so repeated findViewById calls happen once per id.
     */
    private val viewCache = LinkedHashMap<Int, View>()
    /**
     * Both ids stay -1 until set. workId comes from the intent extra, and taskId is set only when
     * a detail arrives.
     */
    private var workId = -1L
    private var taskId = -1L
    private var displayMode = Mode.NORMAL
    /**
     * The map card's normal and full bounds, captured lazily on the first layout toggle and reused
     * afterwards.
     */
    private var normalRect: Rect? = null
    private var fullRect: Rect? = null
    private lateinit var relatedTaskPopup: RelatedTaskPopup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        workId = intent.getLongExtra("workId", -1L)
        (findViewCached(ViewIds.title) as TextView).setText(StringIds.workDetail)
        findViewCached(ViewIds.blockInfo)!!.setOnClickListener(this)
        findViewCached(ViewIds.flyHistory)!!.setOnClickListener(this)
        findViewCached(ViewIds.relatedTask)!!.setOnClickListener(this)
        findViewCached(ViewIds.fullScreen)!!.setOnClickListener(this)
        findViewCached(ViewIds.mapLocate)!!.setOnClickListener(this)
        workType = AppConfig(this)
        // Passing nulls sets only the unit-bearing labels. The value views keep their layout text
        // until a detail arrives.
        updateAreaTexts(null, null)
        viewModel = ViewModelProvider(this)[WorkDetailViewModel::class.java]
        viewModel.workId = workId
        viewModel.detail.observe(this) { detail ->
            if (detail != null) {
                // Spray area is capped at the total, e.g. area 10 and sprayArea 12 show 10 for
                // both.
                updateAreaTexts(detail.area, if (detail.sprayArea >= detail.area) detail.area else detail.sprayArea)
                val percent = calcProgressPercent(detail.sprayArea, detail.area, detail.workPercent)
                (findViewCached(ViewIds.workPercent) as TextView).text = "$percent%"
                if (detail.isComplete) {
                    (findViewCached(ViewIds.workState) as TextView).text = getString(StringIds.completed)
                } else {
                    (findViewCached(ViewIds.workState) as TextView).text = getString(StringIds.notCompleted)
                }
                (findViewCached(ViewIds.drugQuantity) as TextView).text = DateUtils.formatFloat(detail.drugQuantity, 1)
                (findViewCached(ViewIds.createTime) as TextView).text = formatDateYmd(detail.createTime)
                (findViewCached(ViewIds.updateTime) as TextView).text = formatDateYmd(detail.updateTime)
                // Joins operator names with commas and no spaces, e.g. ["A", "B"] becomes "A,B". A
                // null list leaves the field empty.
                var operNames = ""
                detail.operUserNames?.forEach {
                    operNames += if (operNames == "") it.toString() else {
                        ",$it"
                    }
                }
                (findViewCached(ViewIds.operators) as TextView).text = operNames
                (findViewCached(ViewIds.groupName) as TextView).text = detail.groupName ?: getString(StringIds.none)
                // relatedTaskName is written only when a task name exists. Otherwise it keeps
                // whatever text it had.
                if (detail.taskName == null) {
                    (findViewCached(ViewIds.taskName) as TextView).text = getString(StringIds.none)
                } else {
                    (findViewCached(ViewIds.taskName) as TextView).text = detail.taskName!!
                    (findViewCached(ViewIds.relatedTaskName) as TextView).text = detail.taskName!!
                }
                (findViewCached(ViewIds.farmerName) as TextView).text = detail.farmerName ?: getString(StringIds.none)
                (findViewCached(ViewIds.farmerPhone) as TextView).text = detail.farmerPhone ?: getString(StringIds.none)
                (findViewCached(ViewIds.blockName) as TextView).text = detail.blockName
                (findViewCached(ViewIds.flightCount) as TextView).text = detail.flightCount.toString()
                // onClick reads this later to decide between the popup and the related-task
                // screen.
                taskId = detail.taskId
                drawBoundary(detail)
            }
        }
        // Each history emission starts a new coroutine, so track drawing does not block the
        // observer.
        viewModel.history.observe(this) { launchJob { showTracks(it) } }
        viewModel.startOnce()
    }

    /**
     * Picks the unit name by indexing the area-units string array with the configured unit index.
     * The index must be within that array.
     */
    private fun updateAreaTexts(total: Float?, done: Float?) {
        val unitIndex = workType.area
        val unitName = resources.getStringArray(ArrayIds.areaUnits)[unitIndex]
        (findViewCached(ViewIds.areaLabel) as TextView).text = getString(StringIds.areaWithUnit, unitName)
        (findViewCached(ViewIds.sprayAreaLabel) as TextView).text = getString(StringIds.sprayAreaWithUnit, unitName)
        // Units 1 to 3 show two decimals and every other unit shows one, e.g. unit 2 formats 3.456
        // with 2 decimals.
        val decimals = if (unitIndex == 1 || unitIndex == 2 || unitIndex == 3) 2 else 1
        if (total != null) {
            (findViewCached(ViewIds.areaValue) as TextView).text = formatAreaValue(unitIndex, total, decimals)
        }
        if (done != null) {
            (findViewCached(ViewIds.sprayAreaValue) as TextView).text = formatAreaValue(unitIndex, done, decimals)
        }
    }

    private fun drawBoundary(detail: BlockWorksDetail) {
        if (detail.boundary != null) {
            // Only the first converted point list is passed to showPoints. The whole nested list
            // goes to the block drawing.
            val lists = PathConverter.toPointLists(detail.boundary)
            canvas.drawNestedBlock(detail.blockId.toString(), lists)
            showPoints(lists[0], true)
            canvas.hideProgress()
        }
    }

    // Track briefs are requested for at most 80 flights at a time.
    private suspend fun showTracks(list: List<WorkFlyHistory>) {
        // trackIndex runs across all chunks so that line keys stay unique, e.g. 170 flights give
        // chunks of 80, 80 and 10 and keys t0 to t169.
        var trackIndex = 0
        var remaining = list.size
        var offset = 0
        while (remaining > 0) {
            val chunk = if (remaining <= 80) remaining else 80
            val chunkIds = ArrayList<Long>()
            list.subList(offset, offset + chunk).forEach { chunkIds.add(it.id) }
            val pair = AgsNet.getTrackBriefs(chunkIds)
            // A chunk whose result is null draws nothing, but the offset still advances, so later
            // chunks are still requested.
            if (pair.first != null) {
                pair.first!!.forEach { trip ->
                    val points = ArrayList<GeoUtils.LatLng2>()
                    trip.droneInfos?.forEach { point ->
                        points.add(GeoUtils.LatLng2(point.lat, point.lng))
                    }
                    canvas.drawLinesDefault("t$trackIndex", points)
                    trackIndex++
                }
                canvas.hideProgress()
            }
            offset += chunk
            remaining -= chunk
        }
        // Also clears the progress indicator when the list is empty or every chunk failed.
        canvas.hideProgress()
    }

    private fun updateLayoutMode() {
        // Bounds are read from the current view positions on the first call. Later calls reuse
        // them even if the views have since moved.
        if (normalRect == null) {
            val card = findViewCached(ViewIds.mapLayout)!!
            normalRect = Rect(card.left, card.top, card.right, card.bottom)
        }
        if (fullRect == null) {
            val card = findViewCached(ViewIds.fullLayout)!! as LinearLayout
            fullRect = Rect(card.left, card.top, card.right, card.bottom)
        }
        when (displayMode) {
            Mode.FULL -> {
                findViewCached(ViewIds.infoPanel)!!.visibility = View.GONE
                if (fullRect != null) {
                    findViewCached(ViewIds.mapLayout)!!.layoutParams = LinearLayout.LayoutParams(fullRect!!.width(), fullRect!!.height())
                }
            }
            Mode.NORMAL -> {
                findViewCached(ViewIds.infoPanel)!!.visibility = View.VISIBLE
                if (normalRect != null) {
                    // In normal mode, landscape keeps the captured width at full height, and
                    // portrait keeps the captured height at full width.
                    if (isLandscape(this)) {
                        findViewCached(ViewIds.mapLayout)!!.layoutParams = LinearLayout.LayoutParams(normalRect!!.width(), ViewGroup.LayoutParams.MATCH_PARENT)
                    } else {
                        findViewCached(ViewIds.mapLayout)!!.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, normalRect!!.height())
                    }
                }
            }
        }
        (findViewCached(ViewIds.fullScreen) as ImageView).setImageResource(when (displayMode) {
            Mode.FULL -> ResourceIds.fullScreenExit
            Mode.NORMAL -> ResourceIds.fullScreenEnter
        })
    }

    /**
     * If the lookup returns null, the non-local return skips getOrPut's insert. A missing id is
     * not cached and is looked up again on the next call.
     */
    private fun findViewCached(id: Int): View? = viewCache.getOrPut(id) { findViewById(id) ?: return null }

    private fun hideMapProgress() = canvas.hideProgress()

    /**
     * Every button needs the loaded detail. Before it arrives, a click shows a no-data toast and
     * does nothing else.
     */
    override fun onClick(view: View?) {
        val detail = viewModel.detail.value
        if (detail == null) {
            showToastResId(this, StringIds.noData)
            return
        }
        when (view?.id) {
            ViewIds.blockInfo -> openActivity(BlockInfoActivity::class.java, "blockId", detail.blockId)
            ViewIds.flyHistory -> openActivity(WorkFlyHistoryActivity::class.java, "workId", workId)
            // A taskId of 0 opens the popup. Any other value, including the -1 default, opens the
            // related-task screen.
            ViewIds.relatedTask -> if (taskId == 0L) {
                relatedTaskPopup = RelatedTaskPopup(
                    this,
                    workId.toString(),
                    listOf(detail.groupId)
                ) { viewModel.onStart() }
                PopupDefaults.PopupBuilder(this).applyConfig(relatedTaskPopup).show()
            } else {
                openActivity(
                    WorkRelatedTaskActivity::class.java,
                    "taskId",
                    taskId,
                    "workId",
                    workId,
                    "teamId",
                    detail.groupId
                )
            }
            ViewIds.fullScreen -> {
                // Flips between the two modes and then reapplies the layout and the icon.
                displayMode = if (displayMode == Mode.FULL) Mode.NORMAL else Mode.FULL
                updateLayoutMode()
            }
            ViewIds.mapLocate -> hideMapProgress()
        }
    }

    /**
     * onStart posts an error text to message when one is returned, yet still posts the detail even
     * when it is null. The observer skips nulls. History is posted only when its list is
     * non-empty, so the history observer never receives an empty list.
     */
    class WorkDetailViewModel : BaseViewModel() {
        var workId: Long = 0L
        val detail = MutableLiveData<BlockWorksDetail>()
        val history = MutableLiveData<List<WorkFlyHistory>>()
        override fun onStart() {
            addJob {
                val detailPair = AgsNet.getBlockWorksDetail(workId)
                if (detailPair.second != null) {
                    message.postValue(detailPair.second!!)
                }
                detail.postValue(detailPair.first)
                // Runs only after the detail request returns, because both requests run one after
                // the other inside the same job.
                val historyPair = AgsNet.getWorkFlyHistories(workId, 1, 1000)
                if (historyPair.first != null && historyPair.first!!.list.isNotEmpty()) {
                    history.postValue(historyPair.first!!.list)
                }
            }
        }
    }

    /**
     * Selects the map layout: FULL hides the info panel and sizes the map to the full bounds,
     * while NORMAL shows the panel again.
     */
    enum class Mode {
        FULL,
        NORMAL
    }
}
