/*
 * Shows a settings list of three rows (one numeric, two radio choices) through ParamAdapter, plus
 * four buttons that each send one command to the active drone session. setupViews builds the rows
 * and a parallel storedValues snapshot before anything else, because the observers that follow
 * index both arrays and the adapter. Drone data then updates row 0's visibility and the values of
 * rows 1 and 2, and an already posted engine record seeds row 0. Each edit goes through a dialog
 * that either sends the value and records it in the snapshot, or puts every row back to the
 * snapshot. Looked-up views are cached until onDestroyView clears them.
 */
package com.ixdenix.ags.view.fragment.settings

import android.view.View
import android.widget.ListView
import android.widget.TextView
import app.ids.ArrayRes
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.ui.param.ParamAdapter
import app.viewmodel2.DroneModel
import callbacks.BaseFragment
import com.ixdenix.ags.view.dialog.MessageDialog

class CalibAdvFragment : BaseFragment(LayoutIds.calibAdv),
    View.OnClickListener, ParamAdapter.OnParamChangeListener {

    companion object

    /**
     * Each row's id equals its position (0, 1, 2), which lets storedValues and onParamChanged
     * index by param.id.
     */
    private lateinit var params: Array<ParamAdapter.Parameter>
    /**
     * Holds, per row index, the last value that was reported by the drone or confirmed by the
     * user; applyStoredValues copies it back into the rows.
     */
    private lateinit var storedValues: FloatArray
    private lateinit var adapter: ParamAdapter

    // Views looked up once and kept until the view is destroyed
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    /** 锁止时间 Thời gian khóa */
    private var lockTime = 30000f

    override fun setupViews() {
        // List
        initParams()

        // Button
        (findViewById(ViewIds.volatileButton) as TextView).setOnClickListener(this)
        (findViewById(ViewIds.stopButton) as TextView).setOnClickListener(this)
        (findViewById(ViewIds.modeOneButton) as TextView).setOnClickListener(this)
        (findViewById(ViewIds.modeTwoButton) as TextView).setOnClickListener(this)

        // Observe
        observeLiveData(DroneModel.imuInfo) { info ->
            info?.let {
                // Row 0 is shown only while brkCount is exactly 2, and the adapter is refreshed
                // only when the visibility actually flips, not on every telemetry update.
                val isVisible = it.brkCount == 2
                if (params[0].isVisible != isVisible) {
                    params[0].isVisible = isVisible
                    adapter.refresh()
                }
            }
        }
        observeLiveData(DroneModel.paramLiveData) { event ->
            event?.let {
                // Slots 66 and 67 are the same keys onParamChanged passes to setPair, so a
                // reported value and a sent value refer to the same setting. The snapshot is
                // updated too, so a later revert restores the drone's value.
                params[1].value = it.getFloat(66)
                params[2].value = it.getFloat(67)
                storedValues[1] = params[1].value
                storedValues[2] = params[2].value
                adapter.notifyDataSetChanged()
            }
        }

        // Start telemetry
        DroneModel.activeDroneSession?.startTelemetry()

        // Takes the lock time from the engine record already posted; if none exists yet, row 0
        // keeps its 30000 default.
        DroneModel.engineLiveData.value?.let {
            // 锁止时间 Thời gian khóa
            lockTime = it.time.toFloat()
            params[0].value = lockTime
            storedValues[0] = lockTime
            adapter.notifyDataSetChanged()
        }
    }

    override fun onLoadResult(ok: Boolean, msg: String?) {
        showToast(if (ok) "OK" else "FAIL")
    }

    /**
     * Returns the cached view when there is one; otherwise it searches the fragment's view, caches
     * any hit and returns null while no view exists, leaving a miss uncached.
     */
    fun findViewById(id: Int): View? {
        viewCache[id]?.let { return it }
        val found = view?.findViewById<View>(id) ?: return null
        viewCache[id] = found
        return found
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels pending work before the cache is cleared, so no stale view from the destroyed
        // layout is handed out afterwards.
        cancelTask()
        releaseResources()
    }

    /**
     * param.value already carries the edited value. For example, changing row 2 to 3 and taking
     * the negative button stores 3 in storedValues[2] and calls setPair(67, 3). Taking the
     * positive button resets every row, not just this one, to its stored value.
     */
    override fun onParamChanged(param: ParamAdapter.Parameter) {
        MessageDialog(requireContext(), getString(StringIds.confirmChange))
            .setNegativeListener {
                // With no active session, neither the snapshot nor the drone is changed.
                DroneModel.activeDroneSession?.let {
                    storedValues[param.id] = param.value
                    when (param.id) {
                        0 -> it.setLinkCode(param.value.toInt())
                        1 -> it.setPair(66, param.value.toInt())
                        2 -> it.setPair(67, param.value.toInt())
                        3 -> it.setRequest(param.value.toInt())
                    }
                }
            }
            .setPositiveListener {
                applyStoredValues()
            }
            .show()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Each button wraps one session call in runTask, and the call is skipped when there is
            // no active session.
            ViewIds.volatileButton -> runTask {
                DroneModel.activeDroneSession?.resumeLink()
            }
            ViewIds.stopButton -> runTask {
                DroneModel.activeDroneSession?.stopLink()
            }
            ViewIds.modeOneButton -> runTask {
                DroneModel.activeDroneSession?.setRequest(1)
            }
            ViewIds.modeTwoButton -> runTask {
                DroneModel.activeDroneSession?.setRequest(2)
            }
        }
    }

    override fun releaseResources() {
        viewCache.clear()
    }

    // Khởi tạo params
    // 初始化参数
    private fun initParams() {
        // 锁止时间 Thời gian khóa
        val lockTimeTitle = getString(StringIds.engineLockTime)

        // 安装类型 Loại cài đặt
        val locationTypeTitle = getString(StringIds.paramCalibAdvLocationType)
        // Each radio row pairs the values 1, 2 and 3 with the titles from its string array.
        val locationTypeValues = intArrayOf(1, 2, 3)
        val locationTypeTitles = resources.getStringArray(ArrayRes.paramLocationType)

        // 电池类型 Loại pin
        val batteryTypeTitle = getString(StringIds.paramCalibAdvBatteryType)
        val batteryTypeValues = intArrayOf(1, 2, 3)
        val batteryTypeTitles = resources.getStringArray(ArrayRes.paramBatteryType)

        params = arrayOf(
            ParamAdapter.NumberParameter(
                0,
                lockTimeTitle,
                30000f,
                0f,
                60000f,
                30f,
                0,
                isVisible = false
            ),

            ParamAdapter.RadioParameter(
                1,
                locationTypeTitle,
                1,
                locationTypeValues,
                locationTypeTitles
            ),

            ParamAdapter.RadioParameter(
                2,
                batteryTypeTitle,
                1,
                batteryTypeValues,
                batteryTypeTitles
            )
        )
        setParams(params)
        // cache your data
        storedValues = FloatArray(params.size)
        // Snapshot of the initial values that applyStoredValues restores until the drone reports
        // its values or a change is confirmed.
        for (i in params.indices) {
            storedValues[i] = params[i].value
        }
        // The adapter is created only after the snapshot is filled, so the first refresh sees
        // consistent rows.
        adapter = ParamAdapter(requireContext(), params)
        (findViewById(ViewIds.listView) as ListView).adapter = adapter
        adapter.setListener(this)
    }

    @JvmName("applyParams")
    private fun setParams(params: Array<ParamAdapter.Parameter>) {

    }

    // Cài đặt vào cache
    // 将数值设置回缓存值
    private fun applyStoredValues() {
        // Rows and storedValues have the same length because storedValues is sized from params in
        // initParams.
        for (i in params.indices) {
            params[i].value = storedValues[i]
        }
        adapter.notifyDataSetChanged()
    }

}
