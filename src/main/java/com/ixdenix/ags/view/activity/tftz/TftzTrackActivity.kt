/*
 * Shows every flight track of one task on a map with a header of task stats, and saves the map as
 * a JPEG with the stats drawn on it. The ViewModel loads the task's sorties on an IO job, then
 * fetches track points in batches of 80 and posts the growing list through locusData. The
 * activity's observer draws only the tracks it has not drawn yet, counting them in chunkOffset.
 * Both the header and the export overlay read their stats from the comma-separated "TASKSTATUS"
 * extra.
 */
package com.ixdenix.ags.view.activity.tftz

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import com.ixdenix.ags.model.TftzSortie
import com.ixdenix.ags.view.activity.ToolbarMapBaseActivity
import app.config2.AppConfig
import app.data.GeoUtils
import app.ids.ArrayRes
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import java.io.File
import kotlinx.coroutines.Dispatchers
import app.ags.net.AgsNet
import app.log.formatDuration
import app.format.formatFloat
import app.format.formatMillis
import app.format.showToast
import app.viewmodel.BaseViewModel

class TftzTrackActivity : ToolbarMapBaseActivity(LayoutIds.activity_tftz_track) {

    class ViewModel : BaseViewModel() {

        var taskId = 0L

        val locusData = MutableLiveData<List<List<GeoUtils.LatLng2>>>()

        /**
         * Splits the sorties into batches of at most 80 ids, one track-brief request each, so 170
         * sorties make requests of 80, 80 and 10. Only the first element of each response is used.
         * Briefs without droneInfos are dropped, and each remaining brief becomes one polyline of
         * its points.
         */
        private suspend fun requestLocus(list: List<TftzSortie>) {
            val maxItems = 80
            var itemsCount = list.size
            var index = 0

            val items = ArrayList<List<GeoUtils.LatLng2>>()
            while (itemsCount > 0) {

                val batchSize = if (itemsCount > maxItems) maxItems else itemsCount

                val ids = list.subList(index, index + batchSize).map {
                    it.id
                }

                val response = AgsNet.getTrackBriefs(ids)
                val briefs = response.first

                val tracks = briefs?.mapNotNull { item ->
                    item.droneInfos?.map { info ->
                        GeoUtils.LatLng2(info.lat, info.lng)
                    }
                }

                tracks?.let {
                    items.addAll(it)
                }

                // Posts a copy of everything gathered so far after each batch, so the map fills in
                // step by step and later additions to items do not change a list already posted.
                locusData.postValue(ArrayList(items))

                index += batchSize
                itemsCount -= batchSize
            }
        }

        override fun onStart() {
            addJob(Dispatchers.IO) {
                // An error in the second element goes to message and is shown as a toast. A null
                // sortie list with no error does nothing.
                val data = AgsNet.getTftzSorties(taskId)
                val error = data.second
                if (error != null) {
                    message.postValue(error)
                } else {
                    data.first?.let {
                        requestLocus(it)
                    }
                }
            }
        }

    }

    private var taskStatus = ""
    private var taskName = ""
    /**
     * Counts the tracks already drawn and also forms each track's name, so names run t0, t1, t2
     * and so on.
     */
    private var chunkOffset = 0

    private lateinit var vm: ViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val taskId = intent.getLongExtra("TASKID", -1)

        taskName = intent.getStringExtra("task_name") ?: ""
        taskStatus = intent.getStringExtra("TASKSTATUS") ?: ""

        showTrackInfo()

        findViewById<TextView>(ViewIds.tv_title).text = getString(StringIds.track_title, taskName)

        findViewById<View>(ViewIds.save).setOnClickListener {
            canvas.invalidate()

            showProgressDialog(getString(StringIds.please_wait))

            // Written to the external storage root and named by the current minute, so two saves
            // within the same minute get the same file name.
            val imageFile = File(
                Environment.getExternalStorageDirectory(),
                formatMillis(System.currentTimeMillis(), "yyyyMMdd-HHmm") + ".jpg"
            )

            val splitStrings = taskStatus.split(",")

            // The first callback dismisses the progress dialog; the second draws the stats box
            // onto the exported bitmap. Parsing expects numeric fields at positions 0, 3, 4, 5 and
            // 6 of taskStatus.
            canvas.exportBitmap(
                imageFile,
                {
                    dismissLoading()
                },
                { data ->
                    drawStatsOverlay(
                        data,
                        TrackStats(
                            splitStrings[0].toFloat(),
                            splitStrings[3].toLong(),
                            splitStrings[5].toInt(),
                            splitStrings[6].toFloat(),
                            splitStrings[4].toInt()
                        )
                    )
                })
        }

