/*
 * Sends the name info for the given id to the service's updateZzDroneName call.
 */
package app.ags.net

import com.ixdenix.ags.repo.net.model.UpdateZzDroneNameInfo

suspend fun updateZzDroneNameCoroutine(id: String, name: UpdateZzDroneNameInfo) {
    AgsNet.service.updateZzDroneName(id, name)
}
