/*
 * Shows a list of logs merged from two sources: .dat files in the app's external "log" folder and
 * TimeRecord entries reported by the active drone session. LogViewModel owns the merged list,
 * keeps it sorted newest first and posts copies through itemsLiveData, which the fragment feeds
 * into LogAdapter. When versionInfoData reports isNewVersion and the listing has not run yet, an
 * UploadController subscribes to session status and requests time records, adding each record to
 * the view model until a terminating record completes it. Row buttons share a local file, upload
 * it with UploadLogTask or fetch it from the drone with LogFileTask. Every successful task
 * triggers a folder rescan through onLoadResult.
 */
package com.ixdenix.ags.view.fragment.settings

import android.app.Application
import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import app.ags.net.AgsNet
import app.data.FileSharer
import app.device.task.FileLogWriter
import app.device.task.LogFileTask
import app.device.task.LogReadTask
import app.format.DateUtils
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.list.ToolbarActivity
import app.protocol.TimeRecord
import app.viewmodel.CheckTask
import app.viewmodel.ProgressTask
import app.viewmodel2.DroneModel
import callbacks.BaseFragment
import com.ixdenix.ags.view.dialog.ConfirmDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import rtsp.BaseItemAdapter

class LogFragment: BaseFragment(LayoutIds.q0), View.OnClickListener {
    /**
     * Row state: fresh mirrors the row checkbox, count is the drone-side index passed to
     * LogFileTask (-1 when the drone has not reported the log), checked is true once a matching
     * local .dat file exists, and fileName has no extension.
     */
    class LogItem(var fresh: Boolean, var count: Int, var checked: Boolean, val fileName: String)

    private lateinit var viewModel: LogViewModel
    private lateinit var adapter: LogAdapter
    /**
     * Set from versionInfoData.isNewVersion; the empty hint V6 is only shown while this is true.
     */
    private var deviceConnected = false
    private var serial = ""
    /**
     * Kept so onDestroyView can detach the running listing's status listener.
     */
    private var uploadController: UploadController? = null
    /**
     * Set to 2 when a drone listing starts; onLoadResult then treats a success as the end of that
     * listing.
     */
    private var uploadStage = 0
    private lateinit var attachedView: View

    /**
     * Routes one row's three button clicks using fileName and position, which bindViewHolder
     * rewrites each time the row is reused.
     */
    inner class LogViewHolder(view: View): View.OnClickListener {
        val checkBox: CheckBox
        val titleView: TextView
        val shareButton: ImageView
        val importButton: ImageView
        val downloadButton: ImageView
        /**
         * Holds the item's drone index (LogItem.count), not its list position; -1 blocks the
         * download action.
         */
        var position: Int = -1
        var fileName: String = ""

        init {
            checkBox = view.findViewById(ViewIds.Z7)
            titleView = view.findViewById(ViewIds.B5)
            importButton = view.findViewById(ViewIds.pa)
            shareButton = view.findViewById(ViewIds.i8)
            downloadButton = view.findViewById(ViewIds.l2)
            view.findViewById<ImageView>(ViewIds.pa).setOnClickListener(this)
            view.findViewById<ImageView>(ViewIds.i8).setOnClickListener(this)
            view.findViewById<ImageView>(ViewIds.l2).setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            val id = v?.id
            when (id) {
                ViewIds.pa -> {
                    importLog(fileName)
                }
                ViewIds.i8 -> {
                    shareLog(fileName)
                }
                ViewIds.l2 -> {
                    if (position >= 0) {
                        showDownloadConfirm(fileName, position)
                    }
                }
                else -> {}
            }
        }
    }

