/*
 * Wraps a Poller as a BaseConnection: construction starts polling, and each connect event updates
 * the status LiveData and installs a processor forwarding received bytes to send.
 */
package app.session

import android.content.Context
import app.connection.BaseConnection
import app.connection.ConnectionCallbacks
import app.connection.Poller

class DataSession(
    private val app: Context,
    private val intervalMs: Int,
    private val maxRetries: Int,
    config: BaseConnection.ConnectionConfig
) : BaseConnection(config) {
    private var connection: Poller? = null

    private inner class DataReceiver : ConnectionCallbacks.ByteProcessor {
        override fun onData(data: ByteArray): ByteArray? {
            send(data)
            return null
        }
    }

    /**
     * Kotlin runs this before receiver below is initialised; the listener reads receiver only when
     * it fires.
     */
    init {
        connect()
    }

    private val receiver = DataReceiver()

    /**
     * Each call replaces the Poller that close stops.
     */
    fun connect() {
        connection = Poller(app, object : ConnectionCallbacks.Listener {
            override fun onConnectionChanged(connected: Boolean) {
                statusLiveData().update(connected)
                if (connected) {
                    connection?.setProcessor(receiver)
                }
            }
        }, intervalMs, maxRetries)
        connection!!.start()
    }

    override fun close() {
        connection?.stop()
    }
}
