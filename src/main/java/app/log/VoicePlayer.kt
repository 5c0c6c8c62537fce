package app.log

import android.content.Context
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
        tts.shutdown()
    }

    /** A startup check: the text-to-speech engine starts. */
    class PlayTask : ProgressTask() {
        override suspend fun start(): Pair<Boolean, String?> {
            val started = CompletableDeferred<Boolean>()
            VoicePlayer(context) { started.complete(it) }.release()
            return started.await() to null
        }
    }
}
