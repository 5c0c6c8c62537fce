/*
 * Keeps an in-memory, timestamped log of warning texts, published through LiveData. log converts a
 * ShortQuad to text and hands it to addMessage, which keeps raw texts for the repeat check
 * alongside time-prefixed display entries.
 */
package app.log

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.format.DateUtils
import app.protocol.ShortQuad
import app.protocol.VoiceWarnings

object LogBuffer {
    private val uniqueMessages = ArrayList<String>()
    val messages: MutableList<String> = ArrayList()
    val liveMessages: MutableLiveData<List<String>> = MutableLiveData()

    // Keeps roughly the last 200 entries, skips a repeat of the latest message
    // and publishes a newest-first copy.
    private fun addMessage(message: String) {
        if (message == "") return
        val time = DateUtils.formatMillis(System.currentTimeMillis(), "HH:mm:ss")
        // Trims even when the message is later skipped; both lists drop together, so each peaks at
        // 201 entries.
        if (messages.size > 200) {
            messages.removeFirst()
            uniqueMessages.removeFirst()
        }
        if (uniqueMessages.isNotEmpty() && message == uniqueMessages.last()) return
        uniqueMessages.add(message)
        messages.add("$time\n$message")
        val shown = ArrayList(messages)
        shown.reverse()
        liveMessages.postValue(shown)
    }

    fun log(context: Context, warn: ShortQuad) {
        val text = VoiceWarnings.warnMessage(context, warn)
        addMessage(text)
    }
}
