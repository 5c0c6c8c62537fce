/*
 * Drives a calibration settings screen: its buttons send commands to the active drone, and the
 * replies and LiveData updates flow back into shared fields. updateFromStatus keeps source as the
 * raw reading minus offset, and onBiasReceived refreshes offset from calibration data. Pressing
 * calibrate only arms the calibrating flag; the next CalibrationEvent from onDataListener runs
 * applyCalibration, which sends the new level and clears the flag. A RawPacket with id 1 is
 * decoded by showCurve into points for a chart. Views are looked up through viewCache, which is
 * emptied when the view is destroyed.
 */
package com.ixdenix.ags.view.fragment.settings

import android.util.Log
import android.view.View
import android.widget.TextView
import app.data.ByteCodec
import app.geometry.Point2
import app.protocol.CalibrationEvent
import app.protocol.ExtendedStatus
import app.protocol.RawPacket
import callbacks.BaseFragment
import com.ixdenix.ags.R
import com.ixdenix.ags.view.activity.BaseActivity
import com.ixdenix.ags.view.activity.blocks.MeasureActivity
import com.ixdenix.ags.view.dialog.InputDialog
import com.ixdenix.ags.view.dialog.PopupChart
import com.ixdenix.ags.view.widget.NumberTuner1
import commands.StartCalibCommand
import app.viewmodel2.DroneModel

/**
 * 校准设置页面
 */
class CalibFragment : BaseFragment(R.layout.fragment_calib), View.OnClickListener {

    /**
     * Set by the calibrate button and cleared by applyCalibration, whether that call succeeds or
     * not.
     */
    private var calibrating = false
    /**
     * Reading with the current offset removed; stays null until the first status arrives, and
     * applyCalibration sends nothing while it is null.
     */
    private var source: Float? = null
    private var offset = 0f
    private var level = 0
    /**
     * Maps view ids to views already found; it only ever holds non-null views.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    /**
     * Kept as fields so that onDestroyView can remove the very same lambda instances it registered
     * in setupViews.
     */
    private val onResultListener: (Boolean) -> Unit = { result ->
        showToast(if (result) "OK" else "FAIL")
    }

    private val onDataListener: (Any) -> Unit = { event ->
        when (event) {
            // id==1 的数据包为曲线数据
            is RawPacket -> if (event.id == 1) showCurve(event)
            // 校准进行中收到参数数据时确认校准
            is CalibrationEvent -> if (calibrating) applyCalibration()
        }
    }

    override fun setupViews() {
        (findViewCached(R.id.btn_calibrate) as TextView).setOnClickListener(this)
        (findViewCached(R.id.btn_reset) as TextView).setOnClickListener(this)
        (findViewCached(R.id.btn_set_param) as TextView).setOnClickListener(this)
        (findViewCached(R.id.btn_measure) as TextView).setOnClickListener(this)
        (findViewCached(R.id.btn_cmd_20) as TextView).setOnClickListener(this)
        (findViewCached(R.id.btn_seed_weight) as TextView).setOnClickListener(this)
        (findViewCached(R.id.btn_calib_task) as TextView).setOnClickListener(this)
        (findViewCached(R.id.btn_cmd_23) as TextView).setOnClickListener(this)
        (findViewCached(R.id.btn_height_limit) as TextView).setOnClickListener(this)
        (findViewCached(R.id.tuner_calib_value) as NumberTuner1).setRange(0f, 100f, 0.1f, 1)
        (findViewCached(R.id.tuner_param) as NumberTuner1).setRange(-15f, 15f, 1f, 0)
        DroneModel.activeDrone?.addStatusListener(onResultListener)
        DroneModel.activeDrone?.addListener(onDataListener)
        observeLiveData(DroneModel.imuInfo) { data -> updateFromStatus(this, data) }
        observeLiveData(DroneModel.calibrationData) { info -> onBiasReceived(this, info) }
        DroneModel.activeDrone?.startTelemetry()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        DroneModel.activeDrone?.removeStatusListener(onResultListener)
        DroneModel.activeDrone?.removeListener(onDataListener)
        releaseResources()
    }

    override fun onClick(v: android.view.View?) {
            when (v?.id) {
                R.id.btn_calibrate -> {
                    calibrating = true
                    DroneModel.activeDrone?.startTelemetry()
                }
                R.id.btn_set_param -> sendTunerValue()
                R.id.btn_reset -> DroneModel.activeDrone?.resetMode()
                R.id.btn_measure -> openMeasureActivity()
                R.id.btn_cmd_20 -> DroneModel.activeDrone?.setEcuInterface(0x14)
                R.id.btn_seed_weight -> showSeedWeightDialog()
                R.id.btn_cmd_23 -> DroneModel.activeDrone?.setEcuInterface(0x17)
                R.id.btn_calib_task -> enqueueTask(StartCalibCommand())
                R.id.btn_height_limit -> {
                    DroneModel.activeDrone?.startTelemetry()
                    DroneModel.activeDrone?.setHeightLimit(1)
                }
            }
    }

