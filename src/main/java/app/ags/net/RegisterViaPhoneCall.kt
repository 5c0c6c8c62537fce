/*
 * Same register request as registerViaEmail; only the caller's RegisterInfo differs.
 */
package app.ags.net

import com.ixdenix.ags.model.UserInfo
import com.ixdenix.ags.repo.net.model.RegisterInfo

internal suspend fun registerViaPhone(info: RegisterInfo): UserInfo = AgsNet.getService().register(info)
