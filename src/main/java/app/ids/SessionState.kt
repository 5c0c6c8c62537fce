package app.ids

import com.ixdenix.ags.model.UserInfo

object SessionState {

    var latestV9FmuFirmware = 0
    var latestRadarFirmware = 0
    var latestV9FrontRadarFirmware = 0
    var rtcmType = 0
    var labelColor = 0
    var opacity = 0
    var shouldAnimate = false
    var latestFcuFirmware = 0
    var endX = 0
    var user: UserInfo? = null
    var starting = false
    var latestV9PmuFirmware = 0
    var translationX = 0
    var translationY = 0
    var latestV9BackRadarFirmware = 0
    var enabled = true
    var text = ""
    /** True while the network is up: AgsNet then calls the server, else the local store. */
    var networkAvailable = false
    /** The flavour's label ("vk"), sent with log uploads. */
    var flavor = ""
    /** The newest app version code the server announced. */
    var latestVersionCode = 0
    var firmwareNoticeShown = false
    var latestImuFirmware = 0
    var latestFrontRadarFirmware = 0
    var latestBackRadarFirmware = 0
    var latestV9RadarFirmware = 0

    fun isSpea(): Boolean = flavor == "spea"

    /** The group (team) the user works in now, which new fields belong to. */
    fun currentGroupId(): Long? = app.viewmodel2.DroneModel.currentGroupId
}
