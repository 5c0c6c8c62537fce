/*
 * A callback that calls goHome2 on the drone passed to it each time it is invoked.
 */
package com.ixdenix.ags.view.fragment.work

import app.viewmodel2.DroneObject

class WorkFragmentGoHomeAction(private val drone: DroneObject) : () -> Unit {
    override fun invoke() {
        drone.goHome2()
    }
}
