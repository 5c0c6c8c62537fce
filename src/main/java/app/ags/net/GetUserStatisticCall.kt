/*
 * Fetches a UserStatistic through the service's getOwnUserStatistic call, which takes no id.
 */
package app.ags.net

import com.ixdenix.ags.model.UserStatistic

internal suspend fun getOwnUserStatistic(): UserStatistic = AgsNet.getService().getOwnUserStatistic()
