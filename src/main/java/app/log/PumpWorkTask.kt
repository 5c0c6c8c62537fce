package app.log

import app.viewmodel.CheckTask
import app.viewmodel2.DroneModel

/**
 * Starts the monitor command before the work and stops it in handleResult; the callback maps
 * success to result code 0 and failure to -1.
 */
class PumpWorkTask(private var work: () -> Unit) : CheckTask() {
    private val resultCallback: (Boolean) -> Unit = {
        success: Boolean -> setResultCode(if (success) 0 else -1)
    }

    override fun checkPrecondition(): Pair<Boolean, String?> {
        startMonitor()
        work()
        return Pair(true, null)
    }

    override fun handleResult(resultCode: Int): Pair<Boolean, String?> {
        stopMonitor()
        return Pair(resultCode == 0, null)
    }

    fun setWork(work: () -> Unit) {
        this.work = work
    }

    private fun stopMonitor() {
        // With no active session no request is sent, so the callback never sets a result code.
        val session = DroneModel.activeDroneSession
        if (session != null) {
            session.stopMonitorCommand(resultCallback)
        }
    }

    private fun startMonitor() {
        val session = DroneModel.activeDroneSession
        if (session != null) {
            session.startMonitorCommand(resultCallback)
        }
    }
}
