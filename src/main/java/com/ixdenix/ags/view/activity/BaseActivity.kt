/*
 * A base screen that subclasses extend with a layout id: it sets up the window and orientation,
 * logs entry and exit, and binds a ProgressViewModel whose progress LiveData drives one loading
 * dialog, a confirm dialog or a final result. Work goes in through runTask, the model posts
 * states, and observeViewState turns each into UI, either resuming the task with the user's choice
 * or passing the result to openFile. Activity and permission results come back through callbacks
 * stored by request code, registered before each request and dropped once it is answered. The
 * one-line wrappers near the end forward to the main helpers under other names.
 */
package com.ixdenix.ags.view.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.jeremyliao.liveeventbus.LiveEventBus
import com.ixdenix.ags.view.dialog.ConfirmDialog
import app.config2.AppConfig
import data.AppInstaller
import app.data.LogFile
import app.device.DeviceFeatures
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.log.QrImageDecoder
import app.log.pickImagesFromGallery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.viewmodel2.DroneModel
import pub.devrel.easypermissions.EasyPermissions as RationaleHost
import com.google.zxing.integration.android.IntentIntegrator
import app.rtk.task.UpgradeAppTask
import app.format.ContextUtils
import app.viewmodel.ProgressTask
import app.viewmodel.ProgressViewModel
import java.io.Serializable

@Suppress("unused")
abstract class BaseActivity(private val layoutRes: Int) : AppCompatActivity() {
    /**
     * Assigned in onCreate after setContentView, so runTask or any dialog callback used before
     * onCreate would throw.
     */
    private lateinit var vm: ProgressViewModel

    /**
     * Holds at most one loading dialog, which showLoadingDialog reuses. Only dismissLoading sets
     * it back to null.
     */
    private var loadingDialog: AlertDialog? = null

    /**
     * Only one permission request can be pending, so a second request before the first answers
     * replaces this callback.
     */
    private var permissionCallback: ((Boolean) -> Unit)? = null
    /**
     * Keyed by request code. onActivityResult removes the entry after any result, so each callback
     * gets at most one chance to run, and only on RESULT_OK.
     */
    val resultCallbacks: MutableMap<Int, (Intent?) -> Unit> = mutableMapOf()

    /**
     * Maps each progress state to UI: null closes the dialog; a Notice shows the loading dialog,
     * which can be cancelled only when flag is true; a TitleMessage asks the user and resumes the
     * task with 0 for positive or 1 for negative; a ProgressResult closes the dialog, hands the
     * result to openFile and clears the status so it is not handled again.
     */
    private fun observeViewState(value: Any?) {
        if (value == null) {
            dismissLoading()
        } else if (value is ProgressViewModel.Notice) {
            if (value.flag) {
                showLoadingDialog(value.text) {
                    vm.cancelTask()
                }
            } else {
                showLoadingDialog(value.text)
            }
        } else if (value is ProgressViewModel.TitleMessage) {
            dismissLoading()
            ConfirmDialog(this, value.title, value.subtitle)
                .setCancelable2(false)
                .setNegativeListener {
                    vm.resume(1)
                }
                .setPositiveListener {
                    vm.resume(0)
                }
                .show()
        } else if (value is ProgressViewModel.ProgressResult) {
            dismissLoading()
            openFile(value.isSuccess, value.message)
            vm.clearStatus()
        }
    }

    open fun createViewModel(): ProgressViewModel {
        return ViewModelProvider(this).get(ProgressViewModel::class.java)
    }

    /**
     * The callback is stored under 49374 after the scan starts, and it runs only if a result comes
     * back under that code with RESULT_OK. A scan that returns no text is ignored.
     */
    private fun scanQrCode(listener: (String) -> Unit) {
        IntentIntegrator(this).apply {
            setPrompt(getString(StringIds.scan_title))
            setCameraId(0)
            setBeepEnabled(true)
            setOrientationLocked(true)
            initiateScan()
        }
        resultCallbacks[49374] = { data ->
            val text = IntentIntegrator.parseActivityResult(Activity.RESULT_OK, data).contents
            if (text != null) {
                listener(text)
            }
        }
    }

