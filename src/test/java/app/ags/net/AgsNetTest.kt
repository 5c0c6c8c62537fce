/*
 * Exercises AgsNet end to end against a MockWebServer: each test queues canned responses, makes
 * one call, then takes the recorded requests in the order sent to check path, method, body and
 * Authorization header. setUp saves a signed-in user with tokens t1 and r1, so every test starts
 * from a known token. Value calls return a (result, error) pair; command calls return only an
 * error text, null on success.
 */
package app.ags.net

import org.robolectric.RuntimeEnvironment
import com.ixdenix.ags.model.UserInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AgsNet as the screens call it, against a local server. */
@RunWith(RobolectricTestRunner::class)
class AgsNetTest {
    private val server = MockWebServer()

    /**
     * Only the last two arguments, the access and refresh tokens, matter here; the phone number
     * and password saved with it in setUp are what the fallback login posts.
     */
    private fun user(token: String, refresh: String) = UserInfo(
        7, "pilot", "", "13800000000", null, null, 3, 4, 1, "ALL", 1, 1, 0,
        false, false, false, token, refresh
    )

    @Before
    fun setUp() {
        server.start()
        AgsNet.init(RuntimeEnvironment.getApplication(), server.url("/api").toString())
        AgsNet.saveUserInfo(user("t1", "r1"), "13800000000", "secret")
    }

    @After
    fun tearDown() {
        // Saving null clears the stored user so no token carries into the next test.
        AgsNet.saveUserInfo(null)
        server.shutdown()
    }

    @Test
    fun valueCallGivesThePageAndSendsTheToken() = runBlocking {
        server.enqueue(MockResponse().setBody(
            """{"total":1,"list":[{"groupId":5,"groupName":"North","hasAuth":true,"inGroup":true,"identity":0}]}"""))
        val (page, error) = AgsNet.getTeams(1, 20)
        assertNull(error)
        assertEquals("North", page!!.list[0].groupName)
        val request = server.takeRequest()
        // The base URL ends in /api, so every path starts with it; paging goes in the query string
        // as pageIndex then size.
        assertEquals("/api/oper/groups?pageIndex=1&size=20", request.path)
        assertEquals("Bearer t1", request.getHeader("Authorization"))
    }

    @Test
    fun commandCallGivesNullOnSuccess() = runBlocking {
        server.enqueue(MockResponse())
        assertNull(AgsNet.changePassword("old", "new"))
        val request = server.takeRequest()
        assertEquals("PUT", request.method)
        assertEquals("/api/user/user/manage/updateUserPassword", request.path)
        // Comparing the whole JSON string also fixes the field names and their order.
        assertEquals("""{"oldPassword":"old","newPassword":"new"}""", request.body.readUtf8())
    }

    @Test
    fun cancelledCommandStopsItsCaller() = runBlocking {
        // NO_RESPONSE takes the request but never answers, so the call stays suspended until
        // cancelled.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        var wentOn = false
        val job = launch(Dispatchers.IO) {
            AgsNet.changePassword("old", "new")
            wentOn = true
        }
        // Taking the request first makes sure the call is in flight before cancelling; wentOn
        // staying false shows cancellation leaves changePassword by throwing rather than by
        // returning an error text.
        server.takeRequest()
        job.cancelAndJoin()
        assertFalse(wentOn)
    }

    @Test
    fun serverErrorsGiveTheTextTheScreensBranchOn() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(599).setBody("""{"message":"block in use","status":599}"""))
        // For 599 and 404 the error is the status code as text, even when the body has a message;
        // for 400 it is the body's message.
        assertEquals("599", AgsNet.deleteBlocks("12"))
        server.enqueue(MockResponse().setResponseCode(404))
        assertEquals("404", AgsNet.getQxInfo("SN1").second)
        server.enqueue(MockResponse().setResponseCode(400).setBody("""{"message":"bad name","status":400}"""))
        assertEquals("bad name", AgsNet.createGroup("x"))
    }

    @Test
    fun staleTokenIsRefreshedAndTheCallRepeated() = runBlocking {
        // Responses in order: 401 to the first try, the refresh reply with t2 and r2, then the
        // repeated call's answer.
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setBody(
            """{"userId":7,"userName":"pilot","userHeadUrl":"","accountId":3,"accountType":4,"token":"t2","refreshToken":"r2"}"""))
        server.enqueue(MockResponse().setBody("""{"count1":2,"count2":0}"""))
        val (state, error) = AgsNet.getBulletinState()
        assertNull(error)
        assertEquals(2, state!!.count1)
        assertEquals("Bearer t1", server.takeRequest().getHeader("Authorization"))
        val refresh = server.takeRequest()
        assertEquals("/api/user/baseaccount/refreshToken", refresh.path)
        assertEquals("""{"refreshToken":"r1"}""", refresh.body.readUtf8())
        assertEquals("Bearer t2", server.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun failedRefreshLogsInAgainWithTheSavedAccount() = runBlocking {
        // The original call and the refresh both get 401, so AgsNet logs in with the saved account
        // and repeats the call with t3 from the login reply.
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setBody(
            """{"userId":7,"userName":"pilot","userHeadUrl":"","accountId":3,"accountType":4,"token":"t3","refreshToken":"r3"}"""))
        server.enqueue(MockResponse())
        assertNull(AgsNet.markAllRead(1))
        // The original call's request, not checked here.
        server.takeRequest()
        assertEquals("/api/user/baseaccount/refreshToken", server.takeRequest().path)
        val login = server.takeRequest()
        assertEquals("/api/user/baseaccount/loginPdApp", login.path)
        assertEquals("""{"phoneNum":"13800000000","password":"secret"}""", login.body.readUtf8())
        assertEquals("Bearer t3", server.takeRequest().getHeader("Authorization"))
    }
}
