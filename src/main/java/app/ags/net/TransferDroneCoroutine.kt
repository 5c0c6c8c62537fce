/*
 * Passes the TransferDroneInfo unchanged to AgsNet.service and returns no result.
 */
package app.ags.net

import com.ixdenix.ags.repo.net.model.TransferDroneInfo

internal suspend fun transferDroneCoroutine(info: TransferDroneInfo) {
    AgsNet.service.transferDrone(info)
}
