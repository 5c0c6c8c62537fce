/*
 * Suspending wrapper that sends drone info for a tftz id to AgsNet.
 */
package app.ags.net

import com.ixdenix.ags.repo.net.model.TftzAddDrone

suspend fun addTftzDrone(tftzId: Long, droneInfo: TftzAddDrone) {
    AgsNet.service.addTftzDrone(tftzId, droneInfo)
}
