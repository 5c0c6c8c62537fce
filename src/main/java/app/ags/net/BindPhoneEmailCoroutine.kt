/*
 * Passes the held BindInfo to AgsNet.service.bindPhoneEmail and returns the UserInfo that the call
 * yields.
 */
package app.ags.net

import com.ixdenix.ags.model.UserInfo
import com.ixdenix.ags.repo.net.model.BindInfo

internal class BindPhoneEmailCoroutine(private val info: BindInfo) {
    suspend fun run(): UserInfo {
        return AgsNet.service.bindPhoneEmail(info)
    }
}
