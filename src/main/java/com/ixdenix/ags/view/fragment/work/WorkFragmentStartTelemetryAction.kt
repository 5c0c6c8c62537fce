/*
 * A Boolean callback where every call, with either value, starts telemetry on the active drone
 * session if one exists.
 */
package com.ixdenix.ags.view.fragment.work

import app.viewmodel2.DroneModel

object WorkFragmentStartTelemetryAction : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        onToggled(p1)
    }

    private fun onToggled(connected: Boolean) {
        DroneModel.activeDroneSession?.startTelemetry()
    }
}
