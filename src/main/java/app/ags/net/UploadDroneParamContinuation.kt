package app.ags.net

import com.ixdenix.ags.repo.net.model.DroneParam

internal class UploadDroneParamContinuation(
    val droneNo: String,
    val paramValue: String
) {
    suspend operator fun invoke() {
        // Sends paramValue for drone droneNo as a single DroneParam record.
        AgsNet.service.addDroneParam(
            DroneParam(
                droneNo,
                paramValue
            )
        )
    }
}
