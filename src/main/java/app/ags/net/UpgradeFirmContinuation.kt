/*
 * Copies the upgrade-info response for a device id into a new mutable map.
 */
package app.ags.net

suspend fun upgradeFirm(deviceId: String?): Map<String, Any>? {
    val ret = mutableMapOf<String, Any>()
    val firmInfo = AgsNet.service.getUpgradeInfo(deviceId)
    firmInfo.forEach { (k, v) -> ret[k] = v }
    return ret
}
