package app.connection

/**
 * A byte link the handset opens (Bluetooth, USB): bytes read go to the processor (a non-null
 * result is written back), connects and drops to the listener. A listener that is also a
 * processor reads the bytes itself.
 */
abstract class Connection(private var stateListener: ConnectionCallbacks.Listener?) {
    private var processor: ConnectionCallbacks.ByteProcessor? = stateListener as? ConnectionCallbacks.ByteProcessor

    fun setListener(listener: ConnectionCallbacks.Listener?) {
        stateListener = listener
    }

    fun setProcessor(processor: ConnectionCallbacks.ByteProcessor?) {
        this.processor = processor
    }

    abstract fun connect()

    abstract fun disconnect()

    abstract fun send(data: ByteArray)

    fun write(data: ByteArray) = send(data)

    fun open() = connect()

    fun start() = connect()

    fun stop() = disconnect()

    protected fun received(data: ByteArray) {
        processor?.onData(data)?.let { send(it) }
    }

    protected fun connectionChanged(connected: Boolean) {
        stateListener?.onConnectionChanged(connected)
    }
}
