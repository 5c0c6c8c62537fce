/*
 * The takeoff callback sends takeoff to the drone, lets the hosting FlightAutoActivity be left,
 * then marks the fragment's view model route closed, in that order.
 */
package com.ixdenix.ags.view.fragment.work

import com.ixdenix.ags.view.activity.FlightAutoActivity
import app.viewmodel2.DroneObject

class WorkFragmentTakeOffAction(private val drone: DroneObject, private val fragment: WorkFragment) : () -> Unit {
    override fun invoke() {
        onCall()
    }

    private fun onCall() {
        drone.takeOff2()
        (fragment.activity as FlightAutoActivity).allowLeave()
        fragment.vm.routeClosed = true
    }
}