    private inner class LogAdapter(context: Context): BaseItemAdapter<LogItem, LogViewHolder>(context,
        LayoutIds.d1, emptyList()) {
        override fun createHolder(view: View): LogViewHolder {
            return LogViewHolder(view)
        }

        override fun bindViewHolder(element: LogItem, position: Int, holder: LogViewHolder) {
            holder.titleView.text = element.fileName
            // The selection checkbox exists only for rows with a local file; INVISIBLE keeps its
            // space so titles stay aligned.
            holder.checkBox.visibility = if (element.checked) View.VISIBLE else View.INVISIBLE
            // The listener is replaced before isChecked is set, so a recycled row's old listener
            // cannot write this item's state into the previously bound item.
            holder.checkBox.setOnCheckedChangeListener { _, isChecked -> element.fresh = isChecked }
            holder.checkBox.isChecked = element.fresh
            holder.downloadButton.visibility = if (element.count < 0) View.GONE else View.VISIBLE
            // Share and import need the local file, so they are hidden for drone-only rows.
            holder.shareButton.visibility = if (element.checked) View.VISIBLE else View.GONE
            holder.importButton.visibility = if (element.checked) View.VISIBLE else View.GONE
            holder.fileName = element.fileName
            holder.position = element.count
        }
    }

    /**
     * 监听飞机返回的日志记录并更新日志列表
     */
    inner class UploadController: CheckTask() {
        /**
         * Subscribes before requesting records so no reply is missed; the precondition is always
         * reported as met, even with no active session.
         */
        override fun checkPrecondition(): Pair<Boolean, String?> {
            startObserving()
            DroneModel.activeDroneSession?.requestTimeRecords()
            return true to null
        }

        /**
         * Treats extra 1, the value onStateChanged passes to completeWith, as success and detaches
         * the listener; any other value reports failure.
         */
        override fun handleResult(extra: Int): Pair<Boolean, String?> {
            if (extra == 1) {
                stopObserving()
                return true to null
            }
            return false to null
        }

        fun stopObserving() {
            DroneModel.activeDroneSession?.removeStatusListener(onStateChanged)
        }

        private fun startObserving() {
            DroneModel.activeDroneSession?.addStatusListener(onStateChanged)
        }

        /**
         * Acts only on TimeRecord. A record with day 0 ends the listing without adding anything; a
         * record whose year equals its day also ends it but is still added, so year 4 with day 4
         * is listed and then finishes the task.
         */
        private val onStateChanged: (Any) -> Unit = {
            if (it is TimeRecord) {
                if (it.day == 0) {
                    completeWith(1)
                } else {
                    if (it.year == it.day) {
                        completeWith(1)
                    }
                    viewModel.addUploadedLog(it)
                }
            }
        }
    }

    /**
     * 上传日志到服务器请求
     * @param droneId 无人机序列号
     * @param logTime 日志时间
     * @param logFile 日志文件
     */
    class UploadLogTask(private val droneId: String, private val logTime: Long,
                        private val logFile: File): ProgressTask() {
        /**
         * AgsNet.uploadFile returns null on success; any non-null result becomes the failure
         * message.
         */
        override suspend fun execute(): Pair<Boolean, String?> {
            postProgress(getString2(StringIds.O9))
            val result = AgsNet.uploadFile(droneId, logTime, logFile)
            if (result != null) {
                return false to result
            }
            return true to getString2(StringIds.N9)
        }
    }

    /**
     * 创建上传日志文件的任务
     * @param droneId 无人机序列号
     * @param logTime 日志时间，为创建日期时间
     * @param logFile 日志文件
     * @return 新创建的上传日志任务
     */
    private fun createUploadTask(droneId: String, logTime: Long, logFile: File): ProgressTask =
        UploadLogTask(droneId, logTime, logFile)

