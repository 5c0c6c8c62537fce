package com.ixdenix.ags.view.activity

import android.os.Bundle
import app.config2.AppConfig
import com.ixdenix.ags.R

/**
 * Manual flight: the pilot flies with the remote controller while the map base shows the drone's
 * position, track, live status and camera feeds. No route is chosen, so nothing is auto-selected.
 */
class FlightManualActivity : MapBaseActivity(R.layout.activity_flight_manual, false) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (AppConfig(this).getShowVideo() == 1) {
            setVideoVisible(true)
            showLayoutOne()
        }
    }
}
