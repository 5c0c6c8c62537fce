/*
 * Converts between the app's location types and the Mapbox compat types. Results are wrapped in
 * LocationResult2. A LocationRequest2 is rebuilt as a LocationEngineRequest. A LocationCallback is
 * wrapped so engine results reach it converted.
 */
package app.location.compat

import com.mapbox.common.location.compat.LocationEngineCallback
import com.mapbox.common.location.compat.LocationEngineRequest
import com.mapbox.common.location.compat.LocationEngineResult

private fun wrapResult(result: LocationEngineResult) = LocationResult2(result)

internal fun toLocationResult(result: LocationEngineResult) = wrapResult(result)

private fun buildRequest(request: LocationRequest2): LocationEngineRequest {
    // Each field of the request is copied one to one. The interval is the builder's required
    // argument, and the rest are set through optional setters.
    return LocationEngineRequest.Builder(request.interval)
            .setFastestInterval(request.fastestInterval)
            .setPriority(request.priority)
            .setDisplacement(request.displacement)
            .setMaxWaitTime(request.maxWaitTime)
            .build()
}

internal fun toEngineRequest(request: LocationRequest2) = buildRequest(request)

private fun createCallback(callback: LocationCallback<LocationResult2>): LocationEngineCallback<LocationEngineResult> {
    return object : LocationEngineCallback<LocationEngineResult> {
        override fun onSuccess(result: LocationEngineResult) {
            callback.onSuccess(toLocationResult(result))
        }

        /**
         * Failures pass through unchanged. Only successful results are converted.
         */
        override fun onFailure(exception: Exception) {
            callback.onFailure(exception)
        }
    }
}

internal fun toEngineCallback(callback: LocationCallback<LocationResult2>) = createCallback(callback)