    /**
     * Only the first picked image is decoded. Decoding runs on the IO dispatcher, and the listener
     * then runs back in lifecycleScope.
     */
    private fun scanQrImage(listener: (String) -> Unit) {
        pickImagesFromGallery(
            maxCount = 1,
            requestCode = 16543
        ) { _, images ->
            addJob {
                val result = withContext(Dispatchers.IO) {
                    QrImageDecoder.fromPath(images[0]).decode()
                }
                listener(result)
            }
        }
    }

    fun dismissLoading() {
        loadingDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
            loadingDialog = null
        }
    }

    /**
     * The FileProvider authority is the package name plus ".fileprovider", so a package "a.b"
     * gives "a.b.fileprovider". On Android O and later, without install permission, the settings
     * screen opens first and the install runs only if that screen returns RESULT_OK.
     */
    @Suppress("DEPRECATION")
    fun installApk(filename: String) {
        val authority = packageName + ".fileprovider"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!packageManager.canRequestPackageInstalls()) {
                val packageUri = Uri.parse("package:$packageName")
                val intent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    packageUri
                )
                resultCallbacks[18967] = {
                    AppInstaller.install(this, authority, filename)
                }
                startActivityForResult(intent, 18967)
                return
            }
        }
        AppInstaller.install(this, authority, filename)
    }

    /**
     * A path counts as a file only when the result is a success and the path contains a slash.
     * (true, "/x/app.apk") installs; (false, "timeout") and (true, "done") are shown as a toast; a
     * null or blank path does nothing.
     */
    open fun openFile(isSuccess: Boolean, path: String?) {
        if (isSuccess && path != null && path.contains("/")) {
            installApk(path)
        } else if (path != null && !path.isBlank()) {
            ContextUtils.showToast(this, path)
        }
    }

    /**
     * The camera scanner is used when the device reports a camera; otherwise the user picks an
     * image from the gallery.
     */
    fun pickImage(listener: (String) -> Unit) {
        if (DeviceFeatures.instance.isCameraAvailable()) {
            scanQrCode(listener)
        } else {
            scanQrImage(listener)
        }
    }

    /**
     * If every permission is already held, block runs at once. Otherwise it runs later from
     * onRequestPermissionsResult, under request code 54321.
     */
    fun requestPermissions(vararg permissions: String, block: (Boolean) -> Unit) {
        if (RationaleHost.hasPermissions(this, *permissions)) {
            block(true)
        } else {
            this.permissionCallback = block
            RationaleHost.requestPermissions(
                this,
                getString(StringIds.permission_rationale),
                54321,
                *permissions
            )
        }
    }

    /**
     * Any denial finishes this screen instead of running block.
     */
    fun requestPermissionsThen(vararg permissions: String, block: () -> Unit) {
        requestPermissions(*permissions) { granted ->
            if (granted) {
                block()
            } else {
                finish()
            }
        }
    }

    // Mode 1 forces portrait, mode 2 landscape; otherwise the configured orientation applies
    fun applyOrientation() {
        // orientationMode is shared by every screen, so once it is set it overrides the stored
        // config everywhere. When it is neither 1 nor 2 and the config is neither, the sensor
        // decides.
        requestedOrientation = when (orientationMode) {
            1 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            2 -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else -> {
                when (AppConfig(this).orientation) {
                    1 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    2 -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    else -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
                }
            }
        }
    }

    /**
     * Both branches set the text, and show the icon and cancel button only when onClick is given.
     * The cancel button dismisses the dialog but leaves it in loadingDialog, so the next call
     * reuses and shows it again.
     */
    fun showLoadingDialog(text: String, onClick: (() -> Unit)? = null) {
        val dialog = loadingDialog
        if (dialog == null) {
            val dialogView = layoutInflater.inflate(LayoutIds.dialog_loading_2, null)
            val newDialog = AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .create()
            val messageView = dialogView.findViewById<TextView>(ViewIds.loading_text)
            messageView.text = text
            val imageView: View = dialogView.findViewById(ViewIds.loading_icon)
            imageView.visibility = if (onClick != null) {
                View.VISIBLE
            } else {
                View.GONE
            }
            val cancelBtn = dialogView.findViewById<View>(ViewIds.loading_cancel_btn)
            if (onClick != null) {
                cancelBtn.visibility = View.VISIBLE
                cancelBtn.setOnClickListener {
                    newDialog.dismiss()
                    onClick()
                }
            } else {
                cancelBtn.visibility = View.GONE
            }
            loadingDialog = newDialog
            newDialog.show()
        } else {
            val messageView = dialog.findViewById<TextView>(ViewIds.loading_text)!!
            messageView.text = text
            val imageView = dialog.findViewById<View>(ViewIds.loading_icon)!!
            imageView.visibility = if (onClick != null) {
                View.VISIBLE
            } else {
                View.GONE
            }
            val cancelBtn = dialog.findViewById<View>(ViewIds.loading_cancel_btn)!!
            if (onClick != null) {
                cancelBtn.visibility = View.VISIBLE
                cancelBtn.setOnClickListener {
                    dialog.dismiss()
                    onClick()
                }
            } else {
                cancelBtn.visibility = View.GONE
            }
            dialog.show()
        }
    }

    fun <T : AppCompatActivity> startActivityWith(cls: Class<T>, vararg params: Any) {
        val intent = Intent(this, cls)
        intent.putExtrasFrom(params)
        startActivity(intent)
    }

    @Suppress("DEPRECATION")
    fun startActivityForResultWith(intent: Intent, requestCode: Int, block: (Intent?) -> Unit) {
        resultCallbacks[requestCode] = block
        startActivityForResult(intent, requestCode)
    }

    fun <T: AppCompatActivity> startActivityForResultWithExtras(
        cls: Class<T>,
        requestCode: Int,
        params: Array<out Any>,
        block: (Intent?) -> Unit
    ) {
        val intent = Intent(this, cls)
        intent.putExtrasFrom(params)
        startActivityForResultWith(intent, requestCode, block)
    }

    protected fun runTask(task: ProgressTask) {
        vm.start(task)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The entry is removed whatever the result code, so a cancelled result also drops its
        // callback.
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            resultCallbacks[requestCode]?.invoke(data)
        }
        resultCallbacks.remove(requestCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before super.onCreate and setContentView, so this
        // order is needed. A status bar color of 0 is fully transparent.
        applyOrientation()
        LiveEventBus.config().enableLogger(false)
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = 0
        super.onCreate(savedInstanceState)
        setContentView(layoutRes)
        LogFile.write("enter ${javaClass.simpleName}")
        vm = createViewModel()
        vm.progress.observe(this) {
            observeViewState(it)
        }
        // The flag is reset to false after starting the upgrade task. Because LiveData hands its
        // latest value to each new observer, leaving it true would start the task again in every
        // screen created later.
        DroneModel.appUpgradeCheckLiveData.observe(this) {
            if (it == true) {
                runTask(UpgradeAppTask(false))
                DroneModel.appUpgradeCheckLiveData.value = false
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Callbacks do not survive destruction, so a result arriving after the screen is recreated
        // finds no callback.
        resultCallbacks.clear()
        LogFile.write("leave ${javaClass.simpleName}")
    }

    /**
     * The callback is invoked once, only for this class's request code. An empty grantResults means
     * the request was interrupted, so the callback receives false.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != 54321) return
        val callback = permissionCallback ?: return
        permissionCallback = null
        val permissionDenied = mutableListOf<String>()
        // One denial is enough to report false; for example [GRANTED, DENIED] gives false.
        for (i in grantResults.indices) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                permissionDenied.add(permissions[i])
            }
        }
        callback(grantResults.isNotEmpty() && permissionDenied.isEmpty())
    }

    override fun onStart() {
        super.onStart()
        applyOrientation()
    }

    /**
     * lifecycleScope cancels the job when this screen is destroyed, and it runs on the main thread
     * unless the job switches context.
     */
    fun addJob(job: suspend () -> Unit) {
        lifecycleScope.launch {
            job()
        }
    }

    /**
     * Does nothing below Android M. It replaces all system UI flags, and LAYOUT_FULLSCREEN lets
     * content draw behind the status bar.
     */
    fun setWhiteFullStatusBar(lightMode: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = if (lightMode) {
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            } else {
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        }
    }

    /**
     * With no params the result carries no Intent, so the caller's callback receives null data.
     */
    fun finishWithExtras(resultCode: Int, vararg params: Any) {
        if (params.isNotEmpty()) {
            val intent = Intent().apply {
                putExtrasFrom(params)
            }
            setResult(resultCode, intent)
        } else {
            setResult(resultCode)
        }
        finish()
    }

    /**
     * params must alternate String keys and values, and its length must be even. ("id", 5L,
     * "name", "x") puts a Long extra "id" and a String extra "name". Checks run in order, so an
     * Int goes to the Int overload before the Serializable one. An unsupported value stops the
     * loop, and later pairs are not added.
     */
    private fun Intent.putExtrasFrom(params: Array<out Any>) {
        for (i in params.indices step 2) {
            val key = params[i] as String
            val value = params[i + 1]
            if (value is String) {
                putExtra(key, value)
            } else if (value is Long) {
                putExtra(key, value)
            } else if (value is Int) {
                putExtra(key, value)
            } else if (value is Boolean) {
                putExtra(key, value)
            } else if (value is Serializable) {
                putExtra(key, value)
            } else {
                Log.d("yuhang", "not supported")
                return
            }
        }
    }

    // The names subclasses call these helpers by.
    fun launchJob(job: suspend () -> Unit) = addJob(job)

    fun launchTask(job: suspend () -> Unit) = addJob(job)

    fun launch(job: suspend () -> Unit) = addJob(job)

    fun <T : AppCompatActivity> openActivity(cls: Class<T>, vararg params: Any) = startActivityWith(cls, *params)

    /**
     * A vararg Any and an Array<out Any> both compile to an Object array, so without a distinct
     * JVM name this overload would clash with the one above.
     */
    @JvmName("startActivityForResultWithPairs")
    fun <T : AppCompatActivity> startActivityForResultWithExtras(
        cls: Class<T>, requestCode: Int, vararg params: Any, block: (Intent?) -> Unit
    ) = startActivityForResultWithExtras(cls, requestCode, params, block)

    fun setLightStatusBar(lightMode: Boolean) = setWhiteFullStatusBar(lightMode)

    fun doPermissionCheck(vararg permissions: String, block: () -> Unit) = requestPermissionsThen(*permissions, block = block)

    fun showProgressDialog(text: String, onClick: (() -> Unit)? = null) = showLoadingDialog(text, onClick)

    fun showProgress(text: String) = showLoadingDialog(text)

    fun hideProgress() = dismissLoading()

    fun showToast(message: String?) = ContextUtils.showToast(this, message)

    fun showToastResId(resId: Int) = ContextUtils.showToastResId(this, resId)

    fun finishWithResult(resultCode: Int, vararg params: Any) = finishWithExtras(resultCode, *params)

    fun returnResult(resultCode: Int, vararg params: Any) = finishWithExtras(resultCode, *params)

    // Used by the work screen: hides the status bar, or shows it again.
    fun setFullscreen(fullscreen: Boolean) {
        if (fullscreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    companion object {
        /**
         * Static, and so shared by all screens in the process. A change takes effect at the next
         * applyOrientation, which runs in onCreate and onStart.
         */
        private var orientationMode: Int = 0
        fun setOrientationMode(mode: Int) {
            orientationMode = mode
        }
    }
}
