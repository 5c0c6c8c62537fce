/*
 * Shows a centered popup with a line chart of the given points, and draws the point at hightIndex
 * as a separate red marker. show builds the popup and passes it through PopupDefaults. When the
 * popup is created, onCreate binds the chart view, configure sets up the axes and labels, and
 * plotData builds and draws both data sets.
 */
package com.ixdenix.ags.view.dialog

import android.content.Context
import android.graphics.Color
import android.util.Log
import app.geometry.Point2
import com.github.mikephil.charting.charts.LineChart
import com.ixdenix.ags.R
import com.lxj.xpopup.core.CenterPopupView
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import ui.PopupDefaults

class PopupChart (
    context: Context, val data: List<Point2>, val hightIndex:Int
) : CenterPopupView(context) {
    /**
     * Assigned in onCreate, so configure and plotData must run only after that lookup, or they
     * fail on an uninitialized property.
     */
    private lateinit var chart: LineChart

    companion object {
        fun show(context: Context, data: List<Point2>,hightIndex:Int) {
            val popup =
                PopupChart(context, data, hightIndex)
            PopupDefaults.PopupBuilder(context)
                .applyConfig(popup)
                .show()
        }
    }

    private fun configure() {
        chart.animateX(400)
        val xAxis = chart.xAxis
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
        val leftAxis = chart.axisLeft
        leftAxis.setDrawGridLines(false)
        // Pins the left axis at zero, so points with a negative y fall below the visible area.
        leftAxis.setAxisMinimum(0f)

        val desc = Description()
        desc.setText("PWM")
        chart.description = desc
        // 取消右Y轴
        chart.axisRight.setEnabled(false)
        chart.legend.setEnabled(false)
        // Turns off tap highlighting so that the highlight set in plotData stays in place.
        chart.isHighlightPerTapEnabled = false
    }

    private fun plotData() {


        val values = ArrayList<Entry>()
        for (item in data) {
            values.add(Entry(item.x.toFloat(), item.y.toFloat()))
        }
        // the highlighted point is drawn as a data set of its own
        val replacedPointData = ArrayList<Entry>()
        // hightIndex must lie in 0 until data.size, so an empty list or an index outside that
        // range throws here.
        val x = data[hightIndex].x.toFloat()
        val y = data[hightIndex].y.toFloat()
        replacedPointData.add(Entry(x, y))

        val flowLineDataSet = LineDataSet(replacedPointData, "flow")
        flowLineDataSet.setDrawCircleHole(true)
        flowLineDataSet.setDrawValues(true)
        flowLineDataSet.setCircleRadius(4f)
        flowLineDataSet.setCircleColor(Color.RED)
        flowLineDataSet.setCircleHoleColor(Color.RED)


        val lineDataSet = LineDataSet(values, "curve")
        lineDataSet.setLineWidth(3f)
        lineDataSet.setMode(LineDataSet.Mode.LINEAR)
        lineDataSet.setDrawCircles(false)
        lineDataSet.setDrawValues(false)
        lineDataSet.setHighLightColor(Color.RED)
        lineDataSet.setHighlightLineWidth(1f)
        lineDataSet.setValueTextSize(12f)
        // Order matters here: the curve is data set 0, which the highlight call below targets, and
        // the marker is data set 1.
        val lineData = LineData(listOf(lineDataSet, flowLineDataSet))
        chart.data = lineData

        Log.v("devuser","hightIndex:$hightIndex $x,$y")
        // Highlights the marked point on the curve data set, so its highlight lines use the red
        // colour and 1f width set above.
        chart.highlightValue(x,y,0)

        chart.invalidate()
    }

    override fun getImplLayoutId(): Int {
        return R.layout.popup_chart
    }

    override fun onCreate() {
        super.onCreate()
        chart = findViewById(R.id.chart)
        configure()
        plotData()
    }

}
