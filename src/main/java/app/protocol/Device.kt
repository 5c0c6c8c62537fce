/*
 * Keeps two listener lists on a device, one for records and one for Boolean command results, and
 * delivers every notification on the main thread. Subclasses feed these lists through
 * notifyListeners and notifyStatus, and they implement callCommand and cancelCommand. Deferred add
 * or remove steps wait in pendingActions and apply only after the next delivery of either kind.
 * FirmwareStream builds firmware upload from these same pieces.
 */
package app.protocol

import android.os.Handler
import android.os.Looper
import app.firmware.Upgradable
import java.io.InputStream

abstract class Device {

    /**
     * Each guarded by its own lock; pendingActions is only touched through the deferred
     * paths.
     */
    private val listeners = mutableListOf<(Any) -> Unit>()
    /**
     * Deferred steps are kept in call order and run on the main thread after the next
     * notification. A listener added deferred hears nothing until some later packet or status goes
     * out.
     */
    private val pendingActions = mutableListOf<() -> Unit>()

    /** The screens' thread: listeners hear there, as LiveData observers do, whatever thread the link reads on. */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Callable from any thread. On the main thread, every listener present at dispatch hears the
     * packet in registration order, and queued deferred changes run afterwards.
     */
    protected fun notifyListeners(packet: Any) {
        main.post {
            // a copy: on the main thread a listener's own task may end and remove it mid-dispatch
            synchronized(listeners) {
                listeners.toList().forEach { they ->
                    they.invoke(packet)
                }
            }
            // Deferred changes that a listener makes during this dispatch apply here, after every
            // listener has heard the packet.
            runPendingActions()
        }
    }

    /**
     * Without deferred the listener joins at once; with it, joining waits for the next
     * pending-action pass. The list keeps duplicates, so adding the same listener twice means
     * hearing each packet twice.
     */
    fun startDataMonitor(listener: (Any) -> Unit, deferred: Boolean = false) {
        if (deferred) {
            synchronized(pendingActions) {
                pendingActions.add {
                    synchronized(listeners) { listeners.add(listener) }
                }
            }
        } else {
            synchronized(listeners) {
                listeners.add(listener)
            }
        }
    }

    /**
     * Removes one occurrence, matched by lambda identity, so pass the same instance that was
     * added; an unknown listener is ignored.
     */
    fun stopDataMonitor(listener: (Any) -> Unit, deferred: Boolean = false) {
        if (deferred) {
            synchronized(pendingActions) {
                pendingActions.add {
                    synchronized(listeners) { listeners.remove(listener) }
                }
            }
        } else {
            synchronized(listeners) {
                listeners.remove(listener)
            }
        }
    }

    /**
     * The queue is swapped out under its lock and run outside it, so an action queued while these
     * run waits for the next pass.
     */
    private fun runPendingActions() {
        val actions = synchronized(pendingActions) {
            pendingActions.toList().also { pendingActions.clear() }
        }
        actions.forEach { action -> action() }
    }

    private val statusListeners = mutableListOf<(Boolean) -> Unit>()

    /**
     * Posts in the same way as notifyListeners, for the Boolean list. It drains the same
     * pendingActions, so deferred record-listener changes also apply after a status.
     */
    protected fun notifyStatus(status: Boolean) {
        main.post {
            synchronized(statusListeners) {
                statusListeners.toList().forEach { listener ->
                    listener.invoke(status)
                }
            }
            runPendingActions()
        }
    }

    fun startMonitorCommand(listener: (Boolean) -> Unit, deferred: Boolean = false) {
        if (deferred) {
            synchronized(pendingActions) {
                pendingActions.add {
                    synchronized(statusListeners) { statusListeners.add(listener) }
                }
            }
        } else {
            synchronized(statusListeners) {
                statusListeners.add(listener)
            }
        }
    }

    fun stopMonitorCommand(listener: (Boolean) -> Unit, deferred: Boolean = false) {
        if (deferred) {
            synchronized(pendingActions) {
                pendingActions.add {
                    synchronized(statusListeners) { statusListeners.remove(listener) }
                }
            }
        } else {
            synchronized(statusListeners) {
                statusListeners.remove(listener)
            }
        }
    }

    // The forms callers use: a (Boolean) listener hears command results (startMonitorCommand),
    // an (Any) listener hears the records (startDataMonitor).
    fun addListener(listener: (Boolean) -> Unit) = startMonitorCommand(listener)

    fun removeListener(listener: (Boolean) -> Unit) = stopMonitorCommand(listener)

