package com.ixdenix.ags.view.activity.drones

import android.content.Intent

// Reloads the device list once the activation screen returns.
class ActiveDeviceResultCallback(private val activity: DeviceManageActivity) : (Intent?) -> Unit {
    /**
     * data is ignored. The first page reloads even when the result carries no intent.
     */
    override fun invoke(data: Intent?) {
        activity.reloadFirstPage()
    }
}