        vm = ViewModelProvider(this).get(ViewModel::class.java)
        // Set before startOnce so that the sortie request in onStart, which reads taskId, uses
        // this task.
        vm.taskId = taskId

        vm.locusData.observe(
            this
        ) {
            val maxItems = 80
            // only the tracks added since the last update are drawn
            var itemsCount = it.size - chunkOffset

            while (itemsCount > 0) {

                val chunkSize = if (itemsCount > maxItems) maxItems else itemsCount

                // With 80 tracks already drawn and a post of 200, this draws items 80 to 159 and
                // then 160 to 199, invalidating the canvas after each chunk.
                it.subList(chunkOffset, chunkOffset + chunkSize).forEach { item ->

                    canvas.drawLinesDefault("t$chunkOffset", item)

                    chunkOffset++
                }

                canvas.invalidate()

                itemsCount -= chunkSize
            }
        }

        vm.message.observe(this) {
            if (it != null) {
                showToast(this, it)
            }
        }

        vm.startOnce()
    }

    private class TrackStats(
            val speed: Float,
            val duration: Long,
            val personCount: Int,
            val distance: Float,
            val droneCount: Int,
    )

    private fun drawStatsOverlay(bitmap: Bitmap, stats: TrackStats) {
        val appConfig = AppConfig(this)
        val area = appConfig.area
        /**
         * The configured area index picks the area class label shown next to the speed.
         */
        val areaCls = resources.getStringArray(ArrayRes.area_classes)[area]

        val speed = stats.speed
        val duration = stats.duration
        val personCount = stats.personCount
        val distance = stats.distance
        val droneCount = stats.droneCount

        val canvas = Canvas(bitmap)
        val paint = Paint()

        /**
         * Duration is divided by 3600 and shown to one decimal, so 5400 becomes 1.5.
         */
        val stringList = listOf(
            getString(StringIds.overlay_speed, areaCls, "$speed"),
            getString(StringIds.overlay_duration, formatFloat(duration / (60f * 60f), 1)),
            getString(StringIds.overlay_person_count, personCount),
            getString(StringIds.overlay_distance, formatFloat(distance, 1)),
            getString(StringIds.overlay_drone_count, "$droneCount"),
        )

        paint.textSize = 40f
        var maxWidth = 0f
        for (item in stringList) {
            val width = paint.measureText(item)
            if (maxWidth < width) {
                maxWidth = width
            }
        }

        paint.color = Color.argb(0x78, 0x00, 0x00, 0x00)
        paint.style = Paint.Style.FILL
        /**
         * The box spans the widest line plus 20 pixels on each side. It is 260 pixels tall to
         * cover five lines spaced 50 apart, and alpha 0x78 keeps the black translucent.
         */
        canvas.drawRect(0f, 0f, 40 + maxWidth, 50 * 5.2f, paint)

        paint.color = Color.WHITE
        paint.style = Paint.Style.FILL_AND_STROKE
        /**
         * Baselines fall at 50, 100 and so on up to 250, all inside the box.
         */
        var top = 50f
        for (item in stringList) {
            canvas.drawText(item, 20f, top, paint)
            top += 50f
        }
    }

    /**
     * 显示头信息：fills the header views from the comma-separated task status.
     */
    private fun showTrackInfo() {
        val splitStrings = taskStatus.split(",")

        // With fewer than seven fields the header views are left unchanged. Position 1 is shown as
        // text, 3 is formatted as a duration, and 4, 5 and 6 are shown as they are.
        if (splitStrings.size >= 7) {

            val appConfig = AppConfig(this)
            val area = appConfig.area
            val areaCls = resources.getStringArray(ArrayRes.area_classes)[area]

            findViewById<TextView>(ViewIds.area_class).text =
                    getString(StringIds.area_class_label, areaCls)

            findViewById<TextView>(ViewIds.task_status).text =
                    splitStrings[1]

            findViewById<TextView>(ViewIds.duration).text =
                    formatDuration(splitStrings[3].toLong(), false)

            findViewById<TextView>(ViewIds.drone_count).text = splitStrings[4]
            findViewById<TextView>(ViewIds.person_count).text = splitStrings[5]
            findViewById<TextView>(ViewIds.distance).text = splitStrings[6]
        }
    }

}