    /**
     * JvmName keeps the (Any) overloads apart on the JVM, where both lambda parameter types erase
     * to Function1.
     */
    @JvmName("addDataListener")
    fun addListener(listener: (Any) -> Unit) = startDataMonitor(listener)

    @JvmName("removeDataListener")
    fun removeListener(listener: (Any) -> Unit) = stopDataMonitor(listener)

    fun addStatusListener(listener: (Boolean) -> Unit) = startMonitorCommand(listener)

    fun removeStatusListener(listener: (Boolean) -> Unit) = stopMonitorCommand(listener)

    @JvmName("addDataStatusListener")
    fun addStatusListener(listener: (Any) -> Unit) = startDataMonitor(listener)

    @JvmName("removeDataStatusListener")
    fun removeStatusListener(listener: (Any) -> Unit) = stopDataMonitor(listener)

    fun subscribe(listener: (Boolean) -> Unit) = startMonitorCommand(listener)

    fun unsubscribe(listener: (Boolean) -> Unit) = stopMonitorCommand(listener)

    @JvmName("subscribeData")
    fun subscribe(listener: (Any) -> Unit) = startDataMonitor(listener)

    @JvmName("unsubscribeData")
    fun unsubscribe(listener: (Any) -> Unit) = stopDataMonitor(listener)

    fun registerCallback(listener: (Boolean) -> Unit) = startMonitorCommand(listener)

    fun unregisterCallback(listener: (Boolean) -> Unit) = stopMonitorCommand(listener)

    @JvmName("registerCallbackData")
    fun registerCallback(listener: (Any) -> Unit) = startDataMonitor(listener)

    @JvmName("unregisterCallbackData")
    fun unregisterCallback(listener: (Any) -> Unit) = stopDataMonitor(listener)

    fun addMessageListener(listener: (Boolean) -> Unit) = startMonitorCommand(listener)

    fun removeMessageListener(listener: (Boolean) -> Unit) = stopMonitorCommand(listener)

    @JvmName("addMessageListenerData")
    fun addMessageListener(listener: (Any) -> Unit) = startDataMonitor(listener)

    @JvmName("removeMessageListenerData")
    fun removeMessageListener(listener: (Any) -> Unit) = stopDataMonitor(listener)

    fun addConnectionListener(listener: (Boolean) -> Unit) = startMonitorCommand(listener)

    fun removeConnectionListener(listener: (Boolean) -> Unit) = stopMonitorCommand(listener)

    @JvmName("addConnectionListenerData")
    fun addConnectionListener(listener: (Any) -> Unit) = startDataMonitor(listener)

    @JvmName("removeConnectionListenerData")
    fun removeConnectionListener(listener: (Any) -> Unit) = stopDataMonitor(listener)

    /**
     * Each call gives a new stream bound to streamId.
     */
    fun createStream(streamId: Int): Upgradable {
        return FirmwareStream(streamId)
    }

    abstract fun cancelCommand(text: String)

    abstract fun callCommand(command: String, vararg params: Any?)

    private inner class FirmwareStream(private val streamId: Int) : Upgradable {
        private var progressListener: ((Int, Int) -> Unit)? = null

        // Turns upload records into a percent and a kind flag: 0 for PairRecord and 1 for
        // SlotRecord. Integer division truncates, e.g. 37 of 120 gives 3700/120 = 30.
        private val progressCallback: (Any) -> Unit = { p ->
            if (p is PairRecord) {
                progressListener?.invoke((p.first*100/p.second), 0)
            }
            if (p is SlotRecord) {
                progressListener?.invoke((p.slot*100/p.value), 1)
            }
        }

        // Registers the shared callback immediately. Calling this twice adds it twice, and then
        // two clears are needed, since removal takes one occurrence.
        override fun setProgressListener(callback: Function2<Int, Int, Unit>) {
            progressListener = callback
            startDataMonitor(progressCallback, false)
        }

        override fun finishUpload() {
            cancelCommand("upload_firmware")
        }

        // The argument is not compared: this detaches the shared callback and drops whatever
        // listener was set.
        override fun clearProgressListener(callback: Function2<Int, Int, Unit>) {
            stopDataMonitor(progressCallback, false)
            progressListener = null
        }

        // The upload is an upload_firmware command carrying streamId and the stream; finishUpload
        // cancels by that command name.
        override fun sendStream(inp: InputStream) {
            callCommand("upload_firmware",  streamId, inp)
        }
    }
}