    private fun sendTunerValue() {
        val value = (findViewCached(R.id.tuner_param) as NumberTuner1).getValue()
        DroneModel.activeDrone?.setFloatParam(4, value)
    }

    private fun applyCalibration() {
        // Worked case: with a tuner value of 5.0 and a source of 2.0, offset becomes 3.0 and that
        // value goes to setLevel; a value below 1 only shows the error toast.
        val value = (findViewCached(R.id.tuner_calib_value) as NumberTuner1).getValue()
        if (value < 1f) {
            showToastResId(R.string.calib_value_invalid)
        } else {
            source?.let {
                offset = value - it
                DroneModel.activeDrone?.setLevel(offset)
            }
        }
        calibrating = false
    }

    /**
     * The entered text must parse as an Int; otherwise the confirm does nothing and no parameter
     * is sent.
     */
    private fun showSeedWeightDialog() {
        InputDialog(requireContext(), "")
            .addTypedField("", getString(R.string.seed_weight), 2)
            .setConfirmListener { values ->
                val weight = values[0].toIntOrNull() ?: return@setConfirmListener
                DroneModel.activeDrone?.setEcuParam(
                    0x15,
                    weight
                )
            }
            .show()
    }

    private fun updateFromStatus(frag: CalibFragment, data: ExtendedStatus?) {
        data ?: return
        // Subtracting offset gives applyCalibration a base that does not depend on the previous
        // calibration.
        frag.source = data.reading - frag.offset
        val calLevel = when (data.state) {
            21 -> 1; 22 -> 2; 23 -> 3; else -> 0
        }
        val tuner = frag.findViewCached(R.id.tuner_calib_value) as NumberTuner1
        // The tuner is seeded with the raw reading only while it is still near zero, so a value
        // the user typed is not overwritten.
        if (tuner.getValue() <= 0.2) {
            tuner.setValue(data.reading)
        }
        frag.level = calLevel
    }

    private fun onBiasReceived(frag: CalibFragment, info: CalibrationEvent?) {
        info ?: return
        (frag.findViewCached(R.id.tuner_param) as NumberTuner1).setValue(info.getFloat(4))
        frag.offset = info.getFloat(9)
        Log.e("jdoe", "bias: ${frag.offset}")
    }

    private fun openMeasureActivity() {
        MeasureActivity.launchNoFly(activity as BaseActivity)
    }

    private fun showCurve(packet: RawPacket) {
        var index = 0
        val payload = packet.data
        val reader = ByteCodec.ByteReader(payload, 0, payload.size)
        val curve = mutableListOf<Point2>()
        // 前三个值为 x，后三个值为对应点的 y
        repeat(6) {
            val short = reader.readShort()
            if (it < 3) curve.add(Point2(short.toDouble(), 0.0))
            else curve[it - 3].y = short.toDouble()
        }
        curve.add(0, Point2(1000.0, 0.0))
        val info = DroneModel.calibrationData.value
        var selected = -1
        if (info != null) {
            // The computed finish is a y threshold. The first point whose y exceeds it sets the
            // insertion index; when no point does, selected stays -1 and the index stays 0.
            val finish = info.getFloat(34) * 1000 / 667.0 * info.getFloat(24) * info.getFloat(23)
            for ((i, point) in curve.withIndex()) {
                if (point.y > finish) {
                    selected = i
                    break
                }
            }
            if (selected > curve.size - 1) {
                selected = curve.size - 1
            }
            if (selected >= 0) {
                index = selected
            }
            if (index >= 1) {
                // 在相邻两点之间线性插值
                val x2 = curve[index].x
                val y2 = curve[index].y
                val x1 = curve[index - 1].x
                val y1 = curve[index - 1].y
                // Worked case: with finish 150 the first point above it is (20,200) at index 2,
                // and its neighbour is (10,100); x = (10-20)*(150-100)/(100-200)+10 = 15, so
                // (15,150) is inserted at index 2.
                curve.add(index, Point2((x1 - x2) * (finish - y1) / (y1 - y2) + x1, finish))
                selected = index
            } else if (curve.last().y < finish) {
                // When even the last y is below finish, a point at the last x and the finish
                // height is appended and selected.
                curve.add(Point2(curve.last().x, finish))
                selected = curve.size - 1
            } else {
                // Reached when the first point (1000,0) already exceeds finish, which means finish
                // is negative; the new point goes in front at x 1000.
                curve.add(index, Point2(curve.first().x, finish))
                selected = index
            }
        }

        // With no calibration data, the chart shows the parsed points with selected left at -1.
        PopupChart.show(requireContext(), curve, selected)
    }

    fun findViewCached(id: Int): View? {
        val cached = viewCache[id]
        if (cached != null) return cached
        // Returns null before the fragment view exists or when the id is absent, and such misses
        // are not cached.
        val found = view?.findViewById<View>(id) ?: return null
        viewCache[id] = found
        return found
    }

    override fun releaseResources() {
        viewCache.clear()
    }
}
