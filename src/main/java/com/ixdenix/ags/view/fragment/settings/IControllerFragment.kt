/*
 * Settings screen for a controller and its RTCM correction source. It wires a two-choice hand-mode
 * selector, action buttons and several LiveData observers from DroneModel and RtkSourceManager to
 * show or hide layout parts. Button clicks start background tasks, and `pendingAction` records
 * which task is running so `onLoadResult` can route its result. Qx login data is cached in
 * `ParamStore` with a timestamp: `onQxInfoChanged` writes it and `onLoadResult` reuses it for 15
 * minutes. Subclasses supply the PN task through `createPendingState` and react to connection
 * changes through `onConnectionChanged`.
 */
package com.ixdenix.ags.view.fragment.settings

import app.list.ToolbarActivity
import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import callbacks.BaseFragment
import com.ixdenix.ags.model.QxInfo
import com.ixdenix.ags.view.dialog.ConfirmDialog
import com.ixdenix.ags.view.dialog.InputDialog
import com.ixdenix.api.widget.ButtonGroup
import app.config2.ParamStore
import app.log.QxHelper
import app.ids.LayoutIds
import app.ids.SessionState
import app.ids.StringIds
import app.ids.ViewIds
import app.protocol.ParamSet
import app.rtk.task.ActiveTask
import app.viewmodel.ProgressTask
import app.viewmodel2.DroneModel
import app.viewmodel2.RtkSourceManager

abstract class IControllerFragment : BaseFragment(LayoutIds.controllerLayout), View.OnClickListener {
    /**
     * Supplies the task queued when the connect or PN button is pressed; its result reaches
     * `onLoadResult` under the "pn" action.
     */
    abstract fun createPendingState(): ProgressTask

    /**
     * Created in `setupViews`, so `onClick`, `onLoadResult` and the observers must not run before
     * it.
     */
    protected lateinit var config: ParamStore
    /**
     * Last applied or synced hand choice, restored onto the button group when the change dialog
     * takes its positive path.
     */
    private var handIndex = 3
    /**
     * Set just before a task is queued ("pn" or "act") and cleared after each load result, so a
     * result is handled only once.
     */
    private var pendingAction: String = ""
    /**
     * Toolbar text added while the connection state is 2; kept so it can be removed before a
     * replacement is added or when the view is destroyed.
     */
    private var toolbarView: View? = null

