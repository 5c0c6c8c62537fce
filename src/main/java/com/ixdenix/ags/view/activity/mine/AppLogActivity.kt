/*
 * Lists on-device log files under tabs, one tab per log source, and lets the user clear, share, or
 * zip and upload them with a note. The selected tab position is stored in LogViewModel.curPage,
 * and vm.onStart() then reloads the list through fetchData, which picks the loader for that page:
 * 0 reads app logs, 1 reads tombstone crash files and 2 reads an SDK log directory on external
 * storage. The same curPage value later chooses which directory the clear, share and upload
 * handlers work on, so tab order, page numbers and directory choice must stay in step. An upload
 * zips one file, builds an AppLog with device and app details, and hands both to UploadLogTask.
 */
package com.ixdenix.ags.view.activity.mine

import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.ixdenix.ags.repo.net.model.AppLog
import com.ixdenix.ags.view.dialog.ConfirmDialog
import com.ixdenix.ags.view.dialog.NoteDialog
import app.ags.net.AgsNet
import app.data.FileSharer
import app.data.PackageUtils
import app.data.ZipUtil
import app.device.DeviceFeatures
import app.format.DateUtils
import app.ids.LayoutIds
import app.ids.SessionState
import app.ids.StringIds
import app.ids.ViewIds
import app.list.PagedListActivity
import app.viewmodel.ProgressTask
import app.viewmodel2.ListViewModel
import rtsp.ViewHolderAdapter
import java.io.File

