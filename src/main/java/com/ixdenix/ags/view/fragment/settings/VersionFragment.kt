/*
 * Shows the drone's version info on a settings screen and lets the user send version-specific
 * commands and download or apply parameter files. setupViews wires the buttons and labels to
 * onClick, saves the serial text colors, and observes version and status data before requesting
 * version info from the active session. Each version update refreshes the text fields and caches
 * the values that sendCommand later packs into CommandMessage tasks. It also sets isCustomMode,
 * which picks the visible group and whether keys take the -v9 form. Parameter files live in the
 * app's param directory: showParamFileDialog queues a download by file name, while uploadParam
 * lists params from AgsNet and, through ParamUploadCallback, fetchAndSendParam applies the chosen
 * one.
 */
package com.ixdenix.ags.view.fragment.settings

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import app.ags.net.AgsNet
import app.ids.SessionState
import app.protocol.ExtendedStatus
import app.protocol.VersionInfo
import app.rtk.task.CommandMessage
import app.rtk.task.ParamTool
import app.viewmodel2.DroneModel
import app.viewmodel2.WhiteList
import callbacks.BaseFragment
import com.ixdenix.ags.R
import com.ixdenix.ags.view.dialog.InputDialog
import com.ixdenix.ags.view.dialog.RadioListDialog
import java.io.File

/**
 * Reads/updates firmware versions and uploads params.
 */
class VersionFragment : BaseFragment(R.layout.fragment_version), View.OnClickListener {
    /**
     * Radar version strings, copied from the build, firmware and region of each VersionInfo;
     * sendCommand reads them and queues no radar message when isValidVersion rejects one.
     */
    private var radarVersion = ""
    private var frontRadarVersion = ""
    private var backRadarVersion = ""
    /**
     * Last serial seen, so highlightInvalidSerial runs only when the serial changes.
     */
    private var serialNumber = ""
    /**
     * Set from VersionInfo.isNewVersion; it chooses the visible group, the firmware limits
     * compared in updateVersionInfo and the -v9 keys in onClick.
     */
    private var isCustomMode = false
    /**
     * Last seen bit-0 states of the link and warning flags; applyStatusFlags changes the groups
     * only when these change.
     */
    private var isLinked = false
    private var hasWarning = false
    private val paramSuffix = ".param"
    /**
     * Numbers packed into the fcu/fmu-v9, imu and pmu-v9 command messages.
     */
    private var fmuVersion = 0
    private var imuVersion = 0
    private var pmuVersion = 0
    /**
     * Original serial text colors, captured in setupViews before any recoloring, so a whitelisted
     * serial can be restored after being shown red.
     */
    private var serialTextColors: ColorStateList? = null

    override fun setupViews() {
        val root = requireView()
        root.findViewById<TextView>(R.id.fmuButton).setOnClickListener(this)
        root.findViewById<TextView>(R.id.fcuButton).setOnClickListener(this)
        root.findViewById<TextView>(R.id.imuButton).setOnClickListener(this)
        root.findViewById<TextView>(R.id.imuLabel).setOnClickListener(this)
        root.findViewById<TextView>(R.id.pmuButton).setOnClickListener(this)
        root.findViewById<TextView>(R.id.pmuLabel).setOnClickListener(this)
        root.findViewById<TextView>(R.id.radarV9Button).setOnClickListener(this)
        root.findViewById<TextView>(R.id.radarV9Label).setOnClickListener(this)
        root.findViewById<TextView>(R.id.paramFileButton).setOnClickListener(this)
        root.findViewById<TextView>(R.id.uploadParamButton).setOnClickListener(this)
        root.findViewById<TextView>(R.id.fradarV9Button).setOnClickListener(this)
        root.findViewById<TextView>(R.id.fradarLabel).setOnClickListener(this)
        root.findViewById<TextView>(R.id.bradarV9Button).setOnClickListener(this)
        root.findViewById<TextView>(R.id.bradarLabel).setOnClickListener(this)
        root.findViewById<TextView>(R.id.seedButton).setOnClickListener(this)
        root.findViewById<TextView>(R.id.seedLabel).setOnClickListener(this)
        // Captured here, before the observers below can turn the text red.
        serialTextColors = root.findViewById<TextView>(R.id.serialText).textColors
        updateGroupVisibility()
        // Observers are registered before requestVersionInfo so the reply reaches this screen;
        // with no active session, no request is sent.
        observeLiveData(DroneModel.versionInfoData) { updateVersionInfo(it) }
        observeLiveData(DroneModel.imuInfoData) { applyStatusFlags(it) }
        DroneModel.activeDroneSession?.requestVersionInfo()
    }

