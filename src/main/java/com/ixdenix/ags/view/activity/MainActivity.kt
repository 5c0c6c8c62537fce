/*
 * Home screen that wires six menu buttons and a close button, and sends each tap through a session
 * check that may detour to LoginActivity before the chosen screen opens. For the manual, auto and
 * measure modes, a service-provider user first picks a team from a server list, and the choice is
 * shared through DroneModel's current group id and saved in UserConfigStore.group. Startup work
 * runs only on first creation: a permission check, then a log file, a data sync for account type
 * 4, and a MainCheckTask.
 */
package com.ixdenix.ags.view.activity

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.ixdenix.ags.view.activity.blocks.MeasureActivity
import com.ixdenix.ags.view.activity.mine.LoginActivity
import com.ixdenix.ags.view.activity.mine.MineActivity
import com.ixdenix.ags.view.activity.team.TeamManageActivity
import com.ixdenix.ags.view.dialog.ConfirmDialog
import com.ixdenix.ags.view.dialog.RadioChoiceDialog
import com.ixdenix.ags.R
import app.ids.DefaultValues
import app.ids.SessionState
import app.viewmodel2.DroneModel
import app.data.LogFile
import app.ags.net.AgsNet
import app.config2.UserConfigStore
import app.rtk.task.MainCheckTask
import app.format.ContextUtils

/**
 * MainActivity: main launcher to handle permission grantings and available operations
 */
