/*
 * Runs a campaign's drone screens against StandInCloud. Two drones are activated and one campaign
 * is made through AgsNet. Then three screens are used in turn: TftzNewDroneActivity adds both
 * drones, TftzDroneActivity lists them with edit, accept and delete buttons on each row, and
 * TftzModifyDateActivity saves new dates. Each step waits through StandInCloud.waitFor, because
 * the server work does not finish synchronously. The final reads check the server's state, not
 * only what the screen shows.
 */
package com.ixdenix.ags.view.activity.tftz

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ags.net.AgsNet
import app.ids.ViewIds
import com.ixdenix.ags.model.AddTftz
import com.ixdenix.ags.view.activity.StandInCloud
import com.ixdenix.ags.view.activity.press
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A monitoring campaign's drones: add two, see them listed, change one's data dates, confirm it, remove the other. */
@RunWith(RobolectricTestRunner::class)
class TftzDroneActivityTest {
    private val cloud = StandInCloud()
    /**
     * One day in milliseconds, 86,400,000, so the dates below are whole days counted from zero.
     */
    private val day = 24 * 3600_000L

    @After
    fun tearDown() = cloud.stop()

    /**
     * A bare intent; each screen adds its own extras.
     */
    private fun intent(cls: Class<*>) = Intent(RuntimeEnvironment.getApplication(), cls)

    @Test
    fun addsChangesConfirmsAndRemovesCampaignDrones() {
        val tftzId = runBlocking {
            assertNull(AgsNet.activateDrone("SN201"))
            assertNull(AgsNet.activateDrone("SN202"))
            assertNull(AgsNet.addTftz(AddTftz(null, "Rice 2026", 0L, 100 * day, 1, 1, "Here", 1, false)))
            // This is the only campaign, so single() picks its id.
            AgsNet.getTftzList(1, 20).first!!.list.single().tftzId
        }

        // The add screen, as TftzDroneActivity's button opens it: two ids through the input dialog, then save.
        val add = Robolectric.buildActivity(TftzNewDroneActivity::class.java,
            intent(TftzNewDroneActivity::class.java).putExtra("TASKID", tftzId)
                .putExtra("start_time", day).putExtra("end_time", 10 * day)).setup().get()
        for (id in listOf("SN201", "SN202")) {
            add.findViewById<TextView>(ViewIds.addDroneButton).press()
            val dialog = ShadowDialog.getLatestDialog()
            // The dialog's first input must be an EditText, or the cast fails.
            dialog.findViewById<LinearLayout>(ViewIds.layout_inputs).getChildAt(0).let { (it as EditText).setText(id) }
            dialog.findViewById<TextView>(ViewIds.btn_confirm).press()
        }
        add.findViewById<Button>(ViewIds.saveButton).press()
        // Saving finishes the screen with RESULT_OK once the server has taken the drones.
        assertTrue(StandInCloud.waitFor { add.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)

        val list = Robolectric.buildActivity(TftzDroneActivity::class.java,
            intent(TftzDroneActivity::class.java).putExtra("TASKID", tftzId).putExtra("task_name", "Rice 2026")).setup().get()
        val recycler = list.findViewById<RecyclerView>(ViewIds.list)
        // Both added drones are listed.
        assertTrue(StandInCloud.waitFor { recycler.adapter!!.itemCount == 2 })

        // Dates: the row's button opens the date screen with the drone's dates; save sends new ones.
        fun row(i: Int) = recycler.findViewHolderForAdapterPosition(i)!!.itemView
        // Measuring and laying out creates the view holders. Without a layout pass,
        // findViewHolderForAdapterPosition returns null for every row.
        recycler.measure(0, 0); recycler.layout(0, 0, 1000, 2000)
        row(0).findViewById<TextView>(ViewIds.tv_edit).press()
        val next = shadowOf(list).nextStartedActivity
        assertEquals(TftzModifyDateActivity::class.java.name, next.component!!.className)
        // The date screen receives the drone's start, day 1, as it was given when the drones were
        // added.
        assertEquals(day, next.getLongExtra("start_time", -1))
        // The intent's dates are replaced with day 2 and day 20 before the screen is built, in
        // place of picking them, and saving sends those dates.
        val dates = Robolectric.buildActivity(TftzModifyDateActivity::class.java,
            next.putExtra("start_time", 2 * day).putExtra("end_time", 20 * day)).setup().get()
        dates.findViewById<Button>(ViewIds.saveButton).press()
        assertTrue(StandInCloud.waitFor { dates.isFinishing })

        // Confirm the first drone and remove the second, each through its confirmation dialog.
        row(0).findViewById<TextView>(ViewIds.tv_accept).press()
        ShadowDialog.getLatestDialog().findViewById<TextView>(ViewIds.btn_confirm).press()
        // The reload after accepting shows the drone confirmed before the user goes on.
        assertTrue(StandInCloud.waitFor { recycler.layout(0, 0, 1000, 2000); row(0).findViewById<TextView>(ViewIds.tv_accept).visibility == View.GONE })
        row(1).findViewById<TextView>(ViewIds.tv_delete).press()
        ShadowDialog.getLatestDialog().findViewById<TextView>(ViewIds.btn_confirm).press()
        // After the delete, one row is left.
        assertTrue(StandInCloud.waitFor { recycler.adapter!!.itemCount == 1 })

        val drones = runBlocking { AgsNet.getTftzDroneList(tftzId).first!!.list }
        assertEquals(listOf("SN201"), drones.map { it.droneId })
        // The remaining drone keeps the new start of day 2.
        assertEquals(2 * day, drones[0].dataStartDate)
        // The confirmed flag is polled from the server until it reads true.
        assertTrue(StandInCloud.waitFor { runBlocking { AgsNet.getTftzDroneList(tftzId).first!!.list[0].sure } })
    }
}
