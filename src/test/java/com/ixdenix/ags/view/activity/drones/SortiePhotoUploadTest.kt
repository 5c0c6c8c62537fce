/*
 * Uploads one sortie, then opens its detail screen with the same extras a sortie row passes. Once
 * the flight duration and spray width are shown, the test presses the upload-photo button. The
 * started ImagePickerActivity is never run. Instead the test writes a small file to the cache
 * directory and returns its path under "picker.paths" as a RESULT_OK result, so the screen's
 * result handling receives a picked photo. Success is judged by the upload_success toast.
 */
package com.ixdenix.ags.view.activity.drones

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import app.ags.net.AgsNet
import app.ids.SessionState
import com.ixdenix.ags.R
import com.ixdenix.ags.model.Sortie
import com.ixdenix.ags.view.activity.StandInCloud
import com.ixdenix.ags.view.activity.StandInCloud.Companion.waitFor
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
import org.robolectric.shadows.ShadowToast
import picker.ImagePickerActivity
import java.io.File

/** A photo picked on a sortie's detail screen is uploaded for that sortie (placed at the track's start, dated in the flight). */
@RunWith(RobolectricTestRunner::class)
class SortiePhotoUploadTest {
    private val cloud = StandInCloud("13800000077")

    @After
    fun tearDown() = cloud.stop()

    @Test
    fun uploadsAPickedPhoto() {
        val item = runBlocking {
            SessionState.networkAvailable = true
            val track = mutableListOf("30.1000,120.1000", "30.1010,120.1010", "30.1020,120.1000")
            AgsNet.uploadPlanSortie(null, Sortie("D-77", 1, 3f, 2, 5f, 1.5f, track, System.currentTimeMillis(), null, 100, 300, 1.5, "rice"))
            SessionState.networkAvailable = false
            AgsNet.getSortieItemsByPlan(1, 10, null, null).first!!.list[0]
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), FlyHistoryDetailActivity::class.java)
            .putExtra("extra_drone_id", item.droneId)
            .putExtra("extra_sortie_id", item.sortieId)
            .putExtra("extra_sortie_start", item.createTime)
        val screen = Robolectric.buildActivity(FlyHistoryDetailActivity::class.java, intent).setup().get()
        // Both fields must be filled before the upload is pressed, so the sortie's detail has
        // loaded by the time the photo arrives.
        assertTrue(waitFor {
            screen.findViewById<TextView>(R.id.fly_duration).text.isNotEmpty() && screen.findViewById<TextView>(R.id.spray_width).text.isNotEmpty()
        })

        screen.findViewById<View>(R.id.upload_photo).press()
        val picker = shadowOf(screen).nextStartedActivityForResult
        assertEquals(ImagePickerActivity::class.java.name, picker.intent.component!!.className)
        // The photo is three arbitrary bytes, not a real image; only its absolute path is handed
        // to the screen.
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "field.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra("picker.paths", arrayListOf(photo.absolutePath)))
        // The toast is the only result checked. It is polled because the upload completes some
        // time after receiveResult returns.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.upload_success) })
    }
}
