/*
 * Runs NaviTask's route upload through ProgressViewModel against a local StubServer and a drone
 * reached over StandInLink, then checks the waypoints the drone stored. setUp must run first. It
 * points AgsNet at the server's port, registers and logs in a phone account with the code the
 * server issued, and stores the user in SessionState. Only then does it connect the drone.
 * tearDown disconnects the drone before stopping the server. The test records every value
 * ProgressViewModel posts until a ProgressResult arrives.
 */
package app.rtk.task

import app.ags.net.AgsNet
import app.config2.AppConfig
import app.data.GeoUtils
import app.gps.TrackPoint
import app.gps.TrackStyle
import app.ids.SessionState
import app.viewmodel.ProgressViewModel
import app.viewmodel2.DroneModel
import com.ixdenix.ags.repo.net.model.VerifyCodeInfo
import com.ixdenix.ags.view.activity.StandInLink
import com.ixdenix.ags.view.activity.StandInLink.waitWithTimers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInDrone
import stubserver.StubServer

/** The work screen's route upload (NaviTask, as uploadAuxRoute starts it) with heights from the server, to the stand-in drone. */
@RunWith(RobolectricTestRunner::class)
class WorkRouteUploadTest {
    private lateinit var server: StubServer
    private lateinit var drone: StandInDrone
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp(): Unit = runBlocking {
        // Port 0 lets the server take a free port, which is read back with port() for the config
        // URL.
        server = StubServer(0)
        server.start()
        val config = AppConfig(app)
        config.server = "http://127.0.0.1:${server.port()}/api"
        AgsNet.init(app, config.server)
        AgsNet.smsSender = "vk"
        val phone = "13800000031"
        AgsNet.getVerifyCode(phone, VerifyCodeInfo.ACCOUNT_REGISTER)
        // The verification code is read back from the server so the check and registration below
        // can use it.
        val code = server.verifyCode(phone)
        AgsNet.checkVerifyCode(phone, code, VerifyCodeInfo.ACCOUNT_REGISTER)
        AgsNet.registerByPhone(phone, "secret1", code, "Farm")
        val (user, _) = AgsNet.loginWithPassword(phone, "secret1")
        SessionState.user = user
        drone = StandInLink.connect()
    }

    @After
    fun tearDown() {
        StandInLink.disconnect(drone)
        server.stop()
    }

    @Test
    fun auxRouteUploadsWithProgress() {
        // activeDroneSession is set by the connect in setUp, and the non-null assertion fails if
        // the link never came up.
        val session = DroneModel.activeDroneSession!!
        // Four points 0.0001 degrees of latitude apart, all at 120 degrees longitude.
        val points = (0 until 4).map { TrackPoint(30.0 + it * 0.0001, 120.0, true, 0) }
        // as WorkFragment.uploadAuxRoute: height, speed, width, quantity, fix, navi id, route
        // mode; type 2 is the route from the aux point to the work start
        val style = TrackStyle(3f, 5f, 4f, 1f, 0f, 0, 0).apply { this.points = points; naviType = 2 }
        val task = NaviTask(session, 0).apply { setInputs(GeoUtils.LatLngAlt(30.0, 120.0, 0.0), style) }
        val vm = ProgressViewModel(app)
        val seen = mutableListOf<Any?>()
        vm.progress.observeForever { seen.add(it) }
        vm.start(task)
        // The run must end in a ProgressResult that reports success, and must have posted at least
        // one Notice on the way.
        assertTrue(waitWithTimers { seen.lastOrNull() is ProgressViewModel.ProgressResult })
        assertTrue((seen.last() as ProgressViewModel.ProgressResult).isSuccess)
        assertTrue(seen.any { it is ProgressViewModel.Notice })
        // The four route points reach the drone as waypoint ids 1 to 4.
        assertEquals(listOf(1, 2, 3, 4), drone.waypoints.keys.toList())
    }
}
