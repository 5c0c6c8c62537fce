/*
 * Shows the flight-history detail of one drone sortie, identified by the drone id, sortie id and
 * start time passed in the intent. The nested ViewModel requests the sortie detail, then the field
 * block's boundary, then the recorded track, and posts each result to its own LiveData. The
 * activity observes these to fill the text fields, split the track into spraying and non-spraying
 * segments, draw them on the map and replay the drone's movement on a timer. Buttons toggle a
 * full-screen map, cycle the replay speed, place a phone call and upload a gallery photo tagged
 * with time and position.
 */
package com.ixdenix.ags.view.activity.drones

import android.Manifest
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider

import app.ags.net.AgsNet
import app.data.ExifReader
import app.data.GeoUtils.LatLng2
import app.format.DateUtils
import app.format.isLandscape
import app.format.showToast
import com.ixdenix.ags.R
import app.log.InputValidators
import app.log.formatDuration
import app.log.getEstimateText
import app.log.pickImagesFromGallery
import app.log.runTask
import app.log.PathConverter
import app.protocol.ValueData as PosInfo
import app.viewmodel.BaseViewModel

import com.ixdenix.ags.model.Block
import com.ixdenix.ags.model.DroneInfo
import com.ixdenix.ags.model.FlyHistoryDetail
import com.ixdenix.ags.model.FlyHistoryLocus
import com.ixdenix.ags.model.SortiePhoto
import com.ixdenix.ags.view.activity.ToolbarMapBaseActivity

import java.util.Comparator
import java.util.LinkedList

import kotlin.math.pow

import kotlinx.coroutines.delay