class MainActivity : BaseActivity(R.layout.activity_main_vk), View.OnClickListener {
    /* --------------------------------------------------------------------------------------------
     * LifeCycle
     * ---------------------------------------------------------------------------------------- */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ContextUtils.isLandscape(this)
        setLightStatusBar(true)
        findViewById<ImageView>(R.id.title_image)?.scaleType = ImageView.ScaleType.CENTER_CROP
        findViewById<View>(R.id.close).setOnClickListener { confirmQuit(this, it) }
        findViewById<View>(R.id.measure).setOnClickListener(this)
        findViewById<View>(R.id.manual).setOnClickListener(this)
        findViewById<View>(R.id.auto).setOnClickListener(this)
        findViewById<View>(R.id.setup).setOnClickListener(this)
        findViewById<View>(R.id.mine).setOnClickListener(this)
        findViewById<View>(R.id.manage).setOnClickListener(this)
        // A null savedInstanceState means a fresh launch, so the startup work is skipped when the
        // activity is recreated, for example after rotation.
        requestPermissionsAndLoad(savedInstanceState == null)
    }

    /* --------------------------------------------------------------------------------------------
     * View Callbacks
     * ---------------------------------------------------------------------------------------- */
    override fun onClick(v: View?) {
        // Every branch below either assigns both values or returns, so navigateByMode is reached
        // only for the five mode buttons.
        val nextActivity: Class<out BaseActivity>
        val actionType: String
        when (v?.id) {
            R.id.measure -> {
                nextActivity = MeasureActivity::class.java
                actionType = "measure"
            }
            R.id.manual -> {
                nextActivity = FlightManualActivity::class.java
                actionType = "manual"
            }
            R.id.auto -> {
                nextActivity = FlightAutoActivity::class.java
                actionType = "auto"
            }
            R.id.setup -> {
                // Settings skips the account check in navigateByMode and opens directly.
                openActivity(SettingActivity::class.java, "sim", true, "opensim", DefaultValues.OPEN_SIM)
                return
            }
            R.id.manage -> {
                nextActivity = ManageActivity::class.java
                actionType = "manage"
            }
            R.id.mine -> {
                nextActivity = MineActivity::class.java
                actionType = "mine"
            }
            else -> return
        }
        navigateByMode(nextActivity, actionType)
    }
    /* --------------------------------------------------------------------------------------------
     * Helper methods
     * -------------------------------------------------------------------------------------------- */

    private fun <T: BaseActivity> navigateByMode(nextActivity: Class<T>, actionType: String) {
        //a usable account needs a password and a user name
        val user = SessionState.user
        // Order matters: a missing user wins first, then a missing password, then a blank name;
        // for example, a user with hasPwd 1 and a blank userName gets "name".
        val loginType = when {
            user == null -> "pass"
            user.hasPwd == 0 -> "new_pass"
            user.userName.isBlank() -> "name"
            else -> ""
        }
        // An empty loginType means the account is usable; otherwise LoginActivity receives the
        // wanted actionType as "target" plus the missing piece as "type".
        if (loginType == "") {
            when (actionType) {
                "manual", "auto", "measure" -> chooseGroup(nextActivity)
                else -> openActivity(nextActivity)
            }
        } else
            openActivity(LoginActivity::class.java, "target", actionType, "type", loginType)
    }

    private fun <T: AppCompatActivity> chooseGroup(nextActivity: Class<T>) {
        // With no session user nothing opens.
        val user = SessionState.user ?: return
        // Users who are not service providers go straight to the screen with no team selected.
        if (!user.isServiceProvider){
            openActivity(nextActivity)
            DroneModel.setCurrentGroupId(null)
            return
        }
        // The dialog is shown before the fetch so it is visible while groups load; options are
        // added only after the result arrives.
        val dialog = RadioChoiceDialog(this, getString(R.string.main_get_group))
        dialog.show()
        launchJob() {
            val groups = AgsNet.getGroups()
            dismissLoading()
            // A null result from getGroups stops here without adding options.
            groups ?: return@launchJob
            val pref = UserConfigStore(this@MainActivity)
            // Only a positive saved group id is restored; 0 or a negative value becomes null, so
            // no option is preselected.
            DroneModel.setCurrentGroupId(pref.group.takeIf { it > 0L })
            // With no teams, a non-cancellable prompt offers the way to TeamManageActivity instead
            // of a choice.
            if (groups.isEmpty()) {
                ConfirmDialog(this@MainActivity, getString(R.string.no_team), true)
                    .setCancelable2(false)
                    .setNegativeListener { openActivity(TeamManageActivity::class.java) }
                    .show()
            } else {
                // Preselects the saved team, e.g. saved id 42 with groups [7, 42] selects index 1.
                groups.forEachIndexed { index, group ->
                    dialog.addOption(group.groupName, group.groupId.toString())
                    if (DroneModel.currentGroupId == group.groupId)
                        dialog.setSelectedIndex(index)
                }
                dialog.setTitle(getString(R.string.choose_team))
                // The tag is the groupId string added above, parsed back to Long; it is set before
                // being read with !!, so the saved preference matches the selection.
                dialog.setSelectListener { select, tag ->
                    DroneModel.setCurrentGroupId(tag.toLong())
                    pref.group = DroneModel.currentGroupId!!
                    openActivity(nextActivity)
                }
            }
        }
    }

    /* --------------------------------------------------------------------------------------------
     * Permissions Management
     * -------------------------------------------------------------------------------------------- */

    private fun requestPermissionsAndLoad(autoStart: Boolean) {
        startRegularWork(autoStart)
    }

    fun startRegularWork(autoStart: Boolean) {
        //collects the permission to be handled
        val permissions = mutableListOf(
            Manifest.permission.INTERNET,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
        )
        //BLUETOOTH_CONNECT is requested starting from API-31 (Android-12)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // BLUETOOTH_CONNECT exists only from API 31, so it is added just on those versions.
            permissions += Manifest.permission.BLUETOOTH_CONNECT
        }
        // The startup steps are passed as the callback of the permission check.
        doPermissionCheck(*permissions.toTypedArray()) {
            companionDelayStart(autoStart)
            doNothing()
        }
    }

    private fun companionDelayStart(autoStart: Boolean) {
        // On recreation (autoStart false) nothing is reopened or rerun.
        if (!autoStart)
            return
        // Logs go to the app-specific external "applog" directory under the name "ags".
        LogFile.open(getExternalFilesDir("applog"), "ags")
        // Only accountType 4 syncs; a null message means success, and of the non-null messages
        // only the relogin one is shown.
        if (SessionState.user?.accountType ==4){
            launchJob {
                val msg = AgsNet.syncAll()
                if (msg==null){
                    ContextUtils.showToast(this, getString(R.string.data_synced))
                }else if (msg == getString(R.string.relogin)){
                    ContextUtils.showToast(this, msg)
                }
            }
        }
        // The check task runs for every account type, independent of the sync.
        runTask(MainCheckTask())
    }

    private fun doNothing() {}

    companion object {
        /**
         * Quitting needs confirmation; the dialog's negative action runs QuitAction.
         */
        private fun confirmQuit(target: MainActivity, view: View) {
            ConfirmDialog(target, target.getString(R.string.main_quit))
                .setNegativeListener(QuitAction)
                .show()
        }
    }
}