    override fun setupViews() {
        config = ParamStore(requireContext())

        val items = Array(2) { "" }
        items[0] = getString(StringIds.jpLabel)
        items[1] = getString(StringIds.usLabel)
        // Index 0 gets `jpLabel` and index 1 gets `usLabel`, matching the ids that
        // `applyHandIndex` maps to "jp" and "us".
        requireView().findViewById<ButtonGroup>(ViewIds.handGroup).setItems(-1, intArrayOf(0, 1), items)
        requireView().findViewById<ButtonGroup>(ViewIds.handGroup).setOnSelectListener(object : ButtonGroup.OnSelectListener {
            override fun onSelect(v: ButtonGroup, id: Int) {
                // A selection is not applied directly: the negative listener sends the new index,
                // while the positive listener puts the group back on `handIndex`.
                ConfirmDialog(
                    context!!,
                    getString(StringIds.changeHandTitle)
                ).setCancelable2(false)
                    .setNegativeListener { applyHandIndex(id) }
                    .setPositiveListener {
                        requireView().findViewById<ButtonGroup>(ViewIds.handGroup).setChoice(
                            handIndex
                        )
                    }
                    .show()
            }
        })

        requireView().findViewById<TextView>(ViewIds.connectButton).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.setupButton).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.pnButton).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.infoText).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.activateButton).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(ViewIds.loadingLayout).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.ntripButton).setOnClickListener(this)

        // The connect button shows only for rtcmType 0 or 1, and the NTRIP button hides only for
        // rtcmType 1.
        requireView().findViewById<TextView>(ViewIds.connectButton).visibility =
            if (SessionState.rtcmType == 0 || SessionState.rtcmType == 1) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(ViewIds.ntripButton).visibility =
            if (SessionState.rtcmType == 1) View.GONE else View.VISIBLE

        observeLiveData(DroneModel.connectionState, Observer { onStatusChanged(it) })
        observeLiveData(DroneModel.typeLiveData, Observer { onSourceChanged(it as String?) })
        observeLiveData(RtkSourceManager.sourceTypeLive, Observer { onModeChanged(it) })
        observeLiveData(DroneModel.qxInfoData, Observer { onQxInfoChanged(it) })
        observeLiveData(RtkSourceManager.ntripStateLive, Observer { onPnChanged(it) })

        DroneModel.activeDroneSession?.setTrackMode(4)
        DroneModel.pauseController()
    }

    private fun setControllerType(type: String) {
        DroneModel.sendCommand("type", type)
    }

    // Stores the chosen hand mode and sends it to the controller
    private fun applyHandIndex(index: Int) {
        // Stored before the mapping, so an index other than 0 or 1 is still recorded but nothing
        // is sent.
        handIndex = index
        val type = when (index) {
            0 -> "jp"
            1 -> "us"
            else -> return
        }
        setControllerType(type)
    }

    override fun onLoadResult(result: Boolean, message: String?) {
        super.onLoadResult(result, message)
        // Routes the result by the action that queued the task; an empty action ignores it.
        when (pendingAction) {
            "pn" -> when (SessionState.rtcmType) {
                0 -> {
                    requireView().findViewById<LinearLayout>(ViewIds.ipLayout).visibility = View.VISIBLE
                    val pn = DroneModel.pdtInfoLiveData.value as String? ?: ""
                    // For rtcmType 0 the PN label updates only on success, but auth is requested
                    // with the PN (or "" when absent) either way.
                    if (result)
                        requireView().findViewById<TextView>(ViewIds.pnText).text = "PN: $pn"
                    DroneModel.requestQxAuth(pn)
                }

                1 -> {
                    requireView().findViewById<LinearLayout>(ViewIds.ipLayout).visibility = View.VISIBLE
                    val pn = DroneModel.pdtInfoLiveData.value as String? ?: ""
                    requireView().findViewById<TextView>(ViewIds.pnText).text = "PN: $pn"

                    // Cached Qx data is reused if the last stored connect time is under 15 * 60 *
                    // 1000 = 900000 ms old; e.g. stored at t and now t + 600000 reuses it, t +
                    // 1000000 does not.
                    val now = System.currentTimeMillis()
                    if (config.lastConnectTime != 0L) {
                        if (now - config.lastConnectTime < 15 * 60 * 1000L) {
                            val result = config.qxInfo
                            DroneModel.qxInfoData.postValue(result)
                            if (result != null) {
                                val parts = result.host.split(":")
                                if (parts.size > 1)
                                    DroneModel.connectServer(
                                        parts[0],
                                        parts[1].toInt(),
                                        result.mount,
                                        result.user,
                                        result.pass
                                    )
                            }
                        } else {
                            // Clearing the time lets the next non-empty Qx result be cached again
                            // in `onQxInfoChanged`.
                            config.lastConnectTime = 0
                            DroneModel.requestQxInfo()
                        }
                    } else {
                        DroneModel.requestQxInfo()
                    }
                }
            }

            "act" -> {
                // On a successful activation the activate button is replaced by the notice text;
                // failure leaves the view unchanged.
                if (result) {
                    requireView().findViewById<TextView>(ViewIds.activateButton).visibility = View.GONE
                    requireView().findViewById<TextView>(ViewIds.qxInfoText).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(ViewIds.qxInfoText).text =
                        getString(StringIds.activeNotice)
                }
            }

        }
        pendingAction = ""
    }

    override fun onDestroyView() {
        // Runs before `super` so the toolbar view is removed while the activity is still
        // reachable.
        removeToolbarView()
        super.onDestroyView()
    }

    private fun onStatusChanged(id: Int?) {
        // Only states 0, 1 and 2 change the view; 0 and 2 end loading, 1 starts it, and
        // `onConnectionChanged` is told true only for 2.
        if (id == 0 || id == 2) {
            requireView().findViewById<RelativeLayout>(ViewIds.loadingLayout).visibility = View.GONE

            if (id == 2) {
                // Removing first prevents a second toolbar view from piling up if state 2 arrives
                // again.
                removeToolbarView()
                toolbarView = (activity as ToolbarActivity).addToolbarText(StringIds.clearReceiverTitle) {
                    DroneModel.sendCommand("receiver", "")
                }
            } else {
                removeToolbarView()
            }
            onConnectionChanged(id == 2)
        } else if (id == 1) {
            requireView().findViewById<RelativeLayout>(ViewIds.loadingLayout).visibility = View.VISIBLE
        }
    }

    abstract fun onConnectionChanged(isConnected: Boolean)

    private fun onSourceChanged(type: String?) {
        if (type != null)
            selectSource(type)
    }

    private fun onModeChanged(mode: String?) {
        // "station" and "ntrip" return early and keep the hint visible; every other mode, null
        // included, falls through to hide it.
        when (mode) {
            "station" -> {
                requireView().findViewById<TextView>(ViewIds.infoText).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(ViewIds.linkLayout).visibility = View.GONE
                requireView().findViewById<LinearLayout>(ViewIds.ipLayout).visibility = View.GONE
                requireView().findViewById<TextView>(ViewIds.hintText).visibility = View.VISIBLE
                return
            }

            "ntrip" -> {
                requireView().findViewById<TextView>(ViewIds.infoText).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(ViewIds.linkLayout).visibility = View.GONE
                requireView().findViewById<LinearLayout>(ViewIds.ipLayout).visibility = View.VISIBLE
                requireView().findViewById<TextView>(ViewIds.hintText).visibility = View.VISIBLE
                return
            }

            "qx", "usb" -> {
                requireView().findViewById<TextView>(ViewIds.infoText).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(ViewIds.linkLayout).visibility = View.GONE
                requireView().findViewById<LinearLayout>(ViewIds.ipLayout).visibility =
                    View.VISIBLE
            }

            else -> {
                // Any unknown or null mode also resets the last RTCM time to 0.
                DroneModel.setLastRtcmTime(0L)
                requireView().findViewById<TextView>(ViewIds.infoText).visibility = View.GONE
                requireView().findViewById<LinearLayout>(ViewIds.linkLayout).visibility = View.VISIBLE
            }
        }

        requireView().findViewById<TextView>(ViewIds.hintText).visibility = View.GONE
    }

    private fun onQxInfoChanged(result: QxInfo?) {
        if (result != null) {
            // Caches only a non-empty host and only when no time is stored, so the first result in
            // each window is kept; the manual NTRIP entry posts an empty host and is never cached.
            if (result.host != "" && config.lastConnectTime == 0L) {
                config.lastConnectTime = System.currentTimeMillis()
                config.qxInfo = result
            }
        }
        val pn = DroneModel.pdtInfoLiveData.value as String?
        requireView().findViewById<TextView>(ViewIds.pnText).text =
            if (pn != null) "PN: ${DroneModel.pdtInfoLiveData.value ?: ""}" else ""
        // Null hides both views; an inactive result offers activation; an active one shows its
        // status through `QxHelper`.
        if (result == null) {
            requireView().findViewById<TextView>(ViewIds.qxInfoText).visibility = View.GONE
            requireView().findViewById<TextView>(ViewIds.activateButton).visibility = View.GONE
        } else {
            if (!result.active) {
                requireView().findViewById<TextView>(ViewIds.qxInfoText).visibility = View.GONE
                requireView().findViewById<TextView>(ViewIds.activateButton).visibility = View.VISIBLE
            } else {
                requireView().findViewById<TextView>(ViewIds.qxInfoText).visibility = View.VISIBLE
                requireView().findViewById<TextView>(ViewIds.activateButton).visibility = View.GONE
                QxHelper.showQxStatus(
                    requireContext(),
                    requireView().findViewById(ViewIds.qxInfoText),
                    result
                )
            }
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            ViewIds.connectButton, ViewIds.pnButton -> {
                onPnActionClicked(0)
            }

            ViewIds.ntripButton -> {
                val parts = config.ntripPath.split("/")
                val hasPreset = parts.size > 1
                InputDialog(
                    requireContext(),
                    getString(StringIds.rtcmConnectTitle)
                )
                    .addPrefilledField(if (hasPreset) parts[0] else "", "User")
                    .addPrefilledField(if (hasPreset) parts[1] else "", "Pass")
                    .addPrefilledField(if (hasPreset) parts[2] else "", "MountPoint")
                    .addTypedField(if (hasPreset) parts[3] else "", "Port", InputType.TYPE_CLASS_NUMBER)
                    .addPrefilledField(if (hasPreset) parts[4] else "", "IP")
                    .setConfirmListener { entries ->
                        config.ntripPath = entries.joinToString("/")
                        // Posts an active placeholder with empty strings so the status text shows
                        // without touching the login cache.
                        DroneModel.qxInfoData.postValue(
                            QxInfo(
                                0,
                                0,
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                0,
                                true,
                                0
                            )
                        )
                        // Fields are reordered for the call: IP, port, mount point, user, pass. A
                        // port that is not an integer ends the listener here, after the path and
                        // placeholder have already been saved and posted.
                        DroneModel.connectServer(
                            entries[4],
                            entries[3].toIntOrNull() ?: return@setConfirmListener,
                            entries[2],
                            entries[0],
                            entries[1]
                        )
                    }.show()
            }

            ViewIds.setupButton -> {
                openSetup()
            }

            ViewIds.infoText -> {
                DroneModel.startRtcmReceiver()
            }

            ViewIds.activateButton -> {
                ConfirmDialog(
                    requireContext(),
                    getString(StringIds.rtcmActiveConfirm)
                )
                    .setNegativeListener {
                        // Set before queuing so the task's result is handled by the "act" branch
                        // of `onLoadResult`.
                        pendingAction = "act"
                        enqueueTask(ActiveTask(DroneModel.pdtInfoLiveData.value!! as String))
                    }
                    .show()
            }
        }
    }

    private fun onPnChanged(state: String?) {
        // A null NTRIP state shows the empty-PN text; any other value shows the set text.
        requireView().findViewById<TextView>(ViewIds.hintText).text =
            if (state == null)
                getString(StringIds.pnEmpty) else getString(StringIds.pnSet)
    }

    private fun onPnActionClicked(action: Int) {
        if (SessionState.rtcmType == 1) {
            // For rtcmType 1 the action needs `modeFlag` of at least 1, and missing settings count
            // as 0 and block it.
            if (((DroneModel.settingsLiveData.value as ParamSet?)?.modeFlag?.toInt() ?: 0) < 1) return
        }

        // Only action 0 is handled, and both the connect and PN buttons pass it.
        if (action == 0) {
            pendingAction = "pn"
            enqueueTask(createPendingState())
        }
    }

    private fun selectSource(type: String) {
        // Syncs the selector with the type reported by the drone and updates `handIndex` so a
        // cancelled change later restores this value; other types only show a toast.
        if (type == "us") {
            requireView().findViewById<ButtonGroup>(ViewIds.handGroup).setChoice(1)
            handIndex = 1
        } else if (type == "jp") {
            requireView().findViewById<ButtonGroup>(ViewIds.handGroup).setChoice(0)
            handIndex = 0
        } else showToastResId(StringIds.invalidMode)
    }

    private fun openSetup() {
        DroneModel.startConnection()
    }

    private fun removeToolbarView() {
        // Does nothing when no toolbar view is held, so it is fine to call more than once.
        if (toolbarView != null) {
            (activity as ToolbarActivity)
                .removeViewOnToolbar(toolbarView!!)
            toolbarView = null
        }
    }

    companion object
}
