/*
 * Sets up the application process. attachBaseContext first points crash capture at a "tombstones"
 * external directory. onCreate then fills the shared SessionState and DroneModel, picks the
 * server, starts AgsNet and PlanStore, and registers a connectivity receiver. Each connectivity
 * broadcast refreshes SessionState.networkAvailable. When a usable transport exists, it also
 * launches an IO coroutine that syncs plans and then uploads and deletes stale track files from
 * the "sortie" directory.
 */
package com.ixdenix.ags

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import app.ags.net.AgsNet
import app.config2.AppConfig
import app.config2.UserConfigStore
import app.data.LogFile
import app.device.DeviceFeatures
import app.farm.PlanStore
import app.ids.DefaultValues
import app.ids.SessionState
import app.log.SortieState
import app.log.TrackFileReader
import app.log.UpgradeHelper
import app.viewmodel2.DroneModel
import app.viewmodel2.WhiteList
import com.ixdenix.ags.view.activity.BaseActivity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import xcrash.XCrash

class AgsApp : Application() {
    /**
     * Set only by registerNetReceiver, which onCreate calls near its end; reading it before then
     * throws.
     */
    private lateinit var netReceiver: NetworkReceiver

    private fun registerNetReceiver() {
        netReceiver = NetworkReceiver()
        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(netReceiver, filter)
    }

    override fun onCreate() {
        super.onCreate()
        SessionState.flavor = "vk"
        BaseActivity.setOrientationMode(DeviceFeatures.orientationMode)
        DroneModel.controller = DeviceFeatures.createController(DroneModel)
        SortieState.init(this)
        SessionState.rtcmType = DefaultValues.RTCM_TYPE.toInt()
        WhiteList.initWhiteList(this, "")
        UpgradeHelper.setLogo("vk")
        val uc = UserConfigStore(this)
        val ac = AppConfig(this)
        SessionState.user = uc.getUserInfo()
        val flag = DefaultValues.SERVER_FLAG
        // Only a flag that converts to 0 selects the fixed address. A null flag or any other
        // value, such as 1, uses the server from AppConfig.
        val server = if (flag === null || flag.toInt() != 0) ac.server else "ag.server.example/api"
        AgsNet.init(this, server)
        AgsNet.smsSender = "vk"
        // Runs after AgsNet.init and after SessionState.user is loaded from the same
        // UserConfigStore.
        AgsNet.saveUserInfo(SessionState.user, uc.account, uc.getPassword())
        PlanStore.init(this)
        DroneModel.startSessionAlt(this)
        registerNetReceiver()
        SessionState.enabled = true
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        val ci = XCrash.InitParameters()
        val crashPath = getExternalFilesDir("tombstones")
        ci.setLogDir(crashPath?.path)
        // attachBaseContext runs before onCreate, so crashes during that setup are captured. If
        // external storage is unavailable, a null path is passed.
        XCrash.init(this, ci)
    }

    private fun startSync() {
        // Each qualifying broadcast launches a new coroutine, and nothing here stops runs from
        // overlapping. syncPlans finishes before checkLocalFile starts.
        GlobalScope.launch(Dispatchers.IO) {
            PlanStore.syncPlans()
            checkLocalFile()
        }
    }

    // uploads and removes sortie files that have not been touched for 30 minutes
    private suspend fun checkLocalFile() {
        val outFiles = getExternalFilesDir("sortie") ?: return
        for (fileName in outFiles.list() ?: return) {
            val segs = fileName.split("-")
            val ip = segs[0]
            val port = segs[1].toInt()
            if (ip == "" || port == 0) continue
            val trackFile = File(outFiles, fileName)
            val now = System.currentTimeMillis()
            val modTime = trackFile.lastModified()
            // 30 * 60 * 1000 is 1,800,000 ms. A file modified 10 minutes ago is skipped and
            // retried on a later broadcast.
            if (now - modTime < 30 * 60 * 1000) continue
            val reader = TrackFileReader(this, trackFile)
            // Plan fields are filled in only when planId is still 0, matching the plan by
            // startTime.
            if (reader.planId == 0L) {
                val planInfo = PlanStore.findPlan(reader.startTime)
                if (planInfo !== null) {
                    reader.blockId = planInfo.blockId
                    reader.planId = planInfo.blockId
                    reader.localBlockId = planInfo.localBlockId
                }
            }
            reader.sortie?.let { sortie ->
                AgsNet.uploadPlanSortie(null, sortie)
            }
            // Deleted once the upload call returns, including when sortie is null.
            trackFile.delete()
        }
    }

    inner class NetworkReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            if (hasNetworkConnection(context)) {
                startSync()
            }
            // Logged on every broadcast, with the value hasNetworkConnection has just written.
            LogFile.write("network connect:" + SessionState.networkAvailable + " " + intent.action)
        }
    }

    private fun hasNetworkConnection(context: Context): Boolean {
        val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connMgr.activeNetwork
            val nw = connMgr.getNetworkCapabilities(network)
            if (nw !== null) {
                // Only Wi-Fi or cellular counts as available, while the return also accepts
                // Ethernet. An Ethernet-only link therefore starts a sync yet leaves
                // networkAvailable false.
                SessionState.networkAvailable = nw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || nw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                return (nw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || nw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || nw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            }
            SessionState.networkAvailable = false
            return false
        }
        // Below API 23, the NetworkInfo connected check decides both the flag and the result.
        val activeNetwork = connMgr.activeNetworkInfo
        val visible = activeNetwork !== null && activeNetwork.isConnected
        SessionState.networkAvailable = visible
        return visible
    }
}
