/*
 * Shows one on/off group for the drone session's simulation mode and another for a CAN setting
 * stored in AppConfig, plus a text that opens the measurement screen. A simulation choice reaches
 * the session only through a confirmation dialog, and choosing 1 also opens measurement. A CAN
 * choice is saved at once and copied to SettingActivity and to the session's auto mode; the same
 * sync runs from the saved value on every setup. Views are found through a cache that is emptied
 * when the view is destroyed.
 */
package com.ixdenix.ags.view.fragment.settings

import android.view.View
import android.widget.TextView
import callbacks.BaseFragment
import com.ixdenix.ags.view.activity.BaseActivity
import com.ixdenix.ags.view.activity.SettingActivity
import com.ixdenix.ags.view.activity.blocks.MeasureActivity
import com.ixdenix.ags.view.dialog.MessageDialog
import com.ixdenix.api.widget.ButtonGroup
import app.config2.AppConfig
import app.ids.ArrayRes
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.viewmodel2.DroneModel

class SimulatorFragment : BaseFragment(LayoutIds.fragment_simulator) {

    private lateinit var appConfig: AppConfig

    override fun setupViews() {
        appConfig = AppConfig(requireContext())
        val views = getCachedView(ViewIds.simulator_group) as ButtonGroup
        // With no active session the group starts at 0.
        views.setItems(DroneModel.activeDroneSession?.getSimMode() ?: 0,
            intArrayOf(0, 1),
            resources.getStringArray(ArrayRes.param_switch)
        )
        val can = getCachedView(ViewIds.can_group) as ButtonGroup
        can.setItems(appConfig.getOpenCan(),
            intArrayOf(0, 1),
            resources.getStringArray(ArrayRes.param_switch)
        )
        views.setOnSelectListener(object : ButtonGroup.OnSelectListener {
            override fun onSelect(view2: ButtonGroup, index: Int) {
                showConfirmDialog(index)
            }
        })
        can.setOnSelectListener(object : ButtonGroup.OnSelectListener {
            override fun onSelect(view2: ButtonGroup, index: Int) {
                appConfig.setOpenCan(index)
                (activity as SettingActivity).setCanItemEnabled(index == 1)
                DroneModel.activeDroneSession?.setAutoMode(index == 1)
            }
        })
        (activity as SettingActivity).setCanItemEnabled(appConfig.getOpenCan() == 1)
        DroneModel.activeDroneSession?.setAutoMode(appConfig.getOpenCan() == 1)
        (getCachedView(ViewIds.measure_text) as TextView).setOnClickListener {
            launchMeasure()
        }
    }

    var viewCache: MutableMap<Int, View?> = mutableMapOf()

    /**
     * Stores only views that were found, so a miss is looked up again on the next call.
     */
    fun getCachedView(viewId: Int): View? {
        viewCache[viewId]?.let { return it }
        return view?.findViewById<View?>(viewId)?.also {
            viewCache[viewId] = it
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releaseResources()
    }

    /**
     * The cached views belong to the destroyed hierarchy, and a cache hit would return them in
     * place of the new ones.
     */
    override fun releaseResources() {
        viewCache.clear()
    }

    private fun showConfirmDialog(index: Int) {
        MessageDialog(requireContext(), getString(StringIds.confirm_change))
            .setNegativeListener {
                // With no session the choice is dropped, and measurement is not opened.
                val session = DroneModel.activeDroneSession
                if (session != null) {
                    session.setSimMode(index)
                    if (index == 1) {
                        launchMeasure()
                    }
                }
            }.show()
    }

    private fun launchMeasure() {
        MeasureActivity.launchPosition(requireActivity() as BaseActivity)
    }

}
