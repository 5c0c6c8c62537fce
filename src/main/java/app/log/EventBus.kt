package app.log

import androidx.lifecycle.Observer
import com.jeremyliao.liveeventbus.LiveEventBus

internal object EventBus {
    fun postVoice(v: Any) {
        LiveEventBus.get<Any>("voice").post(v)
    }

    /**
     * observeForever is not tied to a lifecycle; pass the same key and observer to removeObserver
     * to stop it.
     */
    fun observeForever(key: String, obs: Observer<Any>) {
        LiveEventBus.get<Any>(key).observeForever(obs)
    }

    fun removeObserver(key: String, obs: Observer<Any>) {
        LiveEventBus.get<Any>(key).removeObserver(obs)
    }

    fun post(key: String, v: Any) {
        LiveEventBus.get<Any>(key).post(v)
    }
}
