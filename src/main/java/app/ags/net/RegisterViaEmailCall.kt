/*
 * Sends RegisterInfo to the service's register request, the same one registerViaPhone uses.
 */
package app.ags.net

import com.ixdenix.ags.model.UserInfo
import com.ixdenix.ags.repo.net.model.RegisterInfo

internal suspend fun registerViaEmail(info: RegisterInfo): UserInfo = AgsNet.getService().register(info)
