/*
 * Fetches a UserStatistic for the given id through the AgsNet service.
 */
package app.ags.net

import com.ixdenix.ags.model.UserStatistic

internal suspend fun getUserStatisticById(id: Long): UserStatistic = AgsNet.getService().getUserStatistic(id)
