package app.viewmodel2

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import app.connection.BaseConnection
import app.rtk.DeviceTransport
import app.rtk.NtripConnection
import app.session.DataSession
import com.ixdenix.ags.model.QxInfo
import com.ixdenix.ags.model.StationInfo

/**
 * RTK 数据源管理器。
 * 统一管理 USB（[DataSession]）、NTRIP（[NtripConnection]）与 qx 三种数据源，
 * 同一时刻只保持一个连接。
 */
object RtkSourceManager {
    /** 当前活跃的 RTK 连接实例，为 null 表示无活跃连接。 */
    private var source: BaseConnection? = null

    /** 累计接收到的 RTCM 字节数。 */
    private var byteCount = 0
    /** 字节接收计数 Live，UI 层可订阅以刷新进度显示。 */
    val byteCountLive = MutableLiveData<Int>()
    /** 站点信息 Live（当前未被使用）。 */
    private val stationLive = MutableLiveData<StationInfo>()
    /** 连接状态 Live，值为 null / "ntrip"。 */
    val ntripStateLive = MutableLiveData<String>()
    /** 当前数据源类型 Live，值为 null / "usb" / "ntrip" / "qx"。 */
    val sourceTypeLive = MutableLiveData<String>()

    /**
     * 建立或复用一个 USB 连接（[DataSession]）。
     *
     * 仅在 [source] 为 null 时新建连接，已存在时直接追加 [receiver] 为订阅者。
     * 新建连接后将 [sourceTypeLive] 置为 "usb"。
     */
    fun startUsb(
        context: Context,
        baudRate: Int,
        flowControl: Int,
        receiver: BaseConnection.Listener
    ) {
        if (source == null) {
            source = DataSession(context, baudRate, flowControl, listener)
            sourceTypeLive.postValue("usb")
        }
        // Runs for both new and existing sources, so a second start joins the current connection
        // and its own parameters are ignored.
        source?.subscribe(receiver)
    }

    /**
     * 根据 [QxInfo] 信息建立或复用 RTK 数据源。
     *
     * 判断规则：
     * 1. `type == 1` 且 qxdsk 非空 -> 委托 [startQx]。
     * 2. `type == 3` 且 host 非空 -> 按 "host:port" 解析后委托 [startNtrip]。
     * 3. 其他情况 -> 不建立连接。
     *
     * 所有条件均需 `active == true` 且 `expired > now`。
     */
    fun connectByInfo(info: QxInfo?, receiver: BaseConnection.Listener) {
        val type = info?.type
        // Type 1 always takes this branch, even when its conditions fail, so it never falls
        // through to the NTRIP check.
        if (type != null && type == 1) {
            if (info != null &&
                info.active &&
                !info.qxdsk.isBlank() &&
                info.expired > System.currentTimeMillis()
            ) {
                startQx(
                    info.qxak, info.qxas, info.qxdsk, info.qxdss,
                    info.qxid, info.devtype, receiver
                )
            }
        } else if (info != null &&
            type == 3 &&
            info.active &&
            !info.host.isBlank() &&
            info.expired > System.currentTimeMillis()
        ) {
            // Only the parts before and after the first colon are used. For example, "h:2101:x"
            // gives host "h" and port 2101. A host without a colon makes arr[1] throw.
            val arr = info.host.split(":")
            startNtrip(arr[0], arr[1].toInt(), info.mount, info.user, info.pass, receiver)
        }
    }

    fun subscribe(receiver: BaseConnection.Listener) {
        source?.subscribe(receiver)
    }

    /**
     * 建立或复用一个 NTRIP 连接。
     * 仅在 [source] 为 null 时新建连接，否则追加 subscriber。
     * 新建连接后将 [sourceTypeLive] 置为 "ntrip"。
     */
    fun startNtrip(
        host: String, port: Int, mount: String, user: String,
        pass: String, receiver: BaseConnection.Listener
    ) {
        if (source == null) {
            source = NtripConnection(host, port, mount, user, pass, listener)
            sourceTypeLive.postValue("ntrip")
        }
        source?.subscribe(receiver)
    }

    /** The received byte count under the name the work screen reads it by. */
    fun state(): MutableLiveData<Int> = byteCountLive

    /** 判断当前是否已存在活跃的 RTK 连接。 */
    val isConnected: Boolean
        get() = source != null

    /**
     * 建立或复用一个 qx 连接。
     *
     * [qxdss] 非空时使用 [qxdsk] / [qxdss] 创建，否则使用 [qxak] / [qxas] 创建。
     * 仅在 [source] 为 null 时新建连接，否则追加 subscriber。
     * 新建连接后将 [sourceTypeLive] 置为 "qx"。
     */
    fun startQx(
        qxak: String, qxas: String, qxdsk: String, qxdss: String?, qxid: String,
        devtype: String, receiver: BaseConnection.Listener
    ) {
        if (source == null) {
            // An empty qxdss is treated like null.
            val qx = if (qxdss != null && qxdss.length > 0) {
                DeviceTransport.Factory.createQxDss(qxdsk, qxdss, qxid, devtype, listener)
            } else {
                DeviceTransport.Factory.createQxAk(qxak, qxas, qxid, devtype, listener)
            }
            // Kept and subscribed before it starts, so a refused account clears source and reaches receiver.
            source = qx
            sourceTypeLive.postValue("qx")
            qx.subscribe(receiver)
            qx.start()
        }
        source?.subscribe(receiver)
    }

    /** 直接设置当前连接实例，替换 [source] 引用。 */
    fun setConnection(conn: BaseConnection) {
        // Receivers subscribed to the previous source stay on it. Only later subscribe calls reach
        // conn.
        source = conn
    }

    /** 从当前连接中移除一个订阅者回调。 */
    fun unsubscribe(receiver: BaseConnection.Listener) {
        source?.unsubscribe(receiver)
    }

    /** 将当前位置信息转发给连接层。 */
    fun sendPosition(
        latitude: Double, longitude: Double, altitude: Double,
        fixType: Int, satellites: Int
    ) {
        source?.sendPosition(latitude, longitude, altitude, fixType, satellites)
    }

    /**
     * 连接状态变化监听器，由具体连接实现类回调。
     *
     * - [onStateChanged]：连接建立/断开时回调；断开时将 [sourceTypeLive] 置为 null、清空连接并将计数 Live 置 0。
     * - [onData]：接收到数据字节时回调；累加 [byteCount] 并通知 [byteCountLive] 观察者。
     */
    private val listener: BaseConnection.ConnectionConfig = object : BaseConnection.ConnectionConfig {
        // Uses postValue throughout, so it may be called from connection threads. ntripStateLive
        // reads "ntrip" for any connected source type.
        override fun onStateChanged(isConnected: Boolean) {
            ntripStateLive.postValue(if (isConnected) "ntrip" else null)
            if (!isConnected) {
                sourceTypeLive.postValue(null)
                Log.d("zhangsan", "rtcm closed")
                // Clearing source lets the next start call create a fresh connection.
                source = null
                // The count restarts, so the next onData posts only the new connection's bytes.
                byteCount = 0
                byteCountLive.postValue(0)
            }
        }

        override fun onData(bytes: ByteArray) {
            // Int wraps negative after 2,147,483,647 bytes.
            byteCount += bytes.size
            byteCountLive.postValue(byteCount)
        }
    }
}
