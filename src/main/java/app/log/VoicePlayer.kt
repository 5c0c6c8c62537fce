package app.log

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import app.viewmodel.ProgressTask
import kotlinx.coroutines.CompletableDeferred

/** Speaks the app's voice prompts with the platform's text-to-speech engine. */
class VoicePlayer(context: Context, onReady: ((Boolean) -> Unit)? = null) {
    private var ready = false
    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        ready = status == TextToSpeech.SUCCESS
        onReady?.invoke(ready)
    }

    /** Says text at once, cutting off what is playing. */
    fun speak(text: String) {
        if (ready) tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, text)
    }

    /** Says text after what is playing. */
    fun enqueue(text: String) {
        if (ready) tts.speak(text, TextToSpeech.QUEUE_ADD, null, text)
    }

    fun isIdle(): Boolean = !tts.isSpeaking

    fun release() {
        stop()
        tts.shutdown()
    }

    // Obstacle beeps (the voice service sets the rate from the radar's distance).
    private val beepHandler = Handler(Looper.getMainLooper())
    private var beeper: ToneGenerator? = null
    private var beepInterval = -1
    private val beep = object : Runnable {
        override fun run() {
            beeper?.startTone(ToneGenerator.TONE_PROP_BEEP, 100)
            beepHandler.postDelayed(this, beepInterval.toLong())
        }
    }

    /** Beeps every interval ms; 0 gives one continuous tone. */
    fun setBeepInterval(interval: Int) {
        if (interval == beepInterval) return
        stop()
        beepInterval = interval
        val tone = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME).also { beeper = it }
        if (interval == 0) tone.startTone(ToneGenerator.TONE_SUP_DIAL) else beepHandler.post(beep)
    }

    /** Stops the beeps. */
    fun stop() {
        beepHandler.removeCallbacks(beep)
        beeper?.release()
        beeper = null
        beepInterval = -1
    }

    /** A startup check: the text-to-speech engine starts. */
    class PlayTask : ProgressTask() {
        override suspend fun start(): Pair<Boolean, String?> {
            val started = CompletableDeferred<Boolean>()
            val player = VoicePlayer(context) { started.complete(it) }
            val ok = started.await()
            player.release()
            return ok to null
        }
    }
}
