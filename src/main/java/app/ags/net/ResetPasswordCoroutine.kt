/*
 * Sends the held LoginInfo to AgsNet.service.resetPassword; nothing is returned.
 */
package app.ags.net

import com.ixdenix.ags.repo.net.model.LoginInfo

internal class ResetPasswordCoroutine(private val info: LoginInfo) {
    suspend fun run() {
        AgsNet.service.resetPassword(info)
    }
}