/** 历史详情页 */
class FlyHistoryDetailActivity : ToolbarMapBaseActivity(R.layout.activity_fly_history_detail, true), View.OnClickListener {
    /**
     * FULL hides the detail panel and divider and gives map_container the size of full_map_area;
     * NORMAL restores them.
     */
    enum class ViewMode { FULL, NORMAL }
    private var viewMode = ViewMode.NORMAL
    /**
     * Replay state: playing is true while a replay coroutine is running, and setting paused makes
     * that coroutine's loop exit after its current step.
     */
    private var playing = false
    private var paused = false
    /**
     * zoomScale multiplies each recorded gap between track points; zoomIndex cycles through 0..3,
     * giving 1, 1/2, 1/4 and 1/8, so maxZoomIndex is the number of steps and is never reached.
     */
    private var zoomScale = 1.0f
    private var zoomIndex = 0
    private val maxZoomIndex = 4
    private var droneInfos: List<DroneInfo> = listOf()
    /**
     * The whole track in recordTime order; a replay is refilled from this list.
     */
    private var originalLocus = ArrayList<LocusPoint>()
    /**
     * Consecutive runs of points with the same spray state; the point where the state changes
     * belongs to both neighbouring runs.
     */
    private var locusSegments = ArrayList<LocusSegment>()
    /**
     * Points not yet replayed; they move one at a time into drawnLocus, whose last element
     * supplies the previous point's time.
     */
    private var pendingLocus = LinkedList<LocusPoint>()
    private var drawnLocus = LinkedList<LocusPoint>()
    private var contactPhone = ""
    /**
     * Moves the drone marker and sets its heading; every caller here passes 3 as the size.
     */
    private fun drawDronePosition(lat: Double, lng: Double, mha: Float, size: Short) {
        droneCanvas.setDronePosition(LatLng2(lat, lng))
        droneCanvas.setDroneHeading(mha, size)
    }
    private lateinit var vm: ViewModel
    /**
     * Each segment is drawn under the key "fly" plus its index, in the spray colour or the normal
     * colour, at width 8.
     */
    private fun drawFlySegments() {
        if (locusSegments.isEmpty()) return
        val norColor = ContextCompat.getColor(this, R.color.locus_normal)
        val sprayColor = ContextCompat.getColor(this, R.color.locus_spray)
        locusSegments.forEachIndexed { i, seg ->
            val col = if (seg.sprayOn) sprayColor else norColor
            canvas.drawLines("fly$i", seg.locus, col, width = 8.0f)
        }
    }
    /**
     * Each entry is split on ':' and only its second field is parsed; a single entry without ':'
     * makes the method return without showing any of the positions.
     */
    private fun parsePhotoLocations(posDataList: List<String>) {
        val pos = ArrayList<PosInfo>()
        for(posData in posDataList) {
            val posArray = posData.split(":")
            if(posArray.size < 2) return
            pos.add(PosInfo.parse(posArray[1]))
        }
        if (pos.isNotEmpty())
            showCenters(pos)
    }
    private fun openPhoto() {
        // Lets the user pick exactly one image under request code 1001; results for any other code
        // are ignored.
        pickImagesFromGallery(1, 1001) { reqCode, paths ->
            if (reqCode != 1001) return@pickImagesFromGallery
            if(paths.isEmpty()) return@pickImagesFromGallery
            val path = paths[0]
            val exifInfo = ExifReader.read(path)
            Log.v("devlog", "exif_info:$exifInfo")
            // With no phone location this falls back to the first track point, or to 0,0 while the
            // track is empty or still loading.
            val position = canvas.stateLiveData.value ?: originalLocus.firstOrNull() ?: LatLng2(0.0, 0.0)
            // Without an EXIF timestamp, the time falls back to one second after the sortie start,
            // or to null while the detail has not loaded.
            val time = exifInfo.timestamp ?: vm.detailData.value?.let {
                (it.startTime + 1000)
            }
            val sn = vm.droneId
            var lon = exifInfo.longitude
            var lat = exifInfo.latitude
            // 照片没有有效经纬度时，使用手机位置或轨迹起点
            if (lon == null || lon == 0.0 || lon == -0.0) lon = position.lon
            if (lat == null || lat == 0.0 || lat == -0.0) lat = position.lat
            // A zero coordinate here means neither the EXIF data nor any fallback gave a usable
            // position, for example the 0,0 default.
            if(sn == "" || time == null || lat == 0.0|| lon == 0.0) {
                showToast(getString(R.string.fly_upload_image_not_time))
                return@pickImagesFromGallery
            }

            // The upload runs through runTask, and the toast is posted back with runOnUiThread; a
            // non-null error from the upload means failure.
            runTask {
                val photo = SortiePhoto(sn, time, lat, lon, path)
                val workErr = AgsNet.uploadSortiePhoto(photo)
                val msg = if(workErr != null) getString(R.string.upload_fail) else getString(R.string.upload_success)
                runOnUiThread { showToast(msg) }
            }
        }
    }
    /**
     * One button acts as a three-way toggle: start a replay job, cancel a pause that the job has
     * not yet acted on, or request a pause.
     */
    private fun playFlyLocus() {
        if(!playing) {
            findViewById<ImageView>(R.id.play_button).setImageResource(R.drawable.ic_pause)
            paused = false
            playing = true
            // Each pass shows the head point, moves it to drawnLocus and sets progress to the
            // number of points shown, then waits the scaled gap to the next point. For example, a
            // gap of 2000 at 4X waits 2000 * 0.25 = 500. When nothing is pending, the loop ends
            // and resets, leaving the drone at the start with progress 0.
            launchJob {
                while (!paused) {
                    if(pendingLocus.size > 0) {
                        val point = pendingLocus[0]
                        drawDronePosition(point.lat, point.lon, point.mha, 3)
                        drawnLocus.add(pendingLocus.removeFirst())
                        findViewById<ProgressBar>(R.id.play_progress).progress = originalLocus.size - pendingLocus.size
                        if(pendingLocus.isNotEmpty()) {
                            val passTime = ((pendingLocus[0].recordTime - drawnLocus.last().recordTime)*zoomScale).toLong()
                            delay(passTime)
                        }
                    }
                    else {
                        paused = true
                        resetLocus()
                    }
                }
                // Once the loop exits, both flags are cleared, so the next press starts a new job
                // that continues from whatever remains in pendingLocus.
                playing = false
                paused = false
                findViewById<ImageView>(R.id.play_button).setImageResource(R.drawable.ic_play)
            }
        } else if (paused) {
            findViewById<ImageView>(R.id.play_button).setImageResource(R.drawable.ic_pause)
            paused = false
        } else {
            findViewById<ImageView>(R.id.play_button).setImageResource(R.drawable.ic_play)
            paused = true
        }
    }
    /**
     * Refills pendingLocus from the full track, resets the progress bar, puts the drone on the
     * first point and redraws the segments. With an empty track it only clears pendingLocus.
     */
    private fun resetLocus() {
        pendingLocus.clear()
        if(originalLocus.size>0) {
            findViewById<ProgressBar>(R.id.play_progress).max = originalLocus.size
            findViewById<ProgressBar>(R.id.play_progress).progress = 0
            drawDronePosition(originalLocus[0].lat, originalLocus[0].lon, originalLocus[0].mha, 3)
            drawFlySegments()
            pendingLocus.addAll(originalLocus)
            drawnLocus.clear()
        }
    }
    /**
     * Both bounds are captured once, on the first call to updateViewMode, from the views' layout
     * positions at that moment.
     */
    private var originalRect: Rect? = null
    private var expandedRect: Rect? = null
    private fun updateViewMode() {
        if (originalRect == null) {
            val v = findViewById<View>(R.id.map_container)
            originalRect = Rect(v.left, v.top, v.right, v.bottom)
        }
        if (expandedRect == null) {
            val v = findViewById<View>(R.id.full_map_area)
            expandedRect = Rect(v.left, v.top, v.right, v.bottom)
        }
        when(viewMode) {
            ViewMode.FULL -> {
                findViewById<LinearLayout>(R.id.detail_panel).visibility = View.GONE
                findViewById<View>(R.id.divider).visibility = View.GONE
                expandedRect?.let {
                    findViewById<View>(R.id.map_container).layoutParams = LinearLayout.LayoutParams(it.width(), it.height())
                }
            }
            ViewMode.NORMAL -> {
                findViewById<LinearLayout>(R.id.detail_panel).visibility = View.VISIBLE
                findViewById<View>(R.id.divider).visibility = View.VISIBLE
                originalRect?.let {
                    // In landscape the map keeps its original width and fills the height; in
                    // portrait it fills the width and keeps its original height.
                    if (isLandscape(this)) {
                        findViewById<View>(R.id.map_container).layoutParams = LinearLayout.LayoutParams(it.width(), LinearLayout.LayoutParams.MATCH_PARENT)
                    } else {
                        findViewById<View>(R.id.map_container).layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, it.height())
                    }
                }
            }
        }
        // The icon shows the mode the next press will switch to.
        val res = when(viewMode) {
            ViewMode.FULL -> R.drawable.ic_exit_fullscreen
            ViewMode.NORMAL -> R.drawable.ic_fullscreen
        }
        findViewById<ImageView>(R.id.fullscreen_button).setImageResource(res)
    }
    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.fullscreen_button -> {
                viewMode = if (viewMode == ViewMode.FULL) ViewMode.NORMAL else ViewMode.FULL
                updateViewMode()
            }
            R.id.play_button -> playFlyLocus()
            R.id.speed_button -> {
                zoomIndex = (zoomIndex + 1) % maxZoomIndex
                // Example: at zoomIndex 2, 2.0.pow(2) gives 4, so zoomScale is 0.25 and the label
                // reads "4X".
                zoomScale = 1.0f/2.0.pow(zoomIndex).toInt()
                findViewById<TextView>(R.id.speed_button).text = "${(1.0/zoomScale).toInt()}X"
            }
            // The call is placed only when CALL_PHONE is granted and contactPhone passes
            // isQqNumber; on success the early return skips the toast.
            R.id.call_button -> requestPermissions(Manifest.permission.CALL_PHONE) { allGranted ->
                val msg = when {
                    !allGranted -> getString(R.string.request_call_phone_permission_fail)
                    InputValidators.isQqNumber(contactPhone) -> {
                        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:${contactPhone}"))
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                        return@requestPermissions
                    }
                    else -> getString(R.string.call_phone_num_err)
                }
                this.showToast(msg)
            }
            R.id.upload_photo -> openPhoto()
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing drone id or a sortie id of -1 ends the screen before any listener or ViewModel
        // is set up; a missing start time defaults to 0.
        val drone = intent.getStringExtra("extra_drone_id") ?: ""
        val sortie = intent.getLongExtra("extra_sortie_id", -1)
        val start  = intent.getLongExtra("extra_sortie_start", 0)
        if(drone.isEmpty() || sortie == -1L) {
            this.showToast(getString(R.string.fly_his_err))
            finish()
            return
        }
        findViewById<TextView>(R.id.toolbar_title).setText(R.string.fly_history_detail)

        findViewById<ImageView>(R.id.play_button).setOnClickListener(this)
        findViewById<TextView>(R.id.speed_button).setOnClickListener(this)
        findViewById<TextView>(R.id.call_button).setOnClickListener(this)
        findViewById<ImageView>(R.id.fullscreen_button).setOnClickListener(this)
        findViewById<TextView>(R.id.upload_photo).setOnClickListener(this)
        vm = ViewModelProvider(this).get(ViewModel::class.java)

        // Every observer is registered before the ids are set and startOnce is called; onStart
        // reads all three ids for its requests.
        vm.message.observe(this) { it?.let { this.showToast(it) } }
        vm.detailData.observe(this)  {
            val startTime = DateUtils.formatMillis(it.startTime, "yyyy/MM/dd HH:mm")
            val endTime =    DateUtils.formatMillis(it.endTime, "HH:mm")
            findViewById<TextView>(R.id.sortie_time).text = "${startTime}-${endTime}"
            findViewById<TextView>(R.id.work_id).text = it.workId.toString()
            // The sortie id shown comes from the intent, not from the loaded detail.
            findViewById<TextView>(R.id.sortie_id).text = sortie.toString()
            findViewById<TextView>(R.id.fly_mode).text = getString(if(it.isAuto) R.string.fly_mode_auto else R.string.fly_mode_manual)
            findViewById<TextView>(R.id.region).text = it.region.detailName
            findViewById<TextView>(R.id.phone_belong).text = "--"
            findViewById<TextView>(R.id.block_num).text = it.blockNum ?: "--"
            findViewById<TextView>(R.id.spray_range).text = getEstimateText(it.sprayRange)
            findViewById<TextView>(R.id.spray_capacity).text = getString(R.string.spray_capacity_format, DateUtils.formatFloat(it.sprayCapacity, 1))
            findViewById<TextView>(R.id.account_name).text = it.accountName
            findViewById<TextView>(R.id.group_name).text = it.groupName ?: "--"
            findViewById<TextView>(R.id.operator_name).text = it.operUserName
            findViewById<TextView>(R.id.drone_id).text = drone
            contactPhone = it.concatPhone ?: ""
            if(it.task != null) {
                findViewById<TextView>(R.id.task_name).text = it.task.taskName
                findViewById<TextView>(R.id.task_num).text = it.task.taskNum
                var crops = "--"
                // Crop names are joined with commas, so [A, B] becomes "A,B"; a null list leaves
                // "--", while an empty list leaves an empty string.
                it.task.crops?.let{ names ->
                    crops = ""
                    for(crop in names)
                        crops.let{k -> crops = k + (if(k=="") crop.cropName else ","+crop.cropName) }
                }
                findViewById<TextView>(R.id.task_crops).text = crops
                var infos = "--"
                it.task.workTypes?.let{ inf ->
                    infos = ""
                    for(info in inf)
                        infos = infos + (if(infos=="") info.workTypeName else ","+info.workTypeName)
                }
                findViewById<TextView>(R.id.task_work_types).text = infos
            }
            else {
                findViewById<TextView>(R.id.task_name).text = "--"
                findViewById<TextView>(R.id.task_num).text = "--"
                findViewById<TextView>(R.id.task_crops).text = "--"
                findViewById<TextView>(R.id.task_work_types).text = "--"
            }
        }
        vm.segmentsData.observe(this) { path ->
            if(vm.blockType == Block.TYPE_BLOCK) {
                canvas.drawNestedBlock("block", path)
                showPoints(path[0], true)
            }else {
                canvas.drawLinesHighlighted("block", path[0])
                showPoints(path[0], false)
            }
            canvas.invalidate()
        }
        // These sums are declared outside the observer; each is turned into an average over all
        // track points after the loop.
        var totalFlowSpeed: Float = 0.0f
        var totalHeight: Float = 0.0f
        var totalXSpeed: Float = 0.0f
        vm.locusData.observe(this) {
            findViewById<TextView>(R.id.spray_width).text = "${it.sprayWidth} m"
            // 按喷洒状态把轨迹分段
            it.droneInfos?.let { infos ->
                if(infos.isNotEmpty()) {
                    // Sorting by recordTime fixes both the replay order and the order in which
                    // segments are built.
                    droneInfos = infos.sortedWith(RecordTimeComparator())
                    for(info in droneInfos) {
                        val pt = LocusPoint(info.lat, info.lng, info.mha, info.recordTime)
                        originalLocus.add(pt)
                        val spraying = info.flowSpeed > 0.0f
                        // When the spray state changes, the point closes the old segment and also
                        // opens the new one, so the drawn lines meet. Flags off, off, on, on, off
                        // give the segments [p0,p1,p2] off, [p2,p3,p4] on and [p4] off.
                        if(locusSegments.isEmpty()) {
                            locusSegments.add(LocusSegment(spraying, ArrayList<LocusPoint>().apply { add(pt)}))
                        } else if(locusSegments.last().sprayOn == spraying) {
                            locusSegments.last().locus.add(pt)
                        } else {
                            locusSegments.last().locus.add(pt)
                            locusSegments.add(LocusSegment(spraying, ArrayList<LocusPoint>().apply { add(pt)}))
                        }
                        totalFlowSpeed += info.flowSpeed
                        totalXSpeed += info.xspeed
                        totalHeight += info.height
                    }
                    totalFlowSpeed /= droneInfos.size
                    totalHeight /= droneInfos.size
                    totalXSpeed /= droneInfos.size
                }
            }
            findViewById<TextView>(R.id.fly_duration).text = formatDuration(it.timeLength, true)
            // Spray per minute is sprayCapacity divided by timeLength over 60; for example, 12
            // over 480 gives 12 / 8 = 1.5.
            findViewById<TextView>(R.id.spray_per_minute).text = String.format("%.1f", it.sprayCapacity/(it.timeLength/60.0))
            findViewById<TextView>(R.id.avg_height).text = String.format("%.1f", totalHeight)
            findViewById<TextView>(R.id.avg_speed).text = String.format("%.1f", totalXSpeed)
            // Called after the track is built, so the segments are drawn and the replay starts
            // from the first point.
            resetLocus()
            //photo
            it.posData?.let { posData ->
                if(posData.isNotEmpty()) {
                    // When photo positions exist, the spray-capacity field is relabelled and shows
                    // the photo count instead.
                    findViewById<TextView>(R.id.spray_capacity_label).text = getString(R.string.photo_count)
                    findViewById<TextView>(R.id.spray_capacity).text = posData.size.toString()
                    parsePhotoLocations(posData)
                }
            }
            canvas.invalidate()
        }
        vm.droneId = drone
        vm.sortieId = sortie
        vm.sortieStart = start
        vm.startOnce()
    }
    /**
     * Orders points by ascending recordTime; because sortedWith is stable, points with equal times
     * keep the order in which the server returned them.
     */
    private class RecordTimeComparator: Comparator<DroneInfo> {
        override fun compare(a: DroneInfo, b: DroneInfo): Int = compareValues(a.recordTime, b.recordTime)
    }
    /**
     * Extends LatLng2, so track points can be passed straight to the map's drawing calls and used
     * as a fallback position in openPhoto.
     */
    private class LocusPoint (lat: Double, lng: Double, val mha: Float, val recordTime: Long): LatLng2(lat, lng)
    private class LocusSegment(val sprayOn: Boolean, val locus: MutableList<LocusPoint>)
    class ViewModel : BaseViewModel() {
        var sortieId = 0L
        var sortieStart = 0L
        var droneId = ""
        val detailData = MutableLiveData<FlyHistoryDetail>()
        val segmentsData = MutableLiveData<List<List<LatLng2>>>()
        var blockType: Int = Block.TYPE_BLOCK
        val locusData = MutableLiveData<FlyHistoryLocus>()
        /**
         * The three requests run one after another in a single job: detail, then block, then
         * track.
         */
        override fun onStart() {
            addJob {
                var (detail, err) = AgsNet.getFlyHistoryDetail(droneId, sortieId, sortieStart)
                // A detail error posts the message and ends the job, so neither the block nor the
                // track is requested.
                err?.let {
                    this@ViewModel.message.postValue(it)
                    return@addJob
                }
                detailData.postValue(detail)
                //segments
                detail?.blockId?.takeIf { it != 0L }?.let { blockId ->
                    val (block, err) = AgsNet.getBlock(blockId)
                    err?.let {
                        this@ViewModel.message.postValue(it)
                    } ?: run {
                        block?.let {
                            // blockType is assigned before the boundary is posted, so the segments
                            // observer reads the type that matches that boundary.
                            blockType = it.blockType
                            segmentsData.postValue(PathConverter.toPointLists(it.boundary))
                        }
                    }
                }
                //locus in drone
                var (locus, locusErr) = AgsNet.getFlyHistoryLocus(droneId, sortieId, sortieStart)
                locusErr?.let {
                    this@ViewModel.message.postValue(it)
                } ?: run {
                    // Only the track's sortie part is posted; a null track or sortie posts
                    // nothing.
                    locus?.sortie?.let { locusData.postValue(it) }
                }
            }
        }
    }
}
