/*
 * Uploads a route to a device and follows it through a status listener. PairRecord counts are
 * posted as progress until the two counts are equal, which completes with 1. handleResult removes
 * the listener and, for a negative code, also cancels upload_route.
 */
package app.device.task

import app.firmware.AppStrings
import app.gps.TrackStyle
import app.protocol.Device
import app.protocol.PairRecord
import app.viewmodel.CheckTask

class RouteUploadTask(
    private val device: Device,
    private val param: TrackStyle
): CheckTask() {

    private val listener={data:Any->
        when(data){
            is PairRecord->{
                // E.g. 5 of 5 completes the task; 3 of 5 only posts progress.
                if(data.first==data.second){
                    completeWith(1)
                }else{
                    postProgress(getFormattedString(AppStrings.routeUploadProgress,data.first,data.second),true)
                }
            }
        }
    }

    override fun handleResult(i: Int): Pair<Boolean, String?> {
        device.removeStatusListener(listener)
        // A negative code cancels upload_route, then reports failure with the route-upload-failed
        // text.
        return if(i<0){
            device.cancelCommand("upload_route")
            false to getString2(AppStrings.routeUploadFailed)
        }else{
            true to null
        }

    }

    override fun checkPrecondition(): Pair<Boolean, String?> {
        postProgress(getString2(AppStrings.routeUploadStart),true)
        device.addStatusListener(listener)
        // the route mode picks the upload command and its arguments
        when(param.naviType){
            // Types 2 and 3 also send height; other types send points and speed only, and points
            // must be non-null for every type.
            2->device.callCommand("upload_route_s",param.points!!,param.height,param.speed)
            3->device.callCommand("upload_route_e",param.points!!,param.height,param.speed)
            else->device.callCommand("upload_route",param.points!!,param.speed)
        }

        return true to null
    }

}
