/*
 * Shows a task's statistics: a grid of summary figures, a line chart of sprayed area per drone per
 * day with a tappable custom legend, and a CSV export of sortie details. The nested ViewModel
 * loads drone briefs when no drone filter is set, then chart data and totals, and posts them to
 * two LiveData objects that the activity observes. bindReport builds a shared x axis and one
 * series per drone, then calls setupChart, updateChartData and rebuildLegend in that order.
 * exportFields, filled from the totals, is read by the track-screen launch and by ExportTask,
 * which fetches sortie details in batches of 100 and writes them plus a summary row to a CSV file.
 */
package com.ixdenix.ags.view.activity.tftz

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import rtsp.BaseItemAdapter
import app.list.ToolbarActivity
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.ixdenix.ags.model.Chart
import com.ixdenix.ags.model.SortieInfo
import com.ixdenix.ags.model.TftzSortie
import com.ixdenix.ags.model.TftzStatic
import com.ixdenix.ags.view.dialog.TftzReportSelectPopup
import app.config2.AppConfig
import app.log.formatDuration
import app.log.scaleAreaValue
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import app.ags.net.AgsNet as Api
import ui.PopupDefaults.PopupBuilder
import com.ixdenix.ags.R
import app.format.formatFloat
import app.format.formatMillis
import app.format.showToastResId
import app.viewmodel.BaseViewModel
import app.viewmodel.ProgressTask
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.min

/**
 * 统计报表
 */
class TftzReportActivity : ToolbarActivity(R.layout.activity_tftz_report), View.OnClickListener {

    /**
     * Stays -1 when the intent has no TASKID extra. It is passed to the ViewModel, the track
     * screen and ExportTask.
     */
    private var taskId = -1L
    private var taskName = ""

    /**
     * One entry per string in R.array.tftz_report, each starting at "0". The staticLiveData
     * observer writes indexes 0 to 6 by position, so that array needs at least seven entries.
     */
    private val reportItems = ArrayList<ReportItem>()
    /**
     * Distinct x values from every drone's series, sorted ascending. A value's position in this
     * list is its x coordinate on the chart, and xLabels holds its "MM/dd" text at the same
     * position.
     */
    private val xValues = ArrayList<Long>()
    /**
     * One series per drone key. After updateChartData sorts it, its order fixes each drone's color
     * and the legend view id 1000 + index.
     */
    private val droneData = ArrayList<DroneData>()
    private val xLabels = ArrayList<String>()
    /**
     * Series colors are picked by index modulo the array size, so with 13 entries the drone at
     * index 13 gets palette[0] again.
     */
    private val palette = intArrayOf(
        Color.parseColor("#30bfff"),
        Color.parseColor("#ffb231"),
        Color.parseColor("#693dff"),
        Color.parseColor("#ff543d"),
        Color.parseColor("#de3eff"),
        Color.parseColor("#4242ff"),
        Color.parseColor("#ff44b7"),
        Color.parseColor("#a43ffd"),
        Color.parseColor("#3ee3fc"),
        Color.parseColor("#53e9a3"),
        Color.parseColor("#ffb231"),
        Color.parseColor("#693dff"),
        Color.parseColor("#ff543d")
    )
    /**
     * Colors assigned by updateChartData. rebuildLegend reads them at the same index as droneData.
     */
    private val lineColors = ArrayList<Int>()
    private lateinit var viewModel: ViewModel
    private lateinit var adapter: ItemAdapter
    private lateinit var dronePopup: TftzReportSelectPopup

    /**
     * Filter state chosen in the filter screen. It reaches the ViewModel only when the popup's
     * callback runs.
     */
    private val selectedDroneIds = ArrayList<String>()
    private val selectedGroupIds = ArrayList<Long>()
    private var selectedGroupName: String? = null
    private var startTime: Long? = null
    private var endTime: Long? = null
    /**
     * Toggled by tapping the legend. When true, each legend item shows the drone name unless it is
     * blank, and the drone id otherwise.
     */
    private var useDroneNames = true