    /**
     * Wires clicks, installs the toolbar actions, loads the local list once and observes both the
     * item list and drone version info; these observers decide which buttons and progress
     * indicator are visible.
     */
    override fun setupViews() {
        viewModel = ViewModelProvider(this).get(LogViewModel::class.java)
        requireView().findViewById<TextView>(ViewIds.T6).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.U6).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.V6).setOnClickListener(this)
        (activity as ToolbarActivity).addToolbarView(LayoutIds.r) {
            it.findViewById<View>(ViewIds.T7).setOnClickListener(this)
            it.findViewById<View>(ViewIds.Z1).setOnClickListener(this)
            attachedView = it
        }
        adapter = LogAdapter(requireContext())
        requireView().findViewById<ListView>(ViewIds.A4).adapter = adapter
        viewModel.scanLogs()
        observeLiveData(viewModel.itemsLiveData) {
            adapter.setItems(it)
            // The empty hint appears only after a connected drone's listing finished, so an empty
            // list during the listing shows no hint.
            if (deviceConnected && viewModel.isUploadFinished) {
                requireView().findViewById<View>(ViewIds.V6).visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
            }
        }
        observeLiveData(DroneModel.versionInfoData) {
            deviceConnected = it.isNewVersion
            serial = it.serial
            if (deviceConnected) {
                requireView().findViewById<TextView>(ViewIds.T6).visibility = View.GONE
                requireView().findViewById<TextView>(ViewIds.U6).visibility = View.GONE
                // The listing runs once per view model; after markUploadFinished a repeated
                // versionInfoData only hides the progress bar.
                if (!viewModel.isUploadFinished) {
                    uploadStage = 2
                    requireView().findViewById<TextView>(ViewIds.V6).visibility = View.GONE
                    requireView().findViewById<ProgressBar>(ViewIds.C6).visibility = View.VISIBLE
                    uploadController = UploadController()
                    enqueueTask(uploadController!!)
                } else {
                    requireView().findViewById<ProgressBar>(ViewIds.C6).visibility = View.GONE
                }
            } else {
                requireView().findViewById<TextView>(ViewIds.T6).visibility = View.VISIBLE
                requireView().findViewById<TextView>(ViewIds.U6).visibility = View.VISIBLE
                requireView().findViewById<TextView>(ViewIds.V6).visibility = View.GONE
                requireView().findViewById<ProgressBar>(ViewIds.C6).visibility = View.GONE
            }
        }
    }

    /**
     * Shares through the app's FileProvider authority, the package name plus ".fileprovider".
     */
    private fun shareLog(fileName: String) {
        val logFile = File(requireContext().getExternalFilesDir("log"), "$fileName.dat")
        val packageName = "${requireContext().packageName}.fileprovider"
        FileSharer.shareFile(requireActivity(), packageName, logFile.absolutePath, getString(StringIds.R1))
    }

    /**
     * Names of the form label-number-timestamp take the time from the third part, two-part names
     * label-timestamp from the second; the first part is always sent as the drone id.
     */
    private fun importLog(fileName: String) {
        val logFile = File(requireContext().getExternalFilesDir("log"), "$fileName.dat")
        val items = fileName.split("-")
        val logTime = if (items.size == 3) {
            parseLogTime(items[2])
        } else {
            parseLogTime(items[1])
        }
        enqueueTask(createUploadTask(items[0], logTime, logFile))
    }

    /**
     * 解析日志文件名中的日期时间部分（格式为yyyyMMddHHmm）
     * @param fileName 日期时间字符串
     * @return 日志的创建日期和时间，解析结果为空时返回当前时间
     */
    private fun parseLogTime(fileName: String): Long {
        // A null parse result falls back to the current time.
        val format = SimpleDateFormat("yyyyMMddHHmm", Locale.US)
        return format.parse(fileName)?.time ?: System.currentTimeMillis()
    }

    /**
     * 判断列表中的日志是否都已选中
     * @return true：列表中已无未选日志；false：列表中还有未选日志
     */
    private fun isAllSelected(): Boolean {
        // Only rows with a local file count, since others cannot be selected; an empty list, or
        // one without local files, counts as all selected.
        adapter.getItems().forEach {
            if (it.checked && !it.fresh) {
                return false
            }
        }
        return true
    }

    /**
     * Runs after any enqueued task; each success rescans the folder so newly written or downloaded
     * .dat files appear.
     */
    override fun onLoadResult(success: Boolean, message: String?) {
        super.onLoadResult(success, message)
        if (!success) {
            return
        }
        viewModel.scanLogs(true)
        // Stage 2 means the success came from the drone listing, so the view model records it as
        // done and the empty hint is evaluated.
        if (uploadStage == 2) {
            viewModel.markUploadFinished()
            requireView().findViewById<ProgressBar>(ViewIds.C6).visibility = View.GONE
            if (viewModel.itemsLiveData.value.isNullOrEmpty()) {
                requireView().findViewById<View>(ViewIds.V6).visibility = View.VISIBLE
            } else {
                requireView().findViewById<View>(ViewIds.V6).visibility = View.GONE
            }
        }
    }

    private fun showDownloadConfirm(fileName: String, position: Int) {
        // The dialog cannot be cancelled; the download task is enqueued from its negative
        // listener, and nothing happens without an active session.
        ConfirmDialog(requireContext(), getString(StringIds.Q1, fileName))
            .setCancelable2(false).setNegativeListener {
                val session = DroneModel.activeDroneSession
                if (session != null) {
                    enqueueTask(LogFileTask(session, position, "$fileName.dat"))
                }
            }.show()
    }

    override fun onDestroyView() {
        (activity as ToolbarActivity).removeViewOnToolbar(attachedView)
        // Detaching stops the drone session from calling this fragment's view model after the view
        // is gone.
        uploadController?.let {
            it.stopObserving()
            uploadController = null
        }
        super.onDestroyView()
    }

    override fun onClick(v: View?) {
        val id = v?.id
        // T6 and U6 both create a FileLogWriter, differing only in the flag, which is true for U6;
        // V6 starts LogFileTask at index 0 with an empty name. Without an active session the click
        // is ignored.
        val task: LogReadTask = if (id == ViewIds.T6 || id == ViewIds.U6) {
            val session = DroneModel.activeDroneSession ?: return
            FileLogWriter(session, v?.id == ViewIds.U6)
        } else if (id == ViewIds.V6) {
            val session = DroneModel.activeDroneSession ?: return
            LogFileTask(session, 0, "")
        } else if (id == ViewIds.Z1) {
            val logs = adapter.getItems()
            val names = mutableListOf<Int>()
            // Collects selected rows by adapter index; deleteItems uses the same positions because
            // the adapter holds a copy of the view model's list in the same order.
            logs.forEachIndexed { index, logItem ->
                if (logItem.fresh) {
                    names.add(index)
                }
            }
            // Descending order keeps indices valid during removal: removing 1 before 3 would shift
            // the former index 4 into slot 3, while removing 3 first leaves 1 untouched.
            names.sortDescending()
            viewModel.deleteItems(names)
            return
        } else if (id == ViewIds.T7) {
            // If every local row is already selected, all are cleared; otherwise all are selected.
            val result = !isAllSelected()
            adapter.getItems().forEach {
                if (it.checked) {
                    it.fresh = result
                }
            }
            // Forces every row to rebind so the checkboxes show the new fresh values.
            adapter.notifyDataSetInvalidated()
            return
        } else {
            return
        }
        enqueueTask(task)
    }

    /**
     * 维护日志Item列表的ViewModel
     */
    class LogViewModel(app: Application): AndroidViewModel(app) {
        companion object {
            /**
             * 按日志的日期先后逆向排列
             */
            private val sortComparator: Comparator<LogItem> = Comparator { a, b ->
                val (dateA, nubmA) = parseFileInfo(a.fileName)
                val (dateB, nubmB) = parseFileInfo(b.fileName)
                // Newest first: the date is a fixed-width yyyyMMddHHmm number, so numeric order is
                // chronological; with equal dates the higher middle number comes first, e.g. 5
                // before 2.
                if (dateA > dateB) -1
                else if (dateA < dateB) 1
                else nubmB - nubmA
            }

            /**
             * 解析日志文件名得到日志创建日期和中间的编号
             * @param fileName LogItem中的文件名，不包含扩展名
             * @return 日志的创建日期(yyyyMMddHHmm形式的数字)和编号，没有编号时为0
             */
            private fun parseFileInfo(fileName: String): Pair<Long, Int> {
                // Three or more parts are read as label-number-date; otherwise label-date with
                // number 0.
                val items = fileName.split("-")
                val dateId = if (items.size > 2) items[2] else items[1]
                val numberId = if (items.size > 2) items[1].toInt() else 0
                return dateId.toLong() to numberId
            }
        }

        val itemsLiveData = MutableLiveData<List<LogItem>>()
        /**
         * Stops scanLogs from rereading the folder when the view is rebuilt, unless a refresh is
         * requested.
         */
        private var scanned = false
        private val items: MutableList<LogItem> = mutableListOf()
        /**
         * Kept in the view model so a rebuilt view does not repeat the drone listing.
         */
        private var uploadFinished = false

        val isUploadFinished: Boolean
            get() = uploadFinished

        /**
         * 根据日志文件名判断该日志是否已经存在，不存在则添加
         * @param item 日志
         */
        private fun addItemIfAbsent(item: LogItem) {
            // A local file matching a drone-reported entry marks that entry as present instead of
            // adding a duplicate.
            val exist = items.find { it.fileName == item.fileName }
            if (exist == null) {
                items.add(item)
                items.sortWith(sortComparator)
            } else {
                exist.checked = true
            }
        }

        private fun publishItems() {
            // A new list is posted so observers never hold the mutable items list; the LogItem
            // objects are shared, so checkbox changes made in the adapter are seen by deleteItems.
            // postValue lets the status listener publish from any thread.
            val logs: MutableList<LogItem> = mutableListOf()
            logs.addAll(items)
            itemsLiveData.postValue(logs)
        }

        private fun buildFileName(item: TimeRecord): String {
            // Builds the three-part label-number-timestamp form that parseFileInfo and importLog
            // split on '-', so a file downloaded under this name merges with the same entry.
            return "${item.label}-${item.month}-${DateUtils.formatSeconds(item.nanos, "yyyyMMddHHmm")}"
        }

        fun addUploadedLog(item: TimeRecord) {
            val fileName = buildFileName(item)
            val exist = items.find { it.fileName == fileName }
            if (exist == null) {
                // A new drone entry starts unselected with no local file; year becomes its
                // download index.
                items.add(LogItem(false, item.year, false, fileName))
                items.sortWith(sortComparator)
            } else if (exist.count < 0) {
                exist.count = item.year
            }
            publishItems()
        }

        /**
         * Without refresh a second call is skipped. Each .dat file (extension matched
         * case-insensitively) is added with count -1 and checked true; entries whose files are
         * gone are not removed, and nothing is published if the folder is missing.
         */
        fun scanLogs(refresh: Boolean = false) {
            if (!refresh && scanned) {
                return
            }
            scanned = true
            val folder = getApplication<Application>().getExternalFilesDir("log")
            if (folder?.exists() == true) {
                // 只列出扩展名为.dat的日志文件
                val fileNames = folder.list { _, str -> str.endsWith(".dat", true) }
                fileNames?.forEach {
                    // Backs up to the last '.'; the .dat filter guarantees one exists, so
                    // "a-1-x.dat" becomes "a-1-x".
                    var position = it.length - 1
                    while (position >= 0 && it[position] != '.') {
                        position--
                    }
                    val fileName = it.substring(0, position)
                    addItemIfAbsent(LogItem(false, -1, true, fileName))
                }
                items.sortWith(sortComparator)
                publishItems()
            }
        }

        /**
         * 删除列表中某些索引位置的日志
         * @param indies 索引列表
         */
        fun deleteItems(indies: List<Int>) {
            // Expects indices in descending order because removeAt shifts later entries; rows
            // without a local file are skipped.
            val folder = getApplication<Application>().getExternalFilesDir("log")
            indies.forEach {
                val item = items[it]
                if (item.checked) {
                    val logFile = File(folder, "${item.fileName}.dat")
                    logFile.delete()
                    // Logs with a drone index stay in the list and lose only their local
                    // state. All others are removed.
                    if (item.count >= 0) {
                        item.checked = false
                        item.fresh = false
                    } else {
                        items.removeAt(it)
                    }
                }
            }
            publishItems()
        }

        /**
         * Nothing in this class resets the flag.
         */
        fun markUploadFinished() {
            uploadFinished = true
        }
    }
}
