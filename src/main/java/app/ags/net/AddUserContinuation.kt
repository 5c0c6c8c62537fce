/*
 * Suspending wrapper that forwards new-user info to the shared AgsNet service.
 */
package app.ags.net

import com.ixdenix.ags.model.AddUserInfo

suspend fun addUser(addUserInfo: AddUserInfo) {
    AgsNet.service.addUser(addUserInfo)
}
