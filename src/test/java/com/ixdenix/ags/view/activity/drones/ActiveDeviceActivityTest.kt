/*
 * Connects a StandInDrone and waits until DroneModel tracks a drone with a non-empty serial. It
 * then opens ActiveDeviceActivity and expects that serial as its single row. Pressing the row and
 * confirming the dialog must show the "Drone activated" toast. It must also leave the server
 * reporting active status 2 for that serial. tearDown disconnects the drone and stops the server.
 */
package com.ixdenix.ags.view.activity.drones

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ags.net.AgsNet
import app.config2.DevicePrefs
import app.device.DeviceFeatures
import app.ids.ViewIds
import app.viewmodel2.DroneModel
import com.ixdenix.ags.view.activity.StandInCloud
import com.ixdenix.ags.view.activity.StandInLink
import com.ixdenix.ags.view.activity.press
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInDrone

/** The linked drone is listed as not yet activated; tapping it and confirming activates it for the company. */
@RunWith(RobolectricTestRunner::class)
class ActiveDeviceActivityTest {
    private val cloud = StandInCloud()
    private lateinit var drone: StandInDrone

    @After
    fun tearDown() {
        StandInLink.disconnect(drone)
        cloud.stop()
    }

    @Test
    fun activatesTheLinkedDrone() {
        drone = StandInLink.connect()
        // The serial arrives asynchronously over the link, so the test waits until any tracked
        // entry has one.
        assertTrue(StandInCloud.waitFor {
            DroneModel.trackListLiveData.value.orEmpty().any { !DroneModel.getDrone(it)?.serial.isNullOrEmpty() }
        })
        // firstNotNullOf with ifEmpty picks the first non-empty serial, the same kind of entry the
        // wait found.
        val serial = DroneModel.trackListLiveData.value!!.firstNotNullOf { DroneModel.getDrone(it)?.serial?.ifEmpty { null } }

        val activity = Robolectric.buildActivity(ActiveDeviceActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(ViewIds.list)
        // The list fills asynchronously from the drone model, so the test waits for exactly one
        // row.
        assertTrue(StandInCloud.waitFor { list.adapter!!.itemCount == 1 })
        // Measuring and laying out the list by hand creates the view holder for row 0, which
        // waiting for the adapter count alone does not do.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(serial, row.findViewById<TextView>(ViewIds.name).text.toString())

        row.press()
        ShadowDialog.getLatestDialog().findViewById<TextView>(ViewIds.btn_confirm).press()
        assertTrue(StandInCloud.waitFor { ShadowToast.getTextOfLatestToast() == "Drone activated" })
        assertEquals(2, runBlocking { AgsNet.getDroneStatuses(listOf(serial)).first!!.single().activeStatus })
    }
}
