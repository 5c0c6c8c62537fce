package com.ixdenix.ags.view.activity

import android.os.Looper
import androidx.lifecycle.LiveData
import app.config2.DevicePrefs
import app.device.DeviceFeatures
import app.viewmodel2.DroneModel
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInDrone
import java.time.Duration

/**
 * DroneModel's link opened to a stand-in drone on free loopback ports, as AgsApp opens the saved link. DroneModel
 * outlives each test, so what an earlier test left in it goes first: LiveData posts pending under that test's looper
 * (they would hold those LiveData for good), drone sessions whose queued writes wait on timers its reset cleared,
 * and the link state and break point they reported.
 */
object StandInLink {
    fun connect(): StandInDrone {
        // posts still pending under this test's looper are delivered, not dropped
        shadowOf(Looper.getMainLooper()).idle()
        val pending = LiveData::class.java.getDeclaredField("mPendingData").apply { isAccessible = true }
        val notSet = LiveData::class.java.getDeclaredField("NOT_SET").apply { isAccessible = true }.get(null)
        for (f in DroneModel::class.java.declaredFields) {
            f.isAccessible = true
            (f.get(DroneModel) as? LiveData<*>)?.let { pending.set(it, notSet) }
        }
        // AgsApp has opened the handset's link with its saved settings: it is closed (its UDP socket freed) first.
        DroneModel.disconnectController()
        (DroneModel::class.java.getDeclaredField("sessions").apply { isAccessible = true }.get(DroneModel) as MutableMap<*, *>).clear()
        DroneModel::class.java.getDeclaredField("activeDroneSession").apply { isAccessible = true }.set(DroneModel, null)
        DroneModel.droneConnectedLiveData.value = false
        DroneModel.breakPoint().value = null
        Thread.sleep(200)
        val (port, appPort) = List(2) { java.net.DatagramSocket(0).use { it.localPort } }
        val drone = StandInDrone(port, appPort).start()
        val context = RuntimeEnvironment.getApplication()
        DevicePrefs(context).apply { linkAddress = "127.0.0.1"; linkPort = port; localPort = appPort }
        DroneModel.controller = DeviceFeatures.createController(DroneModel)
        DroneModel.startSessionAlt(context)
        assertTrue("the stand-in drone is heard", waitWithTimers { DroneModel.isConnected && DroneModel.activeDroneSession != null })
        return drone
    }

    /**
     * Idles the main looper in 50 ms steps of its clock, so the link's timers (resends, the watchdog) run, until
     * [done] holds (10 s at most); false when it never does.
     */
    fun waitWithTimers(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    fun disconnect(drone: StandInDrone) {
        DroneModel.disconnectController()
        drone.stop()
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
