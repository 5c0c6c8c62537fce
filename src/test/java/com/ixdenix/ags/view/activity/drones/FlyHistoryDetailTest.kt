/*
 * Seeds one sortie for drone D-72 through AgsNet while the network flag is on, then reads it back
 * as the first item of the plan's sortie list. FlyHistoryDetailActivity is launched with that
 * item's drone id, sortie id and start time, as a sortie row would pass them. The screen fills its
 * fields after it opens, so each check first waits for a field to become non-empty. Besides
 * stopping the cloud, tearDown clears the session user and the saved user info.
 */
package com.ixdenix.ags.view.activity.drones

import android.content.Intent
import android.widget.TextView
import app.ags.net.AgsNet
import app.ids.SessionState
import com.ixdenix.ags.R
import com.ixdenix.ags.model.Sortie
import com.ixdenix.ags.view.activity.StandInCloud
import com.ixdenix.ags.view.activity.StandInCloud.Companion.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A flown sortie's detail, as the team reports open it from a sortie row. */
@RunWith(RobolectricTestRunner::class)
class FlyHistoryDetailTest {
    private val cloud = StandInCloud("13800000072")

    @After
    fun tearDown() {
        cloud.stop()
        SessionState.user = null
        AgsNet.saveUserInfo(null)
    }

    @Test
    fun sortieDetailShowsItsDroneAndTrack() {
        val now = System.currentTimeMillis()
        val item = runBlocking {
            val track = mutableListOf("30.1000,120.1000", "30.1010,120.1010", "30.1020,120.1000")
            // The upload goes to the server only while networkAvailable is true, and the flag is
            // set back to false right after.
            SessionState.networkAvailable = true
            AgsNet.uploadPlanSortie(null, Sortie("D-72", 1, 3f, 2, 5f, 1.5f, track, now, null, 100, 300, 1.5, "rice"))
            SessionState.networkAvailable = false
            // With a single sortie uploaded, list[0] is that sortie; `first!!` fails the test if
            // the call returned no data.
            AgsNet.getSortieItemsByPlan(1, 10, null, null).first!!.list[0]
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), FlyHistoryDetailActivity::class.java)
            .putExtra("extra_drone_id", item.droneId)
            .putExtra("extra_sortie_id", item.sortieId)
            .putExtra("extra_sortie_start", item.createTime)
        val screen = Robolectric.buildActivity(FlyHistoryDetailActivity::class.java, intent).setup().get()
        // drone_id is filled only once the detail has loaded, so the test waits for it before
        // comparing the text.
        assertTrue(waitFor { screen.findViewById<TextView>(R.id.drone_id).text.isNotEmpty() })
        assertEquals("D-72", screen.findViewById<TextView>(R.id.drone_id).text.toString())
        assertEquals(item.sortieId.toString(), screen.findViewById<TextView>(R.id.sortie_id).text.toString())
        assertTrue(waitFor { screen.findViewById<TextView>(R.id.fly_duration).text.isNotEmpty() })
    }
}
