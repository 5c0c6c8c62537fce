/*
 * A callback that calls land2 on the drone passed to it each time it is invoked.
 */
package com.ixdenix.ags.view.fragment.work

import app.viewmodel2.DroneObject

class WorkFragmentLandAction(private val drone: DroneObject) : () -> Unit {
    override fun invoke() {
        drone.land2()
    }
}
