/*
 * Links map taps and drone status. Each point tapped on the board is sent to the active drone
 * session as latitude and longitude. Each ExtendedStatus from DroneModel.imuInfo overwrites
 * selectedPoint, which the locate button uses to center the map. The point listener is added in
 * setupViews and removed in onDestroyView.
 */
package com.ixdenix.ags.view.fragment.block

import android.view.View
import android.widget.ImageView
import com.ixdenix.ags.R
import callbacks.FlagProvider
import com.ixdenix.ags.view.fragment.MapBaseFragment
import app.data.GeoUtils.LatLng2 as LatLng
import app.map.BoardView
import app.protocol.ExtendedStatus
import app.viewmodel2.DroneModel

/**
 * 位置设置Fragment
 *
 * 将地图上选中的点发送给无人机，并可将地图中心移到无人机位置
 */
class PositionFragment : MapBaseFragment(R.layout.fragment_position), BoardView.PointListener, FlagProvider {
    override fun isReady(): Boolean = false

    // 无人机当前位置
    private var selectedPoint: LatLng? = null

    // 初始化视图
    override fun setupViews() {
        // 设置地图监听器
        canvas.addPointListener(this)

        // 观察无人机数据变化
        observeLiveData(DroneModel.imuInfo) { imu -> updateSelectedPoint(imu) }

        // 定位按钮点击事件
        requireView().findViewById<ImageView>(R.id.iv_locate).setOnClickListener { onConfirmClick(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This matches addPointListener in setupViews, so taps stop reaching this fragment once
        // its view is gone.
        canvas.removePointListener(this)
        releaseResources()
    }

    // 地图上点击添加点回调
    override fun onPointAdded(pt: LatLng) {
        DroneModel.activeDroneSession?.setLatLng(pt.lat, pt.lon)
    }

    override fun releaseResources() {
    }

    // 更新无人机位置
    private fun updateSelectedPoint(imu: ExtendedStatus) {
        selectedPoint = LatLng(imu.latitude, imu.longitude)
    }

    // 定位按钮点击处理：将地图中心移到无人机位置
    private fun onConfirmClick(view: View) {
        // Does nothing until the first status update arrives, since selectedPoint starts null.
        selectedPoint?.let { canvas.setCenter(it.lat, it.lon) }
    }

}
