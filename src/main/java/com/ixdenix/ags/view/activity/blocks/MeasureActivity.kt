/*
 * Runs a measuring flow whose first fragment is chosen by the "mode" extra. Every fragment is
 * shown under the tag "measure", so back handling can find the current one and ask it whether to
 * confirm leaving. Confirming discards the stored block and track data in AppConfig. The companion
 * launchers open the activity with a preset mode.
 */
package com.ixdenix.ags.view.activity.blocks

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.config2.AppConfig
import callbacks.FlagProvider
import com.ixdenix.ags.R
import com.ixdenix.ags.view.activity.BaseActivity
import com.ixdenix.ags.view.activity.MapBaseActivity
import com.ixdenix.ags.view.dialog.ConfirmDialog
import com.ixdenix.ags.view.fragment.block.MeasureModeFragment
import com.ixdenix.ags.view.fragment.block.NoFlyFragment
import com.ixdenix.ags.view.fragment.block.PositionFragment

class MeasureActivity : MapBaseActivity(R.layout.block_container, true) {

    private var mode: String? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        applyStatusBarPadding()
        setLightStatusBar(true)
        mode = intent.getStringExtra("mode")
        // Fragments are created only on first start, because a recreated activity gets its
        // fragments back from the fragment manager.
        if (bundle == null) {
            showInitialFragment()
        }
    }

    override fun onBackPressed() {
        // With no tagged fragment, the cast yields null and back proceeds without asking.
        val checker = supportFragmentManager.findFragmentByTag("measure") as FlagProvider?
        if (checker != null && checker.isReady()) {
            ConfirmDialog(this, getString(R.string.measure_not_finish)).setNegativeListener {
                // drop the unfinished measurement before leaving
                AppConfig(this).apply {
                    setBlock(null)
                    setTrack(null)
                    setBlockAlt(null)
                    setTrackAlt(null)
                }
                super.onBackPressed()
            }.show()
        } else {
            super.onBackPressed()
        }
    }

    private fun showInitialFragment() {
        // "nofly" and "pos" select their own fragments, while any other mode, including null,
        // falls back to MeasureModeFragment.
        val fragment = when (mode) {
            "nofly" -> NoFlyFragment()
            "pos" -> PositionFragment()
            else -> MeasureModeFragment()
        }
        showFragment(fragment)
    }

    fun showFragment(fragment: Fragment, stack: Boolean = false) {
        val transaction = supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment, "measure")
        // With stack true, the replaced fragment returns on back; otherwise it is discarded.
        if (stack) {
            transaction.addToBackStack(null)
        }
        transaction.commit()
    }

    companion object {
        /**
         * Both launchers only differ in the mode value that showInitialFragment reads.
         */
        fun launchNoFly(act: BaseActivity) {
            act.openActivity(MeasureActivity::class.java, "mode", "nofly")
        }

        fun launchPosition(act: BaseActivity) {
            act.openActivity(MeasureActivity::class.java, "mode", "pos")
        }
    }
}
