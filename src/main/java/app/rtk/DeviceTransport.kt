package app.rtk

import app.connection.BaseConnection
import com.qxwz.sdk.core.IRtcmSDKCallback
import com.qxwz.sdk.core.RtcmSDKManager

/**
 * Corrections from the qx account (its SDK), by a device key/secret (dsk/dss) or an app
 * key/secret (ak/as) and the device id. A refused account is reported to the subscribers.
 */
class DeviceTransport private constructor(
    key: String, secret: String, deviceId: String, deviceType: String, config: ConnectionConfig
) : BaseConnection(config), IRtcmSDKCallback {
    private val sdk = RtcmSDKManager(key, secret, deviceId, deviceType, this)

    /** Opens the account: its answer reaches the subscribers and the config, so subscribe first. */
    fun start() = sdk.start()

    override fun onAuth(code: Int, message: String?) {
        if (code != 0) message(message)
        statusLiveData().update(code == 0)
    }

    override fun onData(rtcm: ByteArray) = send(rtcm)

    override fun sendPosition(latitude: Double, longitude: Double, altitude: Double, fixType: Int, satellites: Int) {
        sdk.sendGGA(gga(latitude, longitude, altitude, fixType, satellites))
    }

    override fun close() {
        sdk.stop()
        statusLiveData().update(false)
    }

    companion object Factory {
        fun createQxDss(qxdsk: String, qxdss: String, qxid: String, devtype: String, config: ConnectionConfig) =
            DeviceTransport(qxdsk, qxdss, qxid, devtype, config)

        fun createQxAk(qxak: String, qxas: String, qxid: String, devtype: String, config: ConnectionConfig) =
            DeviceTransport(qxak, qxas, qxid, devtype, config)
    }
}
