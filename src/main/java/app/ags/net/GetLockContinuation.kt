/*
 * Fetches the detail of the drone with this serial number from the service.
 */
package app.ags.net

import com.ixdenix.ags.model.DroneDetail

internal suspend fun getLockContinuation(droneSn: String): DroneDetail {
    return AgsNet.service.getDroneDetail(droneSn)
}
