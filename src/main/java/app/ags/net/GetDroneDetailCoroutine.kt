/*
 * Looks up the DroneDetail for the given droneSn through AgsNet.service.
 */
package app.ags.net

import com.ixdenix.ags.model.DroneDetail

internal suspend fun getDroneDetailCoroutine(droneSn: String): DroneDetail =
    AgsNet.service.getDroneDetail(droneSn)
