package app.ags.net

import app.config2.AppConfig
import com.ixdenix.ags.repo.net.model.VerifyCodeInfo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer

/** AgsNet against the stand-in cloud server: register with the issued code, log in, create a team, read it back. */
@RunWith(RobolectricTestRunner::class)
class StandInServerTest {
    @Test
    fun registersLogsInAndReadsBackATeam() = runBlocking {
        val server = StubServer(0)
        server.start()
        try {
            val app = RuntimeEnvironment.getApplication()
            val config = AppConfig(app)
            config.server = "http://127.0.0.1:${server.port()}/api"
            AgsNet.init(app, config.server)
            AgsNet.smsSender = "vk"
            val phone = "13800000001"
            assertNull(AgsNet.getVerifyCode(phone, VerifyCodeInfo.ACCOUNT_REGISTER))
            val code = server.verifyCode(phone)
            assertNull(AgsNet.updateDroneAccount(phone, code, VerifyCodeInfo.ACCOUNT_REGISTER))
            assertNull(AgsNet.registerByCode(phone, "secret1", code, "Farm").second)
            val (user, error) = AgsNet.loginWithPassword(phone, "secret1")
            assertNull(error)
            AgsNet.saveUserInfo(user, phone, "secret1")
            assertNull(AgsNet.createGroup("Team A"))
            val (page, listError) = AgsNet.getTeams(1, 20)
            assertNull(listError)
            assertEquals(listOf("Team A"), page!!.list.map { it.groupName })
            assertEquals(0, page.list[0].identity)
        } finally {
            server.stop()
        }
    }
}