    override fun onCreate(savedInstanceState: Bundle?) {
        taskName = intent.getStringExtra("task_name") ?: ""
        taskId = intent.getLongExtra("TASKID", -1L)
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.task_title).text = getString(R.string.tftz_report_task_title, taskName)
        findViewById<TextView>(R.id.show_track).setOnClickListener(this)
        findViewById<TextView>(R.id.export_report).setOnClickListener(this)
        findViewById<TextView>(R.id.select_drone).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.legend_layout).setOnClickListener(this)

        val items = resources.getStringArray(R.array.tftz_report)
        for (item in items) {
            reportItems.add(ReportItem(item, "0"))
        }
        adapter = ItemAdapter(this, reportItems)
        findViewById<GridView>(R.id.report_grid).adapter = adapter
        // taskId and unitIndex are set before startOnce so the first refresh requests this task
        // and formats areas in the configured unit.
        viewModel = ViewModelProvider(this)[ViewModel::class.java]
        viewModel.taskId = taskId
        viewModel.unitIndex = AppConfig(this).area
        viewModel.startOnce()
        viewModel.reportLiveData.observe(this) { data ->
            bindReport(data)
        }
        viewModel.staticLiveData.observe(this) { data ->
            val units = resources.getStringArray(R.array.area_units)
            // The configured area index selects the unit label, so it has to be a valid index into
            // R.array.area_units.
            val areaUnit = units[viewModel.unitIndex]
            reportItems[0].title = getString(R.string.tftz_report_total_area, areaUnit)
            reportItems[1].title = getString(R.string.tftz_report_today_area, areaUnit)
            reportItems[2].title = getString(R.string.tftz_report_sub_area, areaUnit)
            // Areas are converted to the chosen unit and shown with one decimal place. Flight time
            // goes through formatDuration, while the export uses the raw value.
            reportItems[0].number = scaleAreaValue(data.sprayArea, viewModel.unitIndex).formatFloat(1)
            reportItems[1].number = scaleAreaValue(data.todaySprayArea, viewModel.unitIndex).formatFloat(1)
            reportItems[2].number = scaleAreaValue(data.subSprayArea, viewModel.unitIndex).formatFloat(1)
            reportItems[3].number = formatDuration(data.flightTime, false)
            reportItems[4].number = data.droneCount.toString()
            reportItems[5].number = data.flightCount.toString()
            reportItems[6].number = data.sprayCapacity.formatFloat(1)
            adapter.notifyDataSetChanged()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.show_track -> {
                // exportFields is joined with commas and passed under "TASKSTATUS". It is empty
                // until totals have loaded once.
                openActivity(
                    TftzTrackActivity::class.java,
                    "TASKID",
                    taskId,
                    "task_name",
                    taskName,
                    "TASKSTATUS",
                    viewModel.exportFields.joinToString(",")
                )
            }

            R.id.export_report -> {
                // writeCsv reads exportFields up to index 6, so export needs all seven fields and
                // at least one chart label.
                if (xLabels.isEmpty() || viewModel.exportFields.size < 7) {
                    showToastResId(R.string.tftz_report_no_data)
                    return
                }
                runTask(ExportTask(taskId))
            }

            R.id.select_drone -> {
                // A new popup is built on every tap. Its callback copies the chosen time range and
                // the current id filters into the ViewModel and refreshes. An empty selection
                // becomes null, and a null droneIds makes refresh reload the full drone list.
                dronePopup = TftzReportSelectPopup(this) {
                    startTime = dronePopup.startTime
                    endTime = dronePopup.endTime
                    viewModel.startTime = startTime
                    viewModel.endTime = endTime
                    viewModel.groupIds =
                        if (selectedGroupIds.isNotEmpty()) selectedGroupIds.joinToString(",") else null
                    viewModel.droneIds =
                        if (selectedDroneIds.isNotEmpty()) selectedDroneIds.joinToString(",") else null
                    viewModel.refresh()
                }
                dronePopup.startTime = startTime
                dronePopup.endTime = endTime
                // Selected drone ids take precedence over the group name as the popup's displayed
                // content.
                if (selectedDroneIds.isNotEmpty()) {
                    dronePopup.content = selectedDroneIds.joinToString(",")
                } else if (selectedGroupName != "") {
                    dronePopup.content = selectedGroupName
                }
                PopupBuilder(this).setAttachView(findViewById<LinearLayout>(R.id.filter_bar))
                    .applyConfig(dronePopup)
                    .show()
            }

            R.id.legend_layout -> {
                useDroneNames = !useDroneNames
                updateDroneLabels()
            }
        }
    }

    /**
     * 更新图例标签
     */
    private fun updateDroneLabels() {
        // Finds each legend row by the id 1000 + index given in rebuildLegend. This relies on
        // droneData keeping the order it had when the legend was built.
        for (index in droneData.indices) {
            findViewById<ConstraintLayout>(R.id.legend_layout).findViewById<View>(1000 + index).findViewById<TextView>(
                R.id.legend_name
            ).text =
                if (useDroneNames && droneData[index].droneName.isNotBlank()) droneData[index].droneName else droneData[index].droneId
        }
    }

    /**
     * 绑定数据
     */
    private fun bindReport(data: HashMap<String, List<Chart>>) {
        // The area unit is read again from AppConfig here rather than from viewModel.unitIndex.
        val areaType = AppConfig(this).area
        val units = resources.getStringArray(R.array.area_units)
        findViewById<TextView>(R.id.chart_title).text = getString(R.string.tftz_report_chart_title, units[areaType])

        xValues.clear()
        xLabels.clear()
        // Collects every distinct x value across all drones. Because contains is a linear scan,
        // this pass is quadratic in the number of points.
        for ((_, chartList) in data) {
            chartList.forEach {
                if (!xValues.contains(it.xdata)) {
                    xValues.add(it.xdata)
                }
            }
        }
        // Example: x values 300, 100 and 200 become 100, 200, 300, and the labels follow that
        // order.
        if (xValues.size > 1) {
            xValues.sortWith { o1, o2 -> o1.compareTo(o2) }
        }
        xValues.forEach {
            xLabels.add(it.formatMillis("MM/dd"))
        }
        droneData.clear()
        // Each drone gets exactly one y value per shared x. A drone with no chart at a date gets
        // 0f there. For xValues [d1, d2, d3] and a drone with data only at d2, the result is [0,
        // v, 0]. If a drone has two charts with the same x, firstOrNull keeps only the first.
        for ((droneId, chartList) in data) {
            val ydata = ArrayList<Float>()
            val sortedData = chartList.sortedBy { it.xdata }
            xValues.forEach { x ->
                val chart = sortedData.firstOrNull { it.xdata == x }
                ydata.add(if (chart != null) scaleAreaValue(chart.ydata, areaType) else 0f)
            }
            // The name comes from droneNames, which is filled only when refresh loaded drone
            // briefs. Otherwise it is an empty string and the legend falls back to the id.
            droneData.add(DroneData(droneId, viewModel.droneNames[droneId] ?: "", ydata))
        }
        setupChart()
        updateChartData()
    }

    /**
     * 设置图表样式
     */
    private fun setupChart() {
        // IndexAxisValueFormatter maps whole-number x indexes to xLabels, and granularity 1 keeps
        // labels on those indexes. That is why this runs after bindReport has rebuilt xLabels.
        val chart = findViewById<LineChart>(R.id.line_chart)

        // 设置基本属性
        chart.description.isEnabled = false
        chart.legend.isEnabled = false
        chart.setTouchEnabled(true)
        chart.setDrawGridBackground(false)
        chart.setDragEnabled(true)
        chart.setScaleXEnabled(true)
        chart.setPinchZoom(true)

        // X轴样式
        chart.xAxis.setDrawGridLines(true)
        chart.xAxis.position = XAxis.XAxisPosition.BOTTOM
        chart.xAxis.setGranularity(1f)
        chart.xAxis.valueFormatter = IndexAxisValueFormatter().apply {
            setValues(xLabels.toTypedArray())
        }

        // Y轴样式
        chart.axisLeft.setDrawGridLines(false)
        chart.axisRight.isEnabled = false

        // 添加缩放和拖动
        chart.isDragEnabled = true
        chart.setScaleEnabled(true)
        chart.setNoDataText(resources.getString(R.string.tftz_report_no_data))
    }

    /**
     * 更新图表数据
     */
    private fun updateChartData() {
        val dataSets = ArrayList<ILineDataSet>()
        lineColors.clear()
        if (droneData.size > 1) {
            // Sorting by drone id keeps colors and legend order stable across refreshes, whatever
            // order the HashMap returns.
            droneData.sortWith { o1, o2 -> compareValues(o1.droneId, o2.droneId) }
        }
        droneData.forEachIndexed { index, droneData ->
            val values = ArrayList<Entry>()
            // The x value of each entry is its position in xValues, not the timestamp itself.
            droneData.values.forEachIndexed { xIndex, yValue ->
                values.add(Entry(xIndex.toFloat(), yValue))
            }
            // The dataset label is never shown because the built-in legend is disabled and
            // rebuildLegend draws its own.
            val dataSet = LineDataSet(values, "data")
            val color = palette[index % palette.size]
            lineColors.add(color)
            dataSet.setColor(color)
            dataSet.setLineWidth(3f)
            dataSet.setDrawCircles(false)
            dataSet.setValueTextSize(9f)
            dataSet.setHighlightEnabled(false)
            dataSets.add(dataSet)
        }
        val lineData = LineData(dataSets)
        val chart = findViewById<LineChart>(R.id.line_chart)
        chart.data = lineData
        chart.invalidate()

        rebuildLegend()
    }

    /**
     * 更新图例
     */
    private fun rebuildLegend() {
        val container = findViewById<ConstraintLayout>(R.id.legend_layout)
        // Keeps the container's first child and removes all previously added legend rows.
        while (container.childCount > 1) {
            container.removeViewAt(1)
        }
        val inflater = layoutInflater

        val refIds = IntArray(droneData.size)
        droneData.indices.forEach { index ->
            val itemView = inflater.inflate(R.layout.item_tftz_legend, container, false)
            // Rows get ids 1000 + index. The Flow references these ids, and updateDroneLabels
            // looks rows up by them, so they must not clash with other ids in the container.
            itemView.id = 1000 + index
            refIds[index] = 1000 + index
            itemView.findViewById<TextView>(R.id.legend_color)
                .setBackgroundColor(lineColors[index])
            itemView.findViewById<TextView>(R.id.legend_name).text =
                if (useDroneNames && droneData[index].droneName.isNotBlank()) droneData[index].droneName else droneData[index].droneId
            container.addView(itemView)
        }
        // Setting the referenced ids makes the Flow helper lay out exactly the rows just added.
        findViewById<Flow>(R.id.legend_flow).referencedIds = refIds
    }

    /**
     * 显示筛选界面
     */
    fun openFilterPicker() {
        // Updates dronePopup from the result, so select_drone must have created the popup before
        // this runs. Otherwise the lateinit property is not initialized.
        startActivityForResultWithExtras(
            TftzReportFilterActivity::class.java,
            101,
            arrayOf("TASKID", taskId)
        ) { result ->
            val droneIds = result?.getStringExtra("extra_drone_id")
            val groupIds = result?.getStringExtra("extra_group_id")
            selectedDroneIds.clear()
            selectedGroupIds.clear()
            // A null or empty extra leaves that list cleared. Drone ids are kept as strings, while
            // group ids go through toLong, which throws on non-numeric text.
            if (droneIds != null && droneIds != "") {
                droneIds.split(",").forEach {
                    selectedDroneIds.add(it)
                }
                dronePopup.setContentName(droneIds)
            }
            if (groupIds != null && groupIds != "") {
                groupIds.split(",").forEach {
                    selectedGroupIds.add(it.toLong())
                }
                val groupName = result?.getStringExtra("extra_group_name")
                selectedGroupName = groupName
                dronePopup.setContentName(groupName ?: "")
            }
        }
    }

    /**
     * 清空筛选条件
     */
    fun resetFilter() {
        // Clears only the activity's selection. The ViewModel keeps its old filters until the
        // popup callback copies the new state across.
        selectedDroneIds.clear()
        selectedGroupIds.clear()
        selectedGroupName = null
    }

    class ViewModel : BaseViewModel() {

        var taskId = 0L
        var startTime: Long? = null
        var endTime: Long? = null
        var unitIndex = 0
        var droneIds: String? = null
        var groupIds: String? = null
        /**
         * Index order: 0 total area, 1 today's area, 2 sub area, 3 raw flight time, 4 drone count,
         * 5 flight count, 6 spray capacity. Area values are already scaled to unitIndex.
         */
        val exportFields = ArrayList<String>() // 喷洒面积、今日喷洒面积、subSprayArea、飞行时间、飞机数量、飞行架次、喷洒量
        val droneNames = LinkedHashMap<String, String>()

        val reportLiveData = MutableLiveData<HashMap<String, List<Chart>>>()
        val staticLiveData = MutableLiveData<TftzStatic>()

        override fun onStart() {
            refresh()
        }

        fun refresh() {
            // Results are posted with postValue, which LiveData accepts from any thread.
            addJob {
                // A null droneIds means no drone filter: all drone ids of the task are fetched and
                // joined. Once set here, later refreshes reuse that list until the popup callback
                // resets it. If the brief request fails, the error is posted and droneIds becomes
                // an empty string.
                if (droneIds == null) {
                    val (result, err) = Api.getTftzDroneBriefs(taskId)
                    if (err != null) {
                        message.postValue(err)
                    }
                    val ids = ArrayList<String>()
                    droneNames.clear()
                    result?.forEach { it ->
                        if (it.drones != null) {
                            for (droneBrief in it.drones) {
                                ids.add(droneBrief.droneId)
                                droneNames[droneBrief.droneId] = droneBrief.droneName ?: ""
                            }
                        }
                    }
                    droneIds = ids.joinToString(",")
                }

                // 图表数据
                val (result, err) = Api.getTftzReport(
                    taskId, droneIds, true, startTime, endTime, groupIds
                )
                // A failed chart request only posts the error; the totals request still runs.
                if (err != null) {
                    message.postValue(err)
                } else {
                    reportLiveData.postValue(result)
                }

                // 统计数据
                val (stats, statsErr) = Api.getTftzStatic(
                    taskId, 2, droneIds, startTime, endTime, groupIds
                )
                if (statsErr != null) {
                    message.postValue(statsErr)
                } else {
                    if (stats != null) {
                        staticLiveData.postValue(stats)
                        // exportFields is rebuilt only when totals arrive non-null. Otherwise it
                        // keeps the values from the previous successful load.
                        exportFields.clear()
                        exportFields.add(scaleAreaValue(stats.sprayArea, unitIndex).formatFloat(1)) // 喷洒面积
                        exportFields.add(
                            scaleAreaValue(stats.todaySprayArea, unitIndex).formatFloat(1)
                        ) // 今日喷洒面积
                        exportFields.add(scaleAreaValue(stats.subSprayArea, unitIndex).formatFloat(1))
                        exportFields.add(stats.flightTime.toString()) // 飞行时间
                        exportFields.add(stats.droneCount.toString()) // 飞机数量
                        exportFields.add(stats.flightCount.toString()) // 飞行架次
                        exportFields.add(stats.sprayCapacity.toString()) // 喷洒量
                    }
                }
            }
        }

    }

    /**
     * values lines up with the activity's xValues: entry i is the scaled area at xValues[i].
     */
    class DroneData(
        val droneId: String,
        val droneName: String,
        val values: List<Float>
    )

    /**
     * Fields are mutable so the totals observer can update rows in place and then notify the
     * adapter.
     */
    private class ReportItem(var title: String, var number: String)

    private class ItemHolder(view: View) {
        val titleView: TextView = view.findViewById(R.id.item_title)
        val numberView: TextView = view.findViewById(R.id.item_number)
    }

    private class ItemAdapter(context: Context, data: List<ReportItem>) :
        BaseItemAdapter<ReportItem, ItemHolder>(context, R.layout.item_tftz_report, data) {

        override fun createHolder(view: View) = ItemHolder(view)

        override fun bindViewHolder(data: ReportItem, pos: Int, vh: ItemHolder) {
            vh.titleView.text = data.title
            vh.numberView.text = data.number
        }

    }

    /**
     * An inner class, so it can read the activity's viewModel for the summary row.
     */
    private inner class ExportTask(private val taskId: Long) : ProgressTask() {

        /**
         * Set by a failed detail batch or by a write IOException. start() checks it after each
         * stage and returns it as the failure message.
         */
        private var exportError: String? = null

        /**
         * Quotes a value when it contains a comma, a quote, CR or LF, and doubles any inner
         * quotes. For example, a,b becomes "a,b" and say "hi" becomes "say ""hi""", wrapped in
         * quotes.
         */
        private fun csvField(value: String): String =
            if (value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
                "\"" + value.replace("\"", "\"\"") + "\""
            } else {
                value
            }

        /**
         * 分批请求架次详情，每批最多100个
         */
        private suspend fun requestSortieDetail(
            totalType: Int, sortieList: List<TftzSortie>
        ): List<SortieInfo> {
            // Example: 250 sorties are sent as three requests of 100, 100 and 50 ids, taken from
            // offsets 0, 100 and 200.
            val datas = ArrayList<SortieInfo>()
            var index = 0
            var total = sortieList.size
            while (total > 0) {
                val pageSize = min(total, 100)
                val ids = ArrayList<Long>()
                val subSortieList = sortieList.subList(index, index + pageSize)
                for (sortie in subSortieList) {
                    ids.add(sortie.id)
                }

                // A batch that fails returns null. Its error is kept so that the export is
                // reported as failed.
                val (batch, batchErr) = Api.getSortieInfos(ids)
                // Later batches still run after a failure, and their results are still added. If
                // several batches fail, the last error is the one kept.
                if (batchErr != null) {
                    exportError = batchErr
                }
                // 处理返回结果
                batch?.let {
                    datas.addAll(it)
                }

                total -= pageSize
                index += pageSize
            }
            return datas
        }

        /**
         * 写入CSV文件
         */
        private fun writeCsv(dataList: List<SortieInfo>, csvFile: File) {
            // Uses the current configured area unit both for the header text and to scale each
            // sortie's area.
            val unitIndex = AppConfig(context).area
            val units = context.resources.getStringArray(R.array.area_units)
            val areaUnit = units[unitIndex]

            // An IOException is printed and kept, so start() reports failure.
            var stream: BufferedOutputStream? = null
            try {
                val bufferedOutputStream = BufferedOutputStream(FileOutputStream(csvFile))
                stream = bufferedOutputStream
                val title = getFormattedString(R.string.tftz_export_sortie_header, areaUnit)
                bufferedOutputStream.write(title.toByteArray(Charsets.UTF_8))
                bufferedOutputStream.write("\n".toByteArray(Charsets.UTF_8))
                for (sortie in dataList) {
                    val area = scaleAreaValue(sortie.sprayArea, unitIndex)
                    // The duration is in milliseconds and is written as whole seconds using
                    // integer division, so 90500 ms becomes 90.
                    val duration = sortie.endTime - sortie.startTime
                    val sb = StringBuilder()
                        .append(
                            csvField(sortie.userName ?: "")
                        ).append(',') // 联系人
                        .append(sortie.userPhone).append(',') // 手机号
                        .append(csvField(sortie.yyAccountName ?: "")).append(',') // 账号
                        .append(
                            area.formatFloat(1)
                        ).append(',') // 面积
                        .append(sortie.startTime.formatMillis("yyyy/MM/dd HH:mm")).append('-')
                        .append(sortie.endTime.formatMillis("yyyy/MM/dd HH:mm")).append(',') // 时间
                        .append(duration / 1000).append(',') // 时长
                        .append(sortie.droneId).append(',') // 飞机
                        .append(csvField(sortie.address ?: "")).append('\n') // 地址
                    bufferedOutputStream.write(
                        sb.toString().toByteArray(Charsets.UTF_8)
                    )
                }
                bufferedOutputStream.write("\n".toByteArray(Charsets.UTF_8))
                val summaryTitle = getFormattedString(R.string.tftz_export_summary_header, areaUnit)
                bufferedOutputStream.write(summaryTitle.toByteArray(Charsets.UTF_8))
                bufferedOutputStream.write("\n".toByteArray(Charsets.UTF_8))
                // The summary row is written as total area, raw flight time, flight count, spray
                // amount and drone count, in that order, taken from exportFields by index.
                val sb = StringBuilder()
                    .append(viewModel.exportFields[0]).append(',') // 喷洒面积
                    .append(viewModel.exportFields[3]).append(',') // 飞行时间
                    .append(viewModel.exportFields[5]).append(',') // 飞行架次
                    .append(viewModel.exportFields[6]).append(',') // 喷洒量
                    .append(viewModel.exportFields[4]) // 飞机数量
                    .append('\n')
                bufferedOutputStream.write(
                    sb.toString().toByteArray(Charsets.UTF_8)
                )

                // Closing here flushes the buffer on success. If writing fails, the catch block
                // closes the stream instead.
                bufferedOutputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
                exportError = e.message ?: e.toString()
                try {
                    stream?.close()
                } catch (e2: IOException) {
                    e2.printStackTrace()
                }
            }
        }

        /**
         * Returns success plus an optional message. Each stage that leaves exportError set ends
         * the task with that error.
         */
        override suspend fun start(): Pair<Boolean, String?> {
            postProgress(getString2(R.string.exporting))
            // 获取所有飞行历史
            val (datas, err) = Api.getTftzSorties(taskId)
            if (err != null) {
                return Pair(false, err)
            }
            // A null sortie list counts as success, and no file is written.
            if (datas == null) {
                return Pair(true, null)
            }

            // 详情
            val sortieInfoList = requestSortieDetail(1, datas)
            exportError?.let { return Pair(false, it) }

            // 写入到文件
            val csvFile = File(
                Environment.getExternalStorageDirectory(),
                "${System.currentTimeMillis().formatMillis("yyyyMMdd-HHmm")}.csv"
            )
            writeCsv(sortieInfoList, csvFile)
            exportError?.let { return Pair(false, it) }

            return Pair(true, null)
        }
    }

}
