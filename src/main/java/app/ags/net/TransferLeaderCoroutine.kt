/*
 * Hands the TransferLeaderInfo to AgsNet.service's group-leader transfer and returns nothing.
 */
package app.ags.net

import com.ixdenix.ags.repo.net.model.TransferLeaderInfo

internal suspend fun transferLeaderCoroutine(info: TransferLeaderInfo) {
    AgsNet.service.transferGroupLeader(info)
}
