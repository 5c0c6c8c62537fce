/*
 * Passes the droneIds string unchanged to getDroneStatus and returns its list.
 */
package app.ags.net

import com.ixdenix.ags.model.DroneStatus

suspend fun getDroneStatusCoroutine(droneIds: String): List<DroneStatus> {
    return getService().getDroneStatus(droneIds)
}
