/*
 * Creates a monitoring campaign through TftzNewActivity, filling each field as a user would. The
 * name is typed, the crop and work type are ticked on list screens started for a result, and the
 * region and both dates are chosen in dialogs before saving. Seed data goes into the cloud's
 * server first. Each list screen's result is handed back by hand with receiveResult, so the
 * new-campaign screen's own result handling runs. The campaign is then read back through AgsNet,
 * and the first test also returns it to TftzManageActivity to check the reloaded list.
 */
package com.ixdenix.ags.view.activity.tftz

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ags.net.AgsNet
import com.ixdenix.ags.R
import com.ixdenix.ags.view.activity.CropsActivity
import com.ixdenix.ags.view.activity.StandInCloud
import com.ixdenix.ags.view.activity.StandInCloud.Companion.waitFor
import com.ixdenix.ags.view.activity.press
import com.ixdenix.ags.view.activity.task.TaskOpeTypeActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A monitoring campaign made through the campaign list's add button: name, crop, work type, region and dates, then listed. */
@RunWith(RobolectricTestRunner::class)
class TftzNewActivityTest {
    private val cloud = StandInCloud("13800000076")

    @After
    fun tearDown() = cloud.stop()

    /**
     * Depth-first search that returns the first match in preorder, checking a view before its
     * children; it gives null when nothing matches.
     */
    private fun find(view: View, match: (View) -> Boolean): View? = when {
        match(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), match) }
        else -> null
    }

    /**
     * Searches the latest dialog's window among shown views only, so a hidden view with the same
     * id is skipped.
     */
    private fun dialogView(id: Int): View? = find(ShadowDialog.getLatestDialog().window!!.decorView) { it.id == id && it.isShown }

    /** Ticks the first row of a list screen, presses its confirm view and hands the result back. */
    private fun pick(from: Activity, click: Int, confirm: Int, opened: (Intent) -> Activity) {
        // The press starts the list screen for a result, and opened builds it from the recorded
        // intent.
        from.findViewById<View>(click).press()
        val started = shadowOf(from).nextStartedActivityForResult
        val picker = opened(started.intent)
        val list = picker.findViewById<RecyclerView>(R.id.list)
        // The list fills asynchronously, so the wait lasts until rows exist and row 0 has a bound
        // holder.
        assertTrue(waitFor { (list.adapter?.itemCount ?: 0) > 0 && list.findViewHolderForAdapterPosition(0) != null })
        (find(list.findViewHolderForAdapterPosition(0)!!.itemView) { it is CheckBox } as CheckBox).press()
        picker.findViewById<View>(confirm).press()
        // The picker's data is always handed back as RESULT_OK, whatever code the picker set.
        shadowOf(from).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
    }

    @Test
    fun createsACampaignFromTheList() {
        // The same names as TaskNewTest: the app caches the crop and work type lists for the whole run
        val cropId = cloud.server.addCrop("Rice")
        val workTypeId = cloud.server.addWorkType("Spraying")
        // Country code 156, named China, is the only country seeded for the region dialog.
        cloud.server.addCountry(156, "China", 0)

        // Built without an intent, as the launcher would open the list.
        val manage = Robolectric.buildActivity(TftzManageActivity::class.java).setup().get()
        manage.findViewById<View>(R.id.fab_add).press()
        // The add button starts the new-campaign screen for a result, and that intent is kept to
        // hand the result back later.
        val started = shadowOf(manage).nextStartedActivityForResult
        assertEquals(TftzNewActivity::class.java.name, started.intent.component!!.className)
        val screen = Robolectric.buildActivity(TftzNewActivity::class.java, started.intent).setup().get()

        screen.findViewById<EditText>(R.id.task_name).setText("Orchard watch")
        // The crop picker confirms with fabConfirm, while the work type picker confirms with
        // addButton.
        pick(screen, R.id.crop_layout, R.id.fabConfirm) { Robolectric.buildActivity(CropsActivity::class.java, it).setup().get() }
        assertTrue(waitFor { screen.findViewById<TextView>(R.id.crop_names).text.toString() == "Rice" })
        pick(screen, R.id.work_type_layout, R.id.addButton) { Robolectric.buildActivity(TaskOpeTypeActivity::class.java, it).setup().get() }
        assertTrue(waitFor { screen.findViewById<TextView>(R.id.work_type_names).text.toString() == "Spraying" })
        screen.findViewById<View>(R.id.region_layout).press()
        // The region dialog's list must appear before confirm. With a single country seeded,
        // confirming picks China.
        assertTrue(waitFor { dialogView(R.id.recycler) != null })
        dialogView(R.id.confirm)!!.press()
        assertEquals("China", screen.findViewById<TextView>(R.id.region_name).text.toString())
        for (dates in listOf(R.id.start_time_layout, R.id.end_time_layout)) {
            // In each date dialog, the OK button is pressed without changing the date; once both
            // dates are set, save is enabled.
            screen.findViewById<View>(dates).press()
            (find(ShadowDialog.getLatestDialog().window!!.decorView) { it is Button && it.text == "OK" })!!.press()
        }
        assertTrue(screen.findViewById<Button>(R.id.save_button).isEnabled)

        screen.findViewById<View>(R.id.save_button).press()
        // Saving is asynchronous, so the list is polled until it is no longer empty.
        assertTrue(waitFor { runBlocking { AgsNet.getTftzList(1, 20).first?.list.orEmpty().isNotEmpty() } })
        val made = runBlocking { AgsNet.getTftzList(1, 20).first!!.list.single() }
        assertEquals("Orchard watch", made.tftzName)
        assertEquals(cropId, made.cropId)
        assertEquals(workTypeId, made.workType)
        assertEquals(156, made.region)
        // Both dates come from the dialogs as they opened, so only their order is checked.
        assertTrue(made.startDate <= made.endDate)

        // Back on the list, the result reloads it with the new campaign and its region's name.
        shadowOf(manage).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(screen).resultIntent)
        val list = manage.findViewById<RecyclerView>(R.id.list)
        assertTrue(waitFor { list.adapter!!.itemCount == 1 && list.findViewHolderForAdapterPosition(0) != null })
        // The row shows the region's name, not its code 156.
        assertEquals("China", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_region).text.toString())
    }

    @Test
    fun createsACampaignWithNoWorkTypeChosen() {
        val cropId = cloud.server.addCrop("Rice")
        cloud.server.addCountry(156, "China", 0)
        // Opened directly, without going through the campaign list.
        val screen = Robolectric.buildActivity(TftzNewActivity::class.java).setup().get()

        // Every field but the optional work type.
        screen.findViewById<EditText>(R.id.task_name).setText("Orchard watch")
        pick(screen, R.id.crop_layout, R.id.fabConfirm) { Robolectric.buildActivity(CropsActivity::class.java, it).setup().get() }
        assertTrue(waitFor { screen.findViewById<TextView>(R.id.crop_names).text.toString() == "Rice" })
        screen.findViewById<View>(R.id.region_layout).press()
        assertTrue(waitFor { dialogView(R.id.recycler) != null })
        dialogView(R.id.confirm)!!.press()
        for (dates in listOf(R.id.start_time_layout, R.id.end_time_layout)) {
            screen.findViewById<View>(dates).press()
            (find(ShadowDialog.getLatestDialog().window!!.decorView) { it is Button && it.text == "OK" })!!.press()
        }
        // Save is enabled even though no work type was chosen.
        assertTrue(screen.findViewById<Button>(R.id.save_button).isEnabled)

        screen.findViewById<View>(R.id.save_button).press()
        // The screen finishes with RESULT_OK once the campaign is saved.
        assertTrue(waitFor { screen.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val made = runBlocking { AgsNet.getTftzList(1, 20).first!!.list.single() }
        assertEquals("Orchard watch", made.tftzName)
        assertEquals(cropId, made.cropId)
        assertEquals(156, made.region)
    }
}
