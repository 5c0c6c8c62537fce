/*
 * Adapts a Mapbox compat LocationEngine to the LocationEngine2 interface. It converts requests and
 * callbacks through the converter functions. Each caller callback is wrapped once and remembered
 * in a map. Later requests with the same callback then reuse that wrapper, and removal can hand
 * the engine the exact object it was given.
 */
package app.location.compat

import android.annotation.SuppressLint
import android.os.Looper
import com.mapbox.common.location.compat.LocationEngine
import com.mapbox.common.location.compat.LocationEngineCallback
import com.mapbox.common.location.compat.LocationEngineResult

@SuppressLint("MissingPermission")
class CompatLocationEngine(private val engine: LocationEngine) : LocationEngine2 {
    // Wrapped callbacks, kept so that their updates can be removed later
    private val callbacks = HashMap<LocationCallback<LocationResult2>, LocationEngineCallback<LocationEngineResult>>()

    override fun getLastLocation(callback: LocationCallback<LocationResult2>) {
        engine.getLastLocation(toEngineCallback(callback))
    }

    override fun requestLocationUpdates(request: LocationRequest2, callback: LocationCallback<LocationResult2>, looper: Looper?) {
        // Reusing the stored wrapper means a second request with the same callback passes the
        // engine the same object, not a new one. removeLocationUpdates depends on this.
        val engineCallback: LocationEngineCallback<LocationEngineResult> =
                callbacks.getOrElse(callback) {
                    toEngineCallback(callback).also {
                        callbacks[callback] = it
                    }
                }

        engine.requestLocationUpdates(toEngineRequest(request), engineCallback, looper)
    }

    override fun removeLocationUpdates(callback: LocationCallback<LocationResult2>) {
        // Removing a callback that was never registered, or was already removed, does nothing and
        // never reaches the engine.
        val engineCallback = callbacks.remove(callback)
        if (engineCallback != null) {
            engine.removeLocationUpdates(engineCallback)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CompatLocationEngine

        if (engine != other.engine) return false
        // Equality and the hash also cover the registered callbacks, so they change as updates are
        // requested or removed.
        if (callbacks != other.callbacks) return false

        return true
    }

    override fun hashCode(): Int {
        return engine.hashCode() * 31 + callbacks.hashCode()
    }

    override fun toString(): String {
        return "LocationEngineCommonCompat(compatEngine=$engine, callbacks=$callbacks)"
    }
}