    private fun updateGroupVisibility() {
        val root = requireView()
        // INVISIBLE rather than GONE keeps the hidden group's space in the layout.
        root.findViewById<Group>(R.id.groupCustomMode).visibility = if (isCustomMode) View.VISIBLE else View.INVISIBLE
        root.findViewById<Group>(R.id.groupStandardMode).visibility = if (!isCustomMode) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Returns everything from index 4 on as an Int, e.g. "MA0107" gives 7; sendCommand calls it
     * only after isValidVersion accepts the string.
     */
    private fun parseVersionNumber(version: String): Int {
        return version.substring(4, version.length).toInt()
    }

    /**
     * Accepts a version containing M or E anywhere in it.
     */
    private fun isValidVersion(version: String): Boolean {
        return version.contains("M") || version.contains("E")
    }

    /**
     * Uses the first character and the characters at indices 2 and 3: with prefix "bradar",
     * "MA0107" gives "bradar-mb1" and "EA0207" gives "bradar-eb0". Any other first character keeps
     * the bare prefix before the 0/1 digit.
     */
    private fun buildParamKey(prefix: String, version: String): String {
        val key = version.substring(0, 1)
        val id = version.substring(2, 4)
        val base = when (key) {
            "M" -> "$prefix-mb"
            "E" -> "$prefix-eb"
            else -> prefix
        }
        return "${base}${if (id == "01") "1" else "0"}"
    }

    /**
     * Resolves name plus .param inside the app's external param directory; if that directory is
     * null, File treats the name as a relative path.
     */
    private fun getParamFile(name: String): File {
        val dir: File? = requireContext().getExternalFilesDir("param")
        return File(dir, "$name$paramSuffix")
    }

    /**
     * Rejects names that resolve outside the param directory, e.g. "../x", whose canonical path
     * leaves it. Appending the separator also keeps a sibling such as param2 from matching.
     */
    private fun isInParamDir(file: File): Boolean {
        val base = (requireContext().getExternalFilesDir("param") ?: File("")).canonicalFile
        return file.canonicalPath.startsWith(base.path + File.separator)
    }

    /**
     * Null values are ignored. Each update refreshes the text fields and caches the values
     * sendCommand uses, then shows a marker for each compared version that is below its latest
     * value in SessionState.
     */
    private fun updateVersionInfo(versionInfo: VersionInfo?) {
        if (versionInfo != null) {
            val root = requireView()
            root.findViewById<TextView>(R.id.productText).text = versionInfo.product
            root.findViewById<TextView>(R.id.serialText).text = versionInfo.serial
            root.findViewById<TextView>(R.id.patchText).text = versionInfo.patch.toString()
            root.findViewById<TextView>(R.id.revisionText).text = versionInfo.revision.toString()
            root.findViewById<TextView>(R.id.yearText).text = versionInfo.year.toString()
            root.findViewById<TextView>(R.id.firmwareText).text = versionInfo.firmware
            root.findViewById<TextView>(R.id.regionText).text = versionInfo.region
            root.findViewById<TextView>(R.id.buildText).text = versionInfo.build
            fmuVersion = versionInfo.patch
            isCustomMode = versionInfo.isNewVersion
            // Keeps the last six decimal digits, e.g. revision 12345678 gives 345678.
            imuVersion = versionInfo.revision % 1000000
            pmuVersion = versionInfo.year
            radarVersion = versionInfo.build
            frontRadarVersion = versionInfo.firmware
            backRadarVersion = versionInfo.region
            requireView().findViewById<TextView>(R.id.minorText).text = versionInfo.minor.toString()
            requireView().findViewById<TextView>(R.id.majorText).text = versionInfo.major.toString()
            // Runs after isCustomMode is updated so the groups match the new mode.
            updateGroupVisibility()
            if (isCustomMode) {
                val root = requireView()
                // Custom mode compares FMU and PMU against the V9 limits and leaves
                // standardVersionView untouched.
                root.findViewById<View>(R.id.fmuStatusView).visibility = if (fmuVersion < SessionState.latestV9FmuFirmware) View.VISIBLE else View.GONE
                root.findViewById<View>(R.id.customVersionView).visibility = if (pmuVersion < SessionState.latestV9PmuFirmware) View.VISIBLE else View.GONE
            } else {
                val root = requireView()
                // Standard mode compares the same patch number against the FCU limit, and the IMU
                // against its own limit.
                root.findViewById<View>(R.id.fmuStatusView).visibility = if (fmuVersion < SessionState.latestFcuFirmware) View.VISIBLE else View.GONE
                root.findViewById<View>(R.id.standardVersionView).visibility = if (imuVersion < SessionState.latestImuFirmware) View.VISIBLE else View.GONE
            }
            // Only a changed serial re-queries the whitelist.
            if (serialNumber != versionInfo.serial) {
                serialNumber = versionInfo.serial
                highlightInvalidSerial(serialNumber)
            }
        }
    }

    /**
     * Tests bit 0 of each flag word (infix and binds tighter than ==), e.g. linkFlags 3 counts as
     * linked and 2 does not.
     */
    private fun applyStatusFlags(status: ExtendedStatus) {
        val linked = status.linkFlags and 1 == 1
        val warning = status.warningFlags and 1 == 1
        if (isLinked != linked) {
            isLinked = linked
            requireView().findViewById<Group>(R.id.linkedGroup).visibility = if (isLinked) View.VISIBLE else View.GONE
        }
        if (hasWarning != warning) {
            hasWarning = warning
            requireView().findViewById<Group>(R.id.warningGroup).visibility = if (hasWarning) View.VISIBLE else View.GONE
        }
    }

    /**
     * A negative index from WhiteList.checkFcu marks the serial red; otherwise the saved colors
     * are restored, or nothing changes if none were saved.
     */
    private fun highlightInvalidSerial(serial: String) {
        val index = WhiteList.checkFcu(serial)
        if (index < 0) {
            requireView().findViewById<TextView>(R.id.serialText).setTextColor(Color.RED)
        } else {
            serialTextColors?.let { requireView().findViewById<TextView>(R.id.serialText).setTextColor(it) }
        }
    }

    /**
     * Without an active session no dialog opens. The single field's text names the file, and the
     * download is queued only if that file stays inside the param directory.
     */
    private fun showParamFileDialog() {
        val session = DroneModel.activeDroneSession ?: return
        val dialog = InputDialog(requireContext(), getString(R.string.ver_param_file_name))
        dialog.addEmptyField(getString(R.string.ver_param_fn_example))
            .setConfirmListener { text ->
                val file = getParamFile(text[0])
                if (!isInParamDir(file)) return@setConfirmListener
                enqueueTask(ParamTool.DownloadParamTask(session, file, text[0]))
            }.show()
    }

    /**
     * Maps the key to a command code, opens a stream for it, then builds a CommandMessage with the
     * matching cached version. Unknown keys return before any stream is created, and a radar whose
     * version isValidVersion rejects gets no message queued. timestamp is passed through
     * unchanged.
     */
    private fun sendCommand(key: String, timestamp: Boolean = true) {
        val session = DroneModel.activeDroneSession ?: return
        val command = when (key) {
            "fcu", "fmu-v9" -> 200
            "imu" -> 201
            "pmu-v9" -> 204
            "radar", "radar-v9" -> 56
            "bradar", "bradar-v9" -> 52
            "fradar", "fradar-v9" -> 51
            "seed" -> 71
            else -> return
        }
        val streamId = session.createStream(command)
        val message = when (key) {
            "fcu", "fmu-v9" -> CommandMessage(streamId, key, fmuVersion, timestamp)
            "imu" -> CommandMessage(streamId, key, imuVersion, timestamp)
            "bradar" -> if (isValidVersion(backRadarVersion)) {
                // Radar messages carry the key from buildParamKey and the number from
                // parseVersionNumber rather than the raw key and a cached Int.
                CommandMessage(
                    streamId,
                    buildParamKey(key, backRadarVersion),
                    parseVersionNumber(backRadarVersion),
                    timestamp,
                )
            } else return
            "bradar-v9" -> if (isValidVersion(backRadarVersion)) {
                CommandMessage(
                    streamId,
                    buildParamKey(key, backRadarVersion),
                    parseVersionNumber(backRadarVersion),
                    timestamp,
                )
            } else return
            "pmu-v9" -> CommandMessage(streamId, key, pmuVersion, timestamp)
            "radar", "radar-v9" -> if (isValidVersion(radarVersion)) {
                CommandMessage(
                    streamId,
                    buildParamKey(key, radarVersion),
                    parseVersionNumber(radarVersion),
                    timestamp,
                )
            } else return
            "fradar", "fradar-v9" -> if (isValidVersion(frontRadarVersion)) {
                CommandMessage(
                    streamId,
                    buildParamKey(key, frontRadarVersion),
                    parseVersionNumber(frontRadarVersion),
                    timestamp,
                )
            } else return
            "seed" -> CommandMessage(streamId, key, 0, timestamp)
            else -> return
        }
        enqueueTask(message)
    }

    /**
     * Runs in launchJob. An error message is shown as a toast and ends the job, an empty list
     * shows noDroneParams, and a null list with no error does nothing. Otherwise each param
     * becomes a radio item tagged with its paramId, which ParamUploadCallback turns back into a
     * Long.
     */
    private fun uploadParam() {
        launchJob {
            val (params, errorMessage) = AgsNet.getDroneParams()
            if (errorMessage != null) {
                showToast(errorMessage)
                return@launchJob
            }

            if (params != null) {
                if (params.isEmpty()) {
                    showToastResId(R.string.noDroneParams)
                    return@launchJob
                }

                RadioListDialog(requireContext(), "")
                    .apply {
                        params.forEach { param ->
                            addItemWithTag(param.paramName, "${param.paramId}")
                        }
                    }
                    .setOnSelectListener(ParamUploadCallback(this@VersionFragment, params))
                    .show()
            }
        }
    }

    /**
     * Called from ParamUploadCallback. Fetches the param by id, then stops silently with no active
     * session, shows noDroneParams when no response came, and queues ApplyParamTask only for a
     * file path inside the param directory.
     */
    internal fun fetchAndSendParam(name: String, id: Long) {
        launchJob {
            val (response) = AgsNet.getDroneParam(id)
            val session = DroneModel.activeDroneSession ?: return@launchJob
            if (response != null) {
                val file = getParamFile(name)
                if (!isInParamDir(file)) return@launchJob
                enqueueTask(ParamTool.ApplyParamTask(session, file, response.param))
            } else {
                showToastResId(R.string.noDroneParams)
            }
        }
    }

    /**
     * Buttons fall through to sendCommand with timestamp false; labels call sendCommand themselves
     * with the default true. In custom mode the fmu, radar, fradar and bradar keys take the -v9
     * form, while the file and upload buttons open their dialogs instead.
     */
    override fun onClick(view: View?) {
        val key = when (view?.id) {
            R.id.fmuButton -> if (isCustomMode) "fmu-v9" else "fcu"
            R.id.fcuButton -> {
                sendCommand(if (isCustomMode) "fmu-v9" else "fcu")
                return
            }
            R.id.imuButton -> "imu"
            R.id.imuLabel -> {
                sendCommand("imu")
                return
            }
            R.id.pmuButton -> "pmu-v9"
            R.id.pmuLabel -> {
                sendCommand("pmu-v9")
                return
            }
            R.id.radarV9Button -> if (isCustomMode) "radar-v9" else "radar"
            R.id.radarV9Label -> {
                sendCommand(if (isCustomMode) "radar-v9" else "radar")
                return
            }
            R.id.paramFileButton -> {
                showParamFileDialog()
                return
            }
            R.id.uploadParamButton -> {
                uploadParam()
                return
            }
            R.id.fradarV9Button -> if (isCustomMode) "fradar-v9" else "fradar"
            R.id.fradarLabel -> {
                sendCommand(if (isCustomMode) "fradar-v9" else "fradar")
                return
            }
            R.id.bradarV9Button -> if (isCustomMode) "bradar-v9" else "bradar"
            R.id.bradarLabel -> {
                sendCommand(if (isCustomMode) "bradar-v9" else "bradar")
                return
            }
            R.id.seedButton -> "seed"
            R.id.seedLabel -> {
                sendCommand("seed")
                return
            }
            else -> return
        }
        sendCommand(key, false)
    }

}
