package com.ixdenix.ags.view.activity.mine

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
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The profile home against the stand-in cloud server, as the home screen opens it once signed in. */
@RunWith(RobolectricTestRunner::class)
class MineScreenTest {
    private val cloud = StandInCloud("13800000061")

    @After
    fun tearDown() {
        cloud.stop()
        SessionState.user = null
        AgsNet.saveUserInfo(null)
    }

    @Test
    fun profileStatisticsAndTheUnreadMark() {
        cloud.server.publishNotice(SessionState.user!!.userId, "Spray window", "Wind below 3 m/s from six")
        runBlocking {
            assertNull(AgsNet.activateDrone("D-61"))
            assertNull(AgsNet.lockDrone("D-61", 2))
            // Online, as AgsApp's network receiver leaves it: a 50-minute sortie goes to the server
            SessionState.visible = true
            AgsNet.uploadPlanSortie(null, Sortie("D-61", 1, 3f, 2, 5f, 1.5f, mutableListOf(), System.currentTimeMillis(), null, 100, 300, 1.5, "rice")
                .apply { flightime = 3000 })
            SessionState.visible = false
        }
        val screen = Robolectric.buildActivity(MineActivity::class.java).setup().get()
        assertEquals("Farm", screen.findViewById<TextView>(R.id.user_name).text)
        assertEquals("138****61", screen.findViewById<TextView>(R.id.user_phone).text)
        val warnings = screen.findViewById<TextView>(R.id.message_count)
        assertTrue(waitFor { warnings.visibility == View.VISIBLE })
        assertEquals("1", warnings.text)
        assertTrue(waitFor { screen.findViewById<TextView>(R.id.fly_count).text.toString() == "1" })
        assertEquals("0.8", screen.findViewById<TextView>(R.id.work_time).text)

        screen.findViewById<View>(R.id.message_layout).press()
        assertEquals(MessageActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(waitFor { warnings.visibility == View.GONE })
    }
}
