/*
 * Connects to an RTCM station at a Bluetooth address and, on the first position with fix quality
 * of at least 2, either rejects it as too far from the target or sends the target coordinates to
 * the station. checkPrecondition must run first, since it creates the station the callbacks use;
 * onPosition picks a result code and handleResult disconnects and maps that code to a message.
 */
package app.rtk.task

import app.data.GeoUtils
import app.data.GeoUtils.LatLngAlt
import app.gps.SampleStats
import app.ids.StringIds
import app.protocol.RtcmStation
import app.protocol.VersionInfo
import app.viewmodel.CheckTask

class RtkStationTask(
    private val btAddress: String,
    private val target: LatLngAlt) : CheckTask(), RtcmStation.RtcmListener {
    private lateinit var station: RtcmStation
    private var state = 10

    override fun onRawData(version: VersionInfo) { }

    override fun onPosition(pos: SampleStats) {
        if (state < 0) {
            completeWith(1)
            return
        }
        // A fixQuality below 2 gives no usable position, so wait for the next callback.
        if (pos.fixQuality < 2) {
            return
        } else {
            // A lat/lon more than 10 from the target fails with code 2. The position is sent only
            // when the lat/lon is within range.
            if(GeoUtils.geodesicDistance(pos.lat, pos.lon, target.lat, target.lon) > 10) {
                completeWith(2)
            } else {
                // The target position, not the measured one, is sent once the distance check
                // passes, and code 3 then completes the task.
                station.sendPosition(target.lat, target.lon, target.height)
                completeWith(3)
            }
        }
    }

    override fun onRtcm(rtcm: ByteArray) { }

    override fun onText(s: String) { }

    override fun onConnectionChanged(active: Boolean) {
        if (active) {
            station.stopStream()
        } else {
            station.disconnect()
        }
    }

    /**
     * Codes 1 and 2 fail, code 3 succeeds with a message, and any other code succeeds with no
     * message; the station is disconnected in every case.
     */
    override fun handleResult(code: Int): Pair<Boolean, String?> {
        station.disconnect()
        return when(code) {
            1 -> Pair(false, getString(StringIds.Rtk_Station_Failed_ID))
            2 -> Pair(false, getString(StringIds.Rtk_Station_Too_Far_ID))
            3 -> Pair(true, getString(StringIds.Rtk_Station_Position_Set_ID))
            else -> Pair(true, null)
        }
    }

    override fun onPacket(p: Any) { }

    override fun checkPrecondition(): Pair<Boolean, String?> {
        showMessage(getString(StringIds.Rtk_Station_Checking_ID))
        station = RtcmStation(this.btAddress, this)
        return Pair(true, null)
    }
}
