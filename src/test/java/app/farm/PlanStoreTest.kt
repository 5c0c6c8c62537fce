/*
 * Runs PlanStore with AgsNet pointed at a MockWebServer, switching SessionState.networkAvailable
 * by hand. Offline, uploadPlan keeps the plan locally without a request; once online, syncPlans
 * posts it and links the server's planId to the same local record. A block deleted online is also
 * gone from the local store.
 */
package app.farm

import app.ags.net.AgsNet
import app.ids.SessionState
import com.ixdenix.ags.model.Block
import com.ixdenix.ags.model.Plan
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The local store as the app uses it: offline work kept, then synced to a local server. */
@RunWith(RobolectricTestRunner::class)
class PlanStoreTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        val app = RuntimeEnvironment.getApplication()
        AgsNet.init(app, server.url("/api").toString())
        PlanStore.init(app)
    }

    @After
    fun tearDown() {
        SessionState.networkAvailable = false
        server.shutdown()
    }

    @Test
    fun planSavedOfflineIsFoundByStartTimeAndUploadedBySync() = runBlocking {
        SessionState.networkAvailable = false
        val plan = Plan(1, arrayOf("30.0,120.0"), 5f, 3f, 4f, 1f, 0, 42L, "p")
        // Offline, uploadPlan returns (0, false) and the plan is only stored locally.
        assertEquals(0L to false, AgsNet.uploadPlan(plan))
        assertEquals(0, server.requestCount)
        // findPlan is given the current time, taken after the save, and returns the stored plan
        // with its blockId.
        val found = PlanStore.findPlan(System.currentTimeMillis())!!
        assertEquals(plan.localPlanId, found.localPlanId)
        assertEquals(42L, found.blockId)

        SessionState.networkAvailable = true
        server.enqueue(MockResponse().setBody("""{"planId":900,"blockId":42}"""))
        // The queued reply gives planId 900; findByPlanId(900) then returns the plan saved
        // offline.
        PlanStore.syncPlans()
        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("/api/oper/plans", request.path)
        assertTrue(request.body.readUtf8().contains("\"blockId\":42"))
        assertEquals(plan.localPlanId, PlanStore.findByPlanId(900)!!.localPlanId)
        // Nothing is left to upload.
        assertTrue(PlanStore.checkUpload())
        // checkUpload sent nothing, so the count stays at the one sync POST.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun deletedBlockIsGoneLocally() = runBlocking {
        val block = Block(0, 0, "north", arrayOf(doubleArrayOf(30.0, 120.0, 30.1, 120.0, 30.1, 120.1)),
            doubleArrayOf(), 1f, null, null, null)
        // blockId is set after construction so the block is stored under 12, the id
        // queryUpdateTimes and deleteBlocks are given.
        block.blockId = 12
        PlanStore.saveBlock(block)
        assertEquals(1, PlanStore.queryUpdateTimes(listOf(12L)).size)
        SessionState.networkAvailable = true
        server.enqueue(MockResponse())
        assertNull(AgsNet.deleteBlocks("12"))
        assertEquals("/api/oper/blocks/12", server.takeRequest().path)
        // The local record is gone once the server accepted the delete.
        assertTrue(PlanStore.queryUpdateTimes(listOf(12L)).isEmpty())
    }
}
