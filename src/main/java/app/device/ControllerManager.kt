/*
 * Opens a USB or Bluetooth link to a handheld controller and works out which protocol it speaks.
 * Once the link reports connected, every chunk handed to passThrough is fed at once to a Galbedex
 * router, a SiYi router and a generic MAVLink output. The first detector to see a parameter value
 * makes its router the activeController and drops the others, and a timer falls back to the
 * generic output if none does. Outgoing link traffic and commands go through activeController, and
 * every router writes its bytes back through write() to the open connection.
 */
package app.device

import android.content.Context
import android.util.Log
import app.bluetooth.BluetoothScanner
import app.config2.ConnectionConfig
import app.connection.BluetoothConnection
import app.connection.Connection
import app.connection.ConnectionCallbacks
import app.connection.Poller
import app.data.LogFile
import app.ids.StringIds
import app.log.EventBus
import app.timer.Timers
import app.util.MavlinkConnection
import app.util.MavlinkOutput
import app.util.Protocol
import app.util.SiyiProtocol
import java.util.Timer
import java.util.TimerTask

class ControllerManager(listener: MavlinkConnection.ParamStore) :
    DeviceBase(listener),
    ConnectionCallbacks.ByteWriter,
    ConnectionCallbacks.ByteProcessor,
    ConnectionCallbacks.Listener {

    private var connection: Connection? = null
    /**
     * Target of sendToLink, handleCommand, pauseRouter and resumeRouter; set to genericLink when
     * scanning starts and replaced by the winning router once a controller type is recognised.
     */
    private var activeController: MavlinkConnection? = null
    private var mavlinkRouter: Protocol? = null
    private var siyiLink: SiyiProtocol? = null
    private lateinit var config: ConnectionConfig
    private lateinit var appContext: Context
    private var deviceName: String = ""
    private var scanTimer: Timer? = null

    /**
     * Passes raw data up but swallows parameter values, so the generic output never takes part in
     * detection and never reports parameters.
     */
    private val forwarder: MavlinkConnection.ParamStore = ControllerDataForwarder(listener)
    /**
     * Each detector holds the manager so it can switch activeController and release the losing
     * routers.
     */
    private val siyiDetector: MavlinkConnection.ParamStore = SiyiDetector(listener, this)
    private val galbedexDetector: MavlinkConnection.ParamStore = GalbedexDetector(listener, this)
    private var genericLink: MavlinkOutput? = MavlinkOutput(this, forwarder)

    private fun openDevice(ctx: Context, type: String, addr: String) {
        appContext = ctx.applicationContext
        deviceName = addr
        config = ConnectionConfig(appContext)
        // USB ignores addr and polls through Poller; any other type is treated as Bluetooth, and
        // the listener is told the link is connecting (value 1) before the connection is built.
        connection = if (type == "usb") Poller(appContext, this)
        else {
            listener.onParamValue("connection", 1)
            BluetoothConnection(addr, this)
        }
        connection?.connect()
        connection?.setListener(this)
    }

    /**
     * Cancels the scan timer and nulls every candidate router except the one passed in, so a null
     * argument clears all three. A nulled router stops receiving bytes in passThrough, and the
     * detectors read a null partner as meaning the choice is already made.
     */
    private fun releaseController(except: ConnectionCallbacks.ByteProcessor?) {
        scanTimer?.cancel()
        if (mavlinkRouter != except) mavlinkRouter = null
        if (siyiLink != except) siyiLink = null
        if (genericLink != except) genericLink = null
    }

    private fun logFound(name: String) {
        Log.d("devlog", "found $name controller")
        scanTimer?.cancel()
    }

    private fun startScanning() {
        scanTimer?.cancel()
        // Fresh routers are built on every connect, so a reconnect runs detection again from
        // scratch.
        mavlinkRouter = Protocol(this, galbedexDetector).also { it.resumeRouter() }
        siyiLink = SiyiProtocol(this, siyiDetector).also { it.resumeRouter() }
        if (genericLink == null) genericLink = MavlinkOutput(this, forwarder)
        activeController = genericLink
        Log.d("devlog", "looking for Galbedex/SiYi controller")
        val t = Timers.create(null, false)
        val task: TimerTask = object : TimerTask() {
            override fun run() {
                Log.d("devlog", "found nothing")
                // Locks on the manager, not the TimerTask, so the fallback cannot interleave with
                // a detector switching controllers.
                synchronized(this@ControllerManager) { releaseController(genericLink) }
            }
        }
        // The first check fires 2 s after connect and would repeat every 10 s. Because
        // releaseController cancels the timer on that first run, it fires once unless a detector
        // cancels it first.
        t.schedule(task, 2000, 10000)
        scanTimer = t
    }

    override fun sendToLink(sysid: Int, data: ByteArray) {
        activeController?.sendToLink(sysid, data)
    }

    override fun onConnectionChanged(state: Boolean) {
        if (state) {
            config.saveDevice(deviceName)
            startScanning()
        }
        // Reports 2 when up and 0 when down, after scanning has already been set up.
        listener.onParamValue("connection", if (state) 2 else 0)
        val voiceId = if (state) StringIds.connected else StringIds.disconnected
        EventBus.postVoice(appContext.getString(voiceId))
    }

    override fun onAttach(ctx: Context) {
        val cfg = ConnectionConfig(ctx)
        // Reconnects only for USB, or for a non-empty saved Bluetooth address while Bluetooth is
        // on; any existing connection is dropped first.
        if (cfg.connectionType() == "usb" || (cfg.savedDevice() != "" && BluetoothScanner.isBluetoothEnabled())) {
            connection?.disconnect()
            openDevice(ctx, cfg.connectionType(), cfg.savedDevice())
        }
    }

    override fun onDetach() {
        connection?.disconnect()
        releaseController(null)
    }

    /**
     * Fans each incoming chunk out to whichever candidates are still non-null and always returns
     * null.
     */
    override fun passThrough(data: ByteArray): ByteArray? {
        mavlinkRouter?.passThrough(data)
        siyiLink?.passThrough(data)
        genericLink?.passThrough(data)
        return null
    }

    override fun onConnect(ctx: Context, type: String, addr: String) {
        connection?.disconnect()
        openDevice(ctx, type, addr)
    }

    override fun handleCommand(msg: String, arg: String) {
        activeController?.handleCommand(msg, arg)
    }

    override fun pauseRouter() { activeController?.pauseRouter() }
    override fun resumeRouter() { activeController?.resumeRouter() }
    override fun write(data: ByteArray) { connection?.send(data) }

    private class SiyiDetector(
        private val listener: MavlinkConnection.ParamStore,
        private val owner: ControllerManager
    ) : MavlinkConnection.ParamStore {
        override fun onRawData(sysid: Int, data: ByteArray) { listener.onRawData(sysid, data) }
        override fun onParamValue(name: String, value: Any) {
            synchronized(owner) {
                // A non-null Galbedex router means no controller has been chosen yet. After either
                // detector wins or the timer fires it is null and this branch is skipped, so only
                // the first detection counts.
                if (owner.mavlinkRouter != null) {
                    owner.logFound("SiYi")
                    DeviceFeatures.select("siyi")
                    LogFile.write("found siyi controller")
                    owner.activeController = owner.siyiLink!!
                    owner.releaseController(owner.siyiLink)
                }
            }
            // The value is forwarded whether or not a switch happened.
            listener.onParamValue(name, value)
        }
    }

    private class GalbedexDetector(
        private val listener: MavlinkConnection.ParamStore,
        private val owner: ControllerManager
    ) : MavlinkConnection.ParamStore {
        override fun onRawData(sysid: Int, data: ByteArray) { listener.onRawData(sysid, data) }
        override fun onParamValue(name: String, value: Any) {
            synchronized(owner) {
                // Mirrors SiyiDetector: a non-null SiYi link is the sign that scanning is still
                // open.
                if (owner.siyiLink != null) {
                    owner.logFound("galbedex")
                    DeviceFeatures.select("galbedex")
                    LogFile.write("found galbedex controller")
                    owner.activeController = owner.mavlinkRouter!!
                    owner.releaseController(owner.mavlinkRouter)
                }
            }
            listener.onParamValue(name, value)
        }
    }

    private class ControllerDataForwarder(private val listener: MavlinkConnection.ParamStore) :
        MavlinkConnection.ParamStore {
        override fun onRawData(sysid: Int, data: ByteArray) { listener.onRawData(sysid, data) }
        override fun onParamValue(name: String, value: Any) { /* no-op */ }
    }
}
