/*
 * Shows the app version with an update dot and the masked phone and email of the session user. It
 * also offers rows for changing the password, clearing the cache, the app log, an update check,
 * the privacy page, phone and email binding, and logout. onCreate wires each row to onClick, which
 * opens another screen, runs a task through runTask, or asks for confirmation before logging out.
 * The phone and email binding screens are started for a result, and their callback reruns
 * refreshAccountInfo so new values appear on return. Logout clears the stored config, SessionState
 * and AgsNet copies of the user before finishing.
 */
package com.ixdenix.ags.view.activity.mine

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.list.ToolbarActivity
import com.ixdenix.ags.view.activity.WebViewActivity
import com.ixdenix.ags.view.dialog.ConfirmDialog
import app.config2.UserConfigStore
import app.ids.LayoutIds
import app.ids.SessionState
import app.ids.StringIds
import app.ids.ViewIds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.ags.net.AgsNet
import app.viewmodel.ProgressTask
import app.rtk.task.UpgradeAppTask
import app.format.ContextUtils
import app.data.PackageUtils
import java.io.File

/** 个人设置界面。 */
class PersonSettingActivity : ToolbarActivity(LayoutIds.settingLayout), View.OnClickListener {

    /**
     * Views found by findCachedView, keyed by id; only views that were found are stored.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    /** Looks up a view by id and caches it. */
    fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById<View>(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (findCachedView(ViewIds.titleText) as TextView).setText(StringIds.settingsTitle)
        (findCachedView(ViewIds.versionText) as TextView).text = PackageUtils.getVersionName(this)
        // The red dot shows when the installed versionCode is below SessionState.latestVersionCode.
        findCachedView(ViewIds.versionRedDot)!!.setVisibility(
            if (PackageUtils.getVersionCode(this) < SessionState.latestVersionCode) View.VISIBLE else View.GONE,
        )
        (findCachedView(ViewIds.changePasswordLayout) as LinearLayout).setOnClickListener(this)
        (findCachedView(ViewIds.cacheLayout) as LinearLayout).setOnClickListener(this)
        (findCachedView(ViewIds.appLogLayout) as LinearLayout).setOnClickListener(this)
        (findCachedView(ViewIds.logoutText) as TextView).setOnClickListener(this)
        (findCachedView(ViewIds.checkUpdateLayout) as LinearLayout).setOnClickListener(this)
        (findCachedView(ViewIds.privacyLayout) as LinearLayout).setOnClickListener(this)
        (findCachedView(ViewIds.bindPhoneLayout) as LinearLayout).setOnClickListener(this)
        (findCachedView(ViewIds.bindEmailLayout) as LinearLayout).setOnClickListener(this)
        // Runs after the listeners are set, filling the phone and email rows from the session
        // user.
        refreshAccountInfo()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            ViewIds.changePasswordLayout -> openActivity(ChangePasswordActivity::class.java)
            ViewIds.logoutText -> {
                val title = getString(StringIds.logoutTitle)
                val message = getString(StringIds.logoutMessage)
                // Logout happens from the negative listener of the confirmation dialog.
                ConfirmDialog(this, title, message).setNegativeListener {
                    logoutAndExit()
                }.show()
            }
            ViewIds.cacheLayout -> clearCache()
            ViewIds.appLogLayout -> openActivity(AppLogActivity::class.java)
            ViewIds.checkUpdateLayout -> {
                // Manual update check.
                val task = UpgradeAppTask()
                runTask(task)
            }
            ViewIds.privacyLayout -> {
                // Loads the agreement page bundled in the app's assets into WebViewActivity,
                // titled with privacyAgreementTitle.
                openActivity(
                    WebViewActivity::class.java,
                    "title", getString(StringIds.privacyAgreementTitle),
                    "url", "file:///android_asset/agreement.html",
                )
            }
            ViewIds.bindPhoneLayout -> {
                // "change" is true when a phone is already bound and false when userPhone is null;
                // request codes 10001 and 10002 keep the two results apart.
                startActivityForResultWithExtras(
                    BindPhoneActivity::class.java, 10001,
                    "change", (SessionState.user?.userPhone != null),
                ) { refreshAccountInfo() }
            }
            ViewIds.bindEmailLayout -> {
                startActivityForResultWithExtras(
                    BindEmailActivity::class.java, 10002,
                    "change", (SessionState.user?.email != null),
                ) { refreshAccountInfo() }
            }
        }
    }

    /** Log out: clear the stored user info and finish with RESULT_OK. */
    private fun logoutAndExit() {
        // The same three stores cleared on account deletion are cleared here, so no copy of the
        // user remains.
        UserConfigStore(this).setUserInfo(null)
        SessionState.user = null
        AgsNet.saveUserInfo(null)
        finishWithExtras(RESULT_OK)
    }

    /** Clear the cache directory in the background. */
    private fun clearCache() {
        // With no external cache directory there is nothing to clear, so no task runs.
        val file = getExternalCacheDir()
        if (file == null) {
            return
        }
        runTask(CleanCacheTask(file))
    }

    /**
     * Clears the cache as a progress task: the progress message shows, deletion runs on the IO
     * dispatcher, and the result pair carries false with the cleared message.
     */
    private class CleanCacheTask(
        val folder: File,
    ) : ProgressTask() {
        override suspend fun execute(): Pair<Boolean, String?> {
            showProgress(getString(StringIds.clearingCache))
            return withContext(Dispatchers.IO) {
                // Only the folder's contents are removed; the cache directory itself stays.
                deleteContents(folder)
                Pair(false, getString(StringIds.cacheCleared))
            }
        }

        /** Recursively delete the contents of a directory. */
        private
        fun deleteContents(file: File) {
            // listFiles gives null for a plain file or an unreadable directory, which ends that
            // branch.
            val children = file.listFiles() ?: return

            for (subFile in children) {
                // Plain files also recurse but return at once, while directories are emptied first
                // because a non-empty directory cannot be deleted. Exceptions from delete are
                // swallowed so that one bad entry does not stop the rest.
                if (subFile.isDirectory || subFile.exists()) {
                    deleteContents(subFile)

                    try {
                        subFile.delete()
                    } catch (ignored: Exception) {
                    }
                }
            }
        }
    }

    /**
     * On success msg is handed as is to installApk; on failure it is shown as a toast; a null msg
     * is ignored in both cases.
     */
    override fun openFile(success: Boolean, msg: String?) {
        if (!success) {
            if (msg != null) {
                ContextUtils.showToast(this, msg)
            }
        } else {
            if (msg != null) {
                installApk(msg)
            }
        }
    }

    /** Shows the masked phone number and email of the current user. */
    private fun refreshAccountInfo() {
        val userInfo = SessionState.user ?: return
        // Phone number display.
        val phoneRaw = userInfo.userPhone
        if (phoneRaw != null) {
            // Any prefix before the dash is dropped: "86-13812345678" becomes "13812345678", shown
            // as "138****78" with the first three and last two digits.
            val phone = if (phoneRaw.contains("-")) phoneRaw.split("-")[1] else phoneRaw
            (findCachedView(ViewIds.phoneTitleText) as TextView).setText(getString(StringIds.phoneBound))
            (findCachedView(ViewIds.phoneValueText) as TextView).setText(
                phone.substring(0, 3) + "****" +
                        phone.substring(phone.length - 2, phone.length),
            )
        } else {
            (findCachedView(ViewIds.phoneTitleText) as TextView).setText(getString(StringIds.phoneNotBound))
            (findCachedView(ViewIds.phoneValueText) as TextView).setText(getString(StringIds.notSet))
        }
        // Email display.
        val emailRaw = userInfo.email
        // A null or empty email shows the not-bound title and the not-set value.
        if (emailRaw != null && emailRaw.isNotEmpty()) {
            val emailParts = emailRaw.split("@")
            if (emailParts.size > 1) {
                (findCachedView(ViewIds.emailTitleText) as TextView).setText(getString(StringIds.emailBound))
                (findCachedView(ViewIds.emailValueText) as TextView).setText(
                    emailParts[0].take(3) + "****@" + emailParts[1],
                )
            }
        } else {
            (findCachedView(ViewIds.emailTitleText) as TextView).setText(getString(StringIds.emailNotBound))
            (findCachedView(ViewIds.emailValueText) as TextView).setText(getString(StringIds.notSet))
        }
    }
}
