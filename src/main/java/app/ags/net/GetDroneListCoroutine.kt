package app.ags.net

import com.ixdenix.ags.model.DroneList

/**
 * The paging and droneId filter go to the server unchanged, one page per call.
 */
internal suspend fun getDroneListCoroutine(page: Int, pageSize: Int, droneId: String): DroneList =
    AgsNet.service.getDroneList(page, pageSize, droneId)
