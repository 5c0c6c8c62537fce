/*
 * Sends a track to the drone. For naviType 1 it first applies the navigation properties, then
 * uploads the route, then goes to the break point if the drone has one. Each step runs as a child
 * task, and the first failed step ends the sequence.
 */
package app.rtk.task

import app.device.task.ListenBlockTask
import app.device.task.RouteUploadTask
import app.gps.TrackStyle
import app.res.AppStrings
import app.viewmodel.ProgressTask
import app.viewmodel2.DroneObject

class RouteTask(val drone: DroneObject, val param: TrackStyle) : ProgressTask() {
    override suspend fun execute(): Pair<Boolean, String?> {
        // Any mode other than 1 uploads the route right away
        if (param.naviType != 1) {
            return startChild(RouteUploadTask(drone, param))
        }
        showMessage(getString2(AppStrings.routePrepareMessage))
        return if (startChild(ListenBlockTask(drone) {
                drone.setNaviProperties2(param)
            }).first) {
            val r = startChild(RouteUploadTask(drone, param))
            if (!r.first) {
                // The upload's own result, including its message, is passed through unchanged.
                r
            } else if (drone.hasBreakPoint()) {
                if (startChild(ListenBlockTask(drone) { drone.gotoBreakPoint() }).first) {
                    true to null
                } else {
                    false to getString2(AppStrings.routeFailedMessage)
                }
            } else {
                true to null
            }
        } else {
            false to getString2(AppStrings.routeFailedMessage)
        }

    }
}
