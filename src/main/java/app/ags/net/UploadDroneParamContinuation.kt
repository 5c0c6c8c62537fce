package app.ags.net

import com.ixdenix.ags.repo.net.model.DroneParam

internal class UploadDroneParamContinuation(
    val paramName: String,
    val paramText: String
) {
    suspend operator fun invoke() {
        // Sends paramText under the name paramName as a single DroneParam record.
        AgsNet.service.addDroneParam(
            DroneParam(
                paramName,
                paramText
            )
        )
    }
}
