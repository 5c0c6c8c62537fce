/*
 * Sends the SMS login info to the service and returns the user info it gives back.
 */
package app.ags.net

import com.ixdenix.ags.model.UserInfo
import com.ixdenix.ags.repo.net.model.LoginSmsInfo

internal suspend fun loginSmsContinuation(info: LoginSmsInfo): UserInfo {
    return AgsNet.service.loginBySms(info)
}
