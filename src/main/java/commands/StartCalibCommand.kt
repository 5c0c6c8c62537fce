package commands

import app.viewmodel.ProgressTask
import app.viewmodel2.DroneModel
import com.ixdenix.ags.R

/**
 * The calibration page's "calib task": tells the active drone's spreader to start its calibration
 * (ECU interface command 0x16, next to the page's 0x14 / 0x15 / 0x17 commands).
 */
class StartCalibCommand : ProgressTask() {

    override suspend fun start(): Pair<Boolean, String?> {
        val drone = DroneModel.activeDrone ?: return false to getString(R.string.disconnected)
        postProgress(getString(R.string.calibrating))
        drone.setEcuInterface(0x16)
        return true to null
    }
}
