package app.voice

import android.speech.tts.TextToSpeech
import app.log.EventBus
import app.protocol.ShortQuad
import app.viewmodel2.DroneModel
import com.ixdenix.ags.R
import com.ixdenix.ags.view.activity.StandInLink
import com.ixdenix.ags.view.activity.StandInLink.waitWithTimers
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import standin.StandInDrone

/** The voice service speaks what the drone (the stand-in on loopback) reports. */
@RunWith(RobolectricTestRunner::class)
class VoiceServiceTest {
    /**
     * Set by connect for each test and handed back to disconnect, which stops it.
     */
    private lateinit var drone: StandInDrone

    @Before
    fun connect() {
        drone = StandInLink.connect()
    }

    @After
    fun disconnect() {
        VoiceService.stop()
        StandInLink.disconnect(drone)
    }

    @Test
    fun flightModeTheDroneReportsIsSpoken() {
        val context = RuntimeEnvironment.getApplication()
        VoiceService.start(context)
        // The engine may only appear once main-looper work has run, so this idles with timers for
        // up to 10 s instead of reading it at once.
        assertTrue(waitWithTimers { ShadowTextToSpeech.getLastTextToSpeechInstance() != null })
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The test calls the service's init listener itself with SUCCESS, standing in for the
        // engine's callback.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        DroneModel.activeDroneSession!!.hover()
        // The expected phrase comes from the same string resource the app uses, so the check does
        // not depend on the locale's wording.
        val hovering = context.getString(R.string.voiceModeHover)
        assertTrue(waitWithTimers { tts.spokenTextList.contains(hovering) })
    }

    @Test
    fun motorWarningNamesTheFaultyMotors() {
        val context = RuntimeEnvironment.getApplication()
        VoiceService.start(context)
        assertTrue(waitWithTimers { ShadowTextToSpeech.getLastTextToSpeechInstance() != null })
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // The service listens once it speaks the drone's status.
        assertTrue(waitWithTimers { tts.spokenTextList.isNotEmpty() })
        // a motor warning (type 11) for motors 2 and 3, posted as the link posts what the drone reports
        EventBus.postVoice(ShortQuad().apply { first = 11; second = 6 })
        val motors = context.getString(R.string.voiceWarnMotorIdList, "2,3")
        val spoken = waitWithTimers { tts.spokenTextList.contains(motors) }
        // On failure the message is everything spoken, which shows what was said instead.
        assertTrue(tts.spokenTextList.toString(), spoken)
    }
}
