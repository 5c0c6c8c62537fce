/*
 * Picks the active position source from the sourceType setting and republishes its fixes in
 * position. A LiveData source (drone IMU data or phone location) feeds position through
 * positionObserver. A channel (locator or base station) reports through onPosition instead. When a
 * connection comes up, the model subscribes to RtkSourceManager, forwards the corrections it
 * receives to the open channel, and sends back fixes with fix quality above zero. No source runs
 * until switchSource is called, and onCleared releases the open one.
 */
package app.viewmodel2

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import app.bluetooth.rtcm.BluetoothRtcmClient
import app.bluetooth.rtcm.Channel
import app.config2.ParamStore
import app.connection.BaseConnection
import app.gps.SampleStats
import app.guide.LocationLiveData
import app.log.QxHelper
import app.protocol.RtcmStation
import app.protocol.VersionInfo

/**
 * 用于选择与管理定位数据来源
 *
 * 数据来源，drone/phone/locator/bs
 * phone: 手机定位
 * drone：无人机
 * locator: 定位器
 */

class PositionViewModel(app: Application) : AndroidViewModel(app),
    RtcmStation.RtcmListener, BaseConnection.Listener {
    private val positionLive = MutableLiveData<SampleStats?>()
    private val connectedLive = MutableLiveData<Boolean>()
    private var positionSource: LiveData<SampleStats?>? = null
    private var locationSource: Channel? = null
    private val settings = ParamStore(getApplication())
    val connected: MutableLiveData<Boolean>
        get() = connectedLive

    private val positionObserver = Observer<SampleStats?> {
        positionLive.postValue(it)
    }

    val position: MutableLiveData<SampleStats?>
        get() = positionLive

    /**
     * A uri such as galbedex*X opens a Bluetooth client for X with this model as listener; any
     * other prefix gives no source. A uri that is exactly galbedex has no second part, so parts[1]
     * throws.
     */
    private fun createSource(uri: String): Channel? {
        val parts = uri.split("*")
        return if (parts[0] == "galbedex") {
            BluetoothRtcmClient(parts[1], this)
        } else {
            null
        }
    }

    /**
     * Reuses an existing RtkSourceManager connection by subscribing; otherwise it fetches account
     * info through QxHelper and connects with it.
     */
    private fun checkQx() {
        if (RtkSourceManager.isConnected) {
            RtkSourceManager.subscribe(this)
        } else {
            QxHelper.checkQxInfo("0") { info ->
                RtkSourceManager.connectByInfo(info, this)
            }
        }
    }

    private fun unregister() {
        RtkSourceManager.unsubscribe(this)
    }

    /** 根据设置，切换主定位源 **/
    fun switchSource() {
        // Tears down the old source before building a new one, so two sources never feed position
        // at once. Posting null clears the previous source's last fix.
        positionSource?.removeObserver(positionObserver)
        locationSource?.close()
        locationSource = null
        positionLive.postValue(null)
        positionSource = when (settings.sourceType) {
            "drone" -> Transformations.map(DroneModel.imuInfo) {
                it.toDataBlock()
            }

            "phone" -> LocationLiveData.create(
                getApplication(),
                true,
                settings.goodAccuracy
            )

            "locator" -> {
                // Channel sources report through callbacks, so this branch sets locationSource and
                // leaves positionSource null.
                if (!settings.locator.isBlank())
                    locationSource = createSource(settings.locator)
                null
            }

            "bs" -> {
                if (settings.bsAddress.contains(":")) {
                    locationSource = RtcmStation(settings.bsAddress, this, true)
                    null
                } else null
            }

            else -> null
        }
        // LiveData requires this call on the main thread. The observer stays attached until the
        // next switchSource or onCleared removes it.
        positionSource?.observeForever(positionObserver)
    }


    override fun onCleared() {
        super.onCleared()
        positionSource?.removeObserver(positionObserver)
        locationSource?.close()
        RtkSourceManager.unsubscribe(this)
    }

    override fun onPacket(data: Any) {
    }

    override fun onRtcm(rtcm: ByteArray) {
    }

    override fun onRawData(version: VersionInfo) {
    }

    /**
     * Corrections go only to an open channel; without one they are dropped.
     */
    override fun onRtcmData(rtcm: ByteArray) {
        locationSource?.sendRtcm(rtcm)
    }

    override fun onMessage(message: String?) {

    }

    override fun onConnectionChanged(connected: Boolean) {
        connectedLive.postValue(connected)
        if (connected) {
            checkQx()
        } else {
            unregister()
        }
    }

    override fun onPosition(pos: SampleStats) {
        positionLive.postValue(pos)
        // Sends latitude, longitude, altitude, info.type (1 if null) and svNum (10 if null), in
        // that order.
        if (pos.fixQuality > 0) {
            val lastPoint = pos.lat
            val acc = pos.lon
            val quality = pos.altitude
            val rtcmAge = pos.info.type ?: 1
            val numSat = pos.info.svNum ?: 10
            RtkSourceManager.sendPosition(lastPoint, acc, quality, rtcmAge, numSat)
        }
    }

}
