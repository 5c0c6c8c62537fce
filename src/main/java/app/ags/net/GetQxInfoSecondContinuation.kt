/*
 * Suspending call returning RTK account info from AgsNet, which takes no arguments.
 */
package app.ags.net

import com.ixdenix.ags.model.QxInfo

suspend fun getQxInfo2(): QxInfo {
    return AgsNet.service.getRtkAccount()
}
