/*
 * Forwards a device string to the AgsNet service's activateDrone request.
 */
package app.ags.net

/**
 * 终端激活
 */
internal suspend fun activeDrone(device: String) {
    AgsNet.getService().activateDrone(device)
}
