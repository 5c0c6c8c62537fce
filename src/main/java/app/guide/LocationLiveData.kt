/*
 * Turns location fixes from one system provider into observed SampleStats values that carry a
 * quality grade. Updates are requested only while the LiveData has active observers and are
 * removed when it becomes inactive. Each fix is posted with postValue, so it can come from a
 * thread other than the main one. Instances come from create, and if the chosen provider is off,
 * construction opens the location settings screen.
 */
package app.guide

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.provider.Settings
import androidx.lifecycle.LiveData
import app.gps.LocationInfo
import app.gps.SampleStats

class LocationLiveData private constructor (context: Context, gps: Boolean, private val goodAccuracy: Int) :
    LiveData<SampleStats?>(), LocationListener {
    private val locationManager: LocationManager = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val provider: String = if (gps) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER

    @SuppressLint("MissingPermission")
    override fun onActive() {
        // Asks for updates at most every 2000 ms and only after at least 0.5 m of movement.
        locationManager.requestLocationUpdates(provider, 2000, 0.5f, this)
    }

    @SuppressLint("MissingPermission")
    override fun onInactive() {
        locationManager.removeUpdates(this)
    }

    override fun onLocationChanged(location: Location) {
        // Accuracy in metres maps to a grade. For example, 1.5 gives 3, 5 with goodAccuracy 10
        // gives 2, 50 gives 1, and 90 or more gives 0. If goodAccuracy is 2 or less, grade 2
        // cannot occur.
        postValue(
            SampleStats(
                location.latitude, location.longitude, location.altitude,
                if (location.accuracy <= 2) 3
                else if (location.accuracy <= goodAccuracy) 2
                else if (location.accuracy < 90) 1 else 0,
                LocationInfo(null, null, location.accuracy, null)
            )
        )
    }

    /**
     * Provider state changes are ignored; only fixes are forwarded.
     */
    override fun onProviderDisabled(provider: String) {}
    override fun onProviderEnabled(provider: String) {}

    companion object {
        fun create(context: Context, gps: Boolean, ga: Int): LocationLiveData {
            return LocationLiveData(context, gps, ga)
        }
    }

    /**
     * This block runs after locationManager and provider are set because it follows them in the
     * class body; placing it above them would read them before they are initialised.
     */
    init {
        if (!locationManager.isProviderEnabled(provider)) {
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            // The flag is needed because the given context need not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
