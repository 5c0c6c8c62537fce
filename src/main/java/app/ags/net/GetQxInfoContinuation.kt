/*
 * Suspending call returning the RTK device info that AgsNet reports for a serial number.
 */
package app.ags.net

import com.ixdenix.ags.model.QxInfo

suspend fun getQxInfo(sn: String): QxInfo {
    return AgsNet.service.getRtkDevice(sn)
}
