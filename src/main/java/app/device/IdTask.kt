/*
 * Requests the drone's product info and succeeds only if a reply is stored before the retries end;
 * the returned message is always null.
 */
package app.device

import app.ids.StringIds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import app.viewmodel2.DroneModel
import app.viewmodel.ProgressTask

class IdTask : ProgressTask() {
    override suspend fun execute(): Pair<Boolean, String?> {
        postProgress(getText(StringIds.READING_ID))
        // Clearing first keeps a stale value from an earlier read from counting as this read's
        // reply.
        DroneModel.getPdtInfoLiveData().value = null
        return withContext(Dispatchers.IO) {
            var retries = 2
            // The body runs at most twice, so at most two requests and about two seconds of
            // waiting.
            while (retries-- > 0) {
                if (DroneModel.getPdtInfoLiveData().value != null) break
                DroneModel.requestPdtInfo()
                delay(1000)
            }
            (DroneModel.getPdtInfoLiveData().value != null) to null
        }
    }
}
