package app.device

import android.content.Context
import app.util.MavlinkConnection

/**
 * 设备连接基类，封装参数仓库引用并定义连接生命周期接口。
 */
abstract class DeviceBase(val listener: MavlinkConnection.ParamStore) : MavlinkConnection {

    /**
     * 打开底层连接。
     *
     * @param context 应用上下文
     */
    abstract fun onAttach(context: Context)

    /**
     * 释放底层连接资源，停止通信服务。
     */
    abstract fun onDetach()

    /**
     * 打开连接并建立通信。
     *
     * @param context 应用上下文
     * @param type 设备类型
     * @param device 设备
     */
    abstract fun onConnect(context: Context, type: String, device: String)

    /**
     * An empty companion still gives DeviceBase.Companion as a receiver for extension functions.
     */
    companion object
}