class AppLogActivity
    : PagedListActivity<AppLogActivity.LogFile, AppLogActivity.LogViewHolder>(LayoutIds.appLogActivity) {

    // fileName is the name inside its directory and is what share and upload open; displayName is
    // the text shown in the row and is also the sort key; lastModified is sent with an upload.
    class LogFile(
        val fileName: String,
        val fileSize: String,
        val displayName: String,
        val lastModified: Long,
    )

    // Assigned in createViewModel2 and read by the tab listener and by every clear, share and
    // upload handler, which all branch on its curPage.
    private lateinit var vm: LogViewModel

    // Passed to getExternalFilesDir, so page 0 reads from the app-specific external files area, as
    // page 1 does with the tombstones name below.
    private val appLogDirName = "applog"

    private val tombstoneDirName = "tombstones"

    // Resolved against the external storage root, not the app-specific directory; createViewModel2
    // turns it into the view model's page 2 directory.
    private val sdkLogPath = "SLog/com.selrevio.imagetransmission/"

    // Tab titles in page order, so selecting the tab at index i sets curPage to i.
    private lateinit var labels: Array<String>

    override fun createAdapter(): ViewHolderAdapter<LogFile, LogViewHolder> = LogAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Page 2 gets its own clear routine because resolveLogDirName maps no directory for it.
        addToolbarText(StringIds.clearAction) {
            when (vm.curPage) {
                0, 1 -> clearAppLogs()
                2 -> clearSdkLogs()
            }
        }
        // The third, SDK log tab is added only when DeviceFeatures.model equals this literal; on
        // other devices only pages 0 and 1 can be reached.
        val isMK15 = DeviceFeatures.model == "MK15"
        labels = when (isMK15) {
            true -> {
                arrayOf(getString(StringIds.appSettingLog), getString(StringIds.appSettingLogCrash), "SIYI SDK日志")
            }
            false -> {
                arrayOf(getString(StringIds.appSettingLog), getString(StringIds.appSettingLogCrash))
            }
        }
        for (label in labels) {
            findViewById<TabLayout>(ViewIds.tabLayout).addTab(findViewById<TabLayout>(ViewIds.tabLayout).newTab().setText(label))
        }
        // The listener is attached after the tabs are added, so adding them leaves curPage at its
        // initial 0, which matches the first tab.
        findViewById<TabLayout>(ViewIds.tabLayout).setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
            override fun onTabSelected(tab: TabLayout.Tab) {
                findViewById<TabLayout>(ViewIds.tabLayout).selectTab(tab)
                // Selecting the second tab sets curPage to 1, and the following onStart reloads
                // the list with crash files.
                vm.curPage = findViewById<TabLayout>(ViewIds.tabLayout).selectedTabPosition
                vm.onStart()
            }
        })
    }

    // resolveLogDirName returns null for any page but 0 and 1, which ends the method before a
    // dialog is shown.
    private fun clearAppLogs() {
        val dirName = resolveLogDirName() ?: return
        val label = when (vm.curPage) {
            0 -> StringIds.appClearLog
            else -> StringIds.appClearCrashLog
        }
        ConfirmDialog(this, getString(label))
            .setNegativeListener {
                // Every entry the directory lists is deleted, not only the names the page's filter
                // shows; a null directory or listing skips the loop, and the list is reloaded
                // either way.
                val dir = getExternalFilesDir(dirName)
                dir?.list()?.forEach {
                    val file = File(dir, it)
                    file.delete()
                }
                vm.onStart()
            }
            .show()
    }

    private fun clearSdkLogs() {
        ConfirmDialog(this, "确定清空本地所有SIYI SDK日志?")
            .setNegativeListener {
                // Deletes every entry in the SDK log directory, including files without the .log
                // suffix that the page does not list.
                vm.siyiCrashLog.list()?.forEach {
                    val file = File(vm.siyiCrashLog, it)
                    file.delete()
                }
                vm.onStart()
            }
            .show()
    }

    private fun newUploadTask(file: File, log: AppLog): ProgressTask {
        return UploadLogTask(file, log)
    }

    // The result pair is false with the returned URI when AgsNet.uploadLog returns non-null, and
    // true with the failure text otherwise.
    class UploadLogTask(private val file: File, private val log: AppLog) : ProgressTask() {

        override suspend fun start(): Pair<Boolean, String> {
            postProgress(getString2(StringIds.uploading))
            val uri = AgsNet.uploadLog(file, log)
            // the zipped copy is only needed for the upload
            file.delete()
            // The zip is deleted before this check, so it is gone after a failed upload too;
            // uploading again builds a new zip from the source file.
            return if (uri != null) {
                false to uri
            } else {
                true to getString2(StringIds.uploadFailed)
            }
        }
    }

    // The two app-specific directories use !!, so a null from getExternalFilesDir throws here; the
    // SDK path may not exist, which loadSdkLogs tolerates because File.list then returns null.
    override fun createViewModel2(): ListViewModel<LogFile> {
        vm = ViewModelProvider(this).get(LogViewModel::class.java).also {
            it.dirAppLog = getExternalFilesDir(appLogDirName)!!
            it.dirCrashLog = getExternalFilesDir(tombstoneDirName)!!
            val dir = File(Environment.getExternalStorageDirectory(), sdkLogPath)
            it.siyiCrashLog = dir
        }
        return vm
    }

    // fetchData reads curPage on each reload, so the activity sets curPage before calling onStart.
    class LogViewModel : ListViewModel<LogFile>() {
        var curPage = 0
        lateinit var dirAppLog: File
        lateinit var dirCrashLog: File
        lateinit var siyiCrashLog: File

        /**
         * A page outside 0 to 2 yields a null list with no error message.
         */
        override suspend fun fetchData(): Pair<List<LogFile>?, String?> {
            val files = when (curPage) {
                0 -> loadAppLogs()
                1 -> loadTombstones()
                2 -> loadSdkLogs()
                else -> return null to null
            }
            return files to null
        }

        private fun loadAppLogs(): List<LogFile> {
            val dir = dirAppLog
            val files = ArrayList<LogFile>()
            // Names must start with "ags-" exactly and end in ".log" in any case; for a
            // 23-character name, substring(4, 19) keeps the 15 characters that fit the
            // yyyyMMdd-HHmmss pattern parsed into lastModified.
            dir.list { _, name -> matchesPrefixSuffix("ags-", ".log", dir, name) }?.forEach {
                // strip the "ags-" prefix and ".log" suffix to get the timestamp
                val name = it.substring(4, it.length - 4)
                val fileSize = fileSizeFmt(File(dir, it).length())
                files.add(LogFile(it, fileSize, name, DateUtils.parseDate(name, "yyyyMMdd-HHmmss")))
            }
            if (files.size > 1) {
                files.sortWith(AppLogOrder())
            }
            return files
        }

        /**
         * Display text comes from the file's modification time, formatted in the same pattern as
         * app log names, so both tabs sort the same way.
         */
        private fun loadTombstones(): List<LogFile> {
            val dir = dirCrashLog
            val files = ArrayList<LogFile>()
            dir.list { _, name -> isTombstoneFile("tombstone_", ".xcrash", dir, name) }?.forEach {
                val file = File(dir, it)
                val fileSize = fileSizeFmt(file.length())
                val name = DateUtils.formatMillis(file.lastModified(), "yyyyMMdd-HHmmss")
                files.add(LogFile(it, fileSize, name, file.lastModified()))
            }
            if (files.size > 1) {
                files.sortWith(TombstoneOrder())
            }
            return files
        }

        /**
         * Accepts any name ending in .log in any case and is not sorted, so rows keep the order
         * File.list returns them in.
         */
        private fun loadSdkLogs(): List<LogFile> {
            val files = ArrayList<LogFile>()
            siyiCrashLog.list { dir, name -> isLogFile(".log", dir, name) }?.forEach {
                val file = File(siyiCrashLog, it)
                val fileSize = fileSizeFmt(file.length())
                val name = DateUtils.formatMillis(file.lastModified(), "yyyyMMdd-HHmmss")
                files.add(LogFile(it, fileSize, name, file.lastModified()))
            }
            return files
        }

        /**
         * Steps by 1000, with one decimal digit requested from DateUtils.formatDouble: 999 gives
         * 999B, 1500 gives 1.5 followed by KB, and 2500000 gives 2.5 followed by MB.
         */
        private fun fileSizeFmt(fileSize: Long): String {
            return when {
                fileSize < 1000 -> {
                    "${fileSize}B"
                }
                // Converting to Double before dividing keeps the fraction; Long division would
                // turn 1500 into 1.
                fileSize < 1000 * 1000 -> {
                    DateUtils.formatDouble(fileSize.toDouble() / 1000, 1) + "KB"
                }
                fileSize < 1000 * 1000 * 1000 -> {
                    DateUtils.formatDouble(fileSize / 1000.0 / 1000.0, 1) + "MB"
                }
                else -> {
                    DateUtils.formatDouble(fileSize / 1000.0 / 1000.0 / 1000.0, 1) + "GB"
                }
            }
        }

        /**
         * The prefix test is case-sensitive and the suffix test ignores case, so ags-x.LOG is
         * accepted but AGS-x.log is not.
         */
        private fun matchesPrefixSuffix(prefix: String, suffix: String, file: File, name: String): Boolean {
            return name.startsWith(prefix) && name.endsWith(suffix, ignoreCase = true)
        }

        private fun isTombstoneFile(prefix: String, suffix: String, file: File, name: String): Boolean {
            return name.startsWith(prefix) && name.endsWith(suffix, ignoreCase = true)
        }

        private fun isLogFile(suffix: String, file: File, name: String): Boolean {
            return name.endsWith(suffix, ignoreCase = true)
        }

        /**
         * The arguments are swapped in compareValues, giving descending order; as displayName is
         * yyyyMMdd-HHmmss, string order equals time order and the newest file comes first.
         */
        class TombstoneOrder : Comparator<LogFile> {
            override fun compare(a: LogFile, b: LogFile): Int {
                return compareValues(b.displayName, a.displayName)
            }
        }

        class AppLogOrder : Comparator<LogFile> {
            override fun compare(a: LogFile, b: LogFile): Int {
                return compareValues(b.displayName, a.displayName)
            }
        }
    }

    // A null result on page 2 tells clearAppLogs there is nothing it handles.
    private fun resolveLogDirName(): String? {
        return when (vm.curPage) {
            0 -> appLogDirName
            1 -> tombstoneDirName
            else -> null
        }
    }

    // The authority built from packageName must match a FileProvider declared with that authority
    // for the share to resolve.
    private fun shareLogFile(item: LogFile) {
        val dirName =
            when (vm.curPage) {
                0 -> appLogDirName
                1 -> tombstoneDirName
                else -> ""
            }
        // Page 2 maps to a blank name, so sharing does nothing on the SDK tab.
        if (dirName.isBlank()) return
        val file = File(getExternalFilesDir(dirName), item.fileName)
        FileSharer.shareFile(
            this,
            "$packageName.fileprovider",
            file.absolutePath,
            getString(StringIds.shareTitle)
        )
    }

    private fun uploadAppLogFile(item: LogFile) {
        showProgressDialog(getString(StringIds.uploading))
        val dirName =
            when (vm.curPage) {
                0 -> appLogDirName
                1 -> tombstoneDirName
                else -> ""
            }
        if (dirName.isBlank()) return
        val dir = getExternalFilesDir(dirName)
        if (dir == null) {
            dismissLoading()
            return
        }
        // ZipUtil.zip takes the directory path and file name and returns the zip path, or null,
        // after which the method stops without a message.
        val zipPath = ZipUtil.zip(dir.path, item.fileName)
        dismissLoading()
        if (zipPath == null) return
        NoteDialog.show(this) { note ->
            val isCrash = vm.curPage == 1
            // Type 2 marks a crash log from page 1 and 1 an app log; the user id falls back to 0
            // when no user is set.
            val log = AppLog(
                if (isCrash) 2 else 1,
                item.lastModified,
                note,
                item.fileName,
                SessionState.flavor,
                Build.SUPPORTED_ABIS.joinToString(","),
                Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT.toString(),
                Build.MODEL,
                Build.PRODUCT,
                Build.MANUFACTURER,
                PackageUtils.getVersionCode(this).toString(),
                PackageUtils.getVersionName(this),
                SessionState.user?.userId ?: 0,
            )
            runTask(newUploadTask(File(zipPath), log))
        }
    }

    // Called only from page 2, where the mapping gives type 2; the file is zipped from the SDK
    // directory rather than an app-specific one.
    private fun uploadSdkLogFile(item: LogFile) {
        // log type sent to the server: 1 = app log, 2 = crash log
        val type = when (vm.curPage) {
            0 -> 1
            1 -> 2
            2 -> 2
            else -> -1
        }
        if (type == -1) return
        showProgressDialog(getString(StringIds.uploading))
        val zipPath = ZipUtil.zip(vm.siyiCrashLog.path, item.fileName)
        dismissLoading()
        if (zipPath == null) return
        NoteDialog.show(this) { note ->
            val log = AppLog(
                type,
                item.lastModified,
                note,
                item.fileName,
                SessionState.flavor,
                Build.SUPPORTED_ABIS.joinToString(","),
                Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT.toString(),
                Build.MODEL,
                Build.PRODUCT,
                Build.MANUFACTURER,
                PackageUtils.getVersionCode(this).toString(),
                PackageUtils.getVersionName(this),
                SessionState.user?.userId ?: 0,
            )
            runTask(newUploadTask(File(zipPath), log))
        }
    }

    private inner class LogAdapter : ViewHolderAdapter<LogFile, LogViewHolder>(LayoutIds.logItem) {

        override fun holderFromView(view: View): LogViewHolder {
            return LogViewHolder(view)
        }

        override fun bindItem(holder: LogViewHolder, elem: LogFile) {
            // Shows displayName and fileSize separated by four spaces.
            holder.nameView.text = "${elem.displayName}    ${elem.fileSize}"
        }
    }

    inner class LogViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val nameView: TextView = view.findViewById(ViewIds.nameText)

        init {
            // Only the name, share and upload controls of the item layout stay in use in this
            // list.
            view.findViewById<CheckBox>(ViewIds.checkBox).visibility = View.GONE
            view.findViewById<ImageView>(ViewIds.badge).visibility = View.GONE
            view.findViewById<ImageView>(ViewIds.shareButton).setOnClickListener {
                // The item is looked up by adapterPosition at click time, so a rebound
                // holder acts on its current item.
                shareLogFile(getItem(adapterPosition))
            }
            view.findViewById<ImageView>(ViewIds.uploadButton).setOnClickListener {
                val item = getItem(adapterPosition)
                // App and crash logs share one upload path and SDK logs take another, since they
                // are read from different directories.
                when (vm.curPage) {
                    0, 1 -> uploadAppLogFile(item)
                    2 -> uploadSdkLogFile(item)
                }
            }
        }
    }
}
