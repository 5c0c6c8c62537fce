/*
 * Sends the rename info to updateDroneName and ignores any result.
 */
package app.ags.net

import com.ixdenix.ags.repo.net.model.UpdateDroneNameInfo

suspend fun updateDroneNameCoroutine(info: UpdateDroneNameInfo) {
    getService().updateDroneName(info)
}
