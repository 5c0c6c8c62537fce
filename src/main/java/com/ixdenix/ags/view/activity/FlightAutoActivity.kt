/*
 * Hosts the automatic flight map screen, with fragments swapped in the fragmentContainer and
 * BlocksFragment shown first. RouteModel keeps the routeClosed flag, which startWork sets. Once
 * the flag is set, Back shows a confirmation dialog instead of leaving at once.
 */
package com.ixdenix.ags.view.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.ixdenix.ags.R
import com.ixdenix.ags.view.dialog.ConfirmDialog
import com.ixdenix.ags.view.fragment.work.BlocksFragment
import app.guide.RouteModel

class FlightAutoActivity: MapBaseActivity(R.layout.activityFlightAuto, true) {
    private var allowLeave = false
    private lateinit var routeVm: RouteModel

    fun allowLeave() {
        allowLeave = true
    }

    /** Work has started on the drone: from now on leaving the screen asks first. */
    fun startWork() {
        routeVm.routeClosed = true
    }

    fun showFragment(fragment: Fragment, withHistory: Boolean = true) {
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).run {
            // The first fragment is shown without history, so Back does not return to an empty
            // container.
            if (withHistory) addToBackStack(null)
            commit()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // RouteModel comes from ViewModelProvider, so routeClosed outlives rotation and other
        // recreations.
        routeVm = ViewModelProvider(this)[RouteModel::class.java]
        // After a recreation the fragment manager restores the shown fragment, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            showFragment(BlocksFragment(), false)
        }
    }

    override fun onBackPressed() {
        if (routeVm.routeClosed) {
            // Only the negative action of this dialog finishes the activity.
            ConfirmDialog(this, getString(R.string.work_ask_leave))
                .setNegativeListener { this.finish() }
                .show()
        } else {
            super.onBackPressed()
        }
    }
}
