/*
 * Polls for device product info and reports whether it arrived. It first clears
 * DroneModel.pdtInfoLiveData so that an earlier result cannot end the wait. On the IO dispatcher
 * it then sends the raw $PDTINFO command up to five times and calls requestDeviceInfo up to three
 * times, each 500 ms apart. Each loop stops as soon as the live data holds a value.
 */
package app.device

import app.ids.StringIds
import app.viewmodel.ProgressTask
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import app.viewmodel2.DroneModel

class PnTask : ProgressTask() {

    override suspend fun execute(): Pair<Boolean, String?> {
        postProgress(getString2(StringIds.queryingDeviceInfo))
        DroneModel.pdtInfoLiveData.value = null
        // The worst case is eight attempts with 500 ms between them, about 4 s, before failure is
        // returned. The second string of the result is always null.
        return withContext(Dispatchers.IO) {
            val cmd = "\$PDTINFO\r\n".toByteArray()
            for( i in 5 downTo 1) {
                if(DroneModel.pdtInfoLiveData.value != null) {
                    break
                }
                DroneModel.sendData(cmd)
                delay(500L)
            }
            for( i in 3 downTo 1) {
                if(DroneModel.pdtInfoLiveData.value != null) {
                    break
                }
                DroneModel.requestDeviceInfo()
                delay(500L)
            }
            // Success depends only on whether any info arrived, not on which of the two loops got
            // it.
            return@withContext (DroneModel.pdtInfoLiveData.value != null) to null
        }
    }

    override fun cancel() {
        super.cancel()
    }

}
