/*
 * Shows the signed-in user's avatar, name, phone and optional team row, and lets the user change
 * the avatar, open related screens or delete the account. refreshUserInfo reads every field from
 * SessionState.user. It runs on create and again on each restart, so edits made in child screens
 * appear on return. An avatar change goes from the gallery pick to uploadHeader's image
 * preparation, then to uploadAvatarFromPath, which writes the new url back into the session user
 * and UserConfigStore. A successful account deletion clears the login state held in
 * UserConfigStore, SessionState and AgsNet before finishing.
 */
package com.ixdenix.ags.view.activity.mine

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.list.ToolbarActivity
import download.DownloadListener
import com.ixdenix.ags.view.dialog.ConfirmDialog
import com.ixdenix.api.widget.CircleImageView
import app.config2.UserConfigStore
import app.ids.LayoutIds
import app.ids.SessionState
import app.ids.StringIds
import app.ids.ViewIds
import app.log.cacheImageFile
import app.log.loadImage
import app.log.pickImagesFromGallery
import app.ags.net.AgsNet
import app.format.ContextUtils
import java.io.File

/** 个人信息界面。 */
class PersonInfoActivity : ToolbarActivity(LayoutIds.personInfoLayout), View.OnClickListener {

    /**
     * Views found by findCachedView, keyed by view id, shared by every lookup in this screen.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    /**
     * Request code passed to the gallery picker when choosing a new avatar.
     */
    private val imageRequestCode = 10001

    /** Looks up a view by id and caches it. */
    fun findCachedView(id: Int): View? {
        // Only non-null results are stored, so an id absent from the layout is searched again on
        // every call.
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
        (findCachedView(ViewIds.titleText) as TextView).setText(StringIds.personInfoTitle)
        refreshUserInfo()
        (findCachedView(ViewIds.headerImage) as CircleImageView).setOnClickListener(this)
        (findCachedView(ViewIds.contactPhoneLayout) as LinearLayout).setOnClickListener(this)
        (findCachedView(ViewIds.qrcodeLayout) as LinearLayout).setOnClickListener(this)
        (findCachedView(ViewIds.teamLayout) as LinearLayout).setOnClickListener(this)
        // Long press asks twice before deleting the account.
        (findCachedView(ViewIds.deleteAccountLayout) as LinearLayout).setOnLongClickListener { v ->
            val dialogTitle = resources.getString(StringIds.deleteAccountTitle)
            // The first dialog shows deleteAccountMessage, and only its negative listener opens a
            // second dialog showing deleteAccountInfo.
            val dialogMessage1 = resources.getString(StringIds.deleteAccountInfo)
            val dialogMessage2 = getString(StringIds.deleteAccountMessage)
            ConfirmDialog(this, dialogTitle, dialogMessage2).setNegativeListener {
                val online = ConfirmDialog(this, dialogTitle, dialogMessage1)
                online.setNegativeListener {
                    // With no session user, the second confirmation does nothing.
                    val user = SessionState.user
                    if (user != null) {
                        launchJob {
                            val uid = user.userId
                            // deleteUser returns a message on failure and null on success; a
                            // message is only toasted and the screen stays open.
                            val res = AgsNet.deleteUser(uid)
                            if (res != null) {
                                ContextUtils.showToast(this, res)
                            } else {
                                clearSessionAndFinish()
                            }
                        }
                    }
                }
                online.show()
            }.show()
            true
        }
    }

    override fun onRestart() {
        super.onRestart()
        refreshUserInfo()
    }

    /** Clear cached login state and finish with a "finish" result. */
    private fun clearSessionAndFinish() {
        // Login state is held in three places: the stored config, SessionState and AgsNet. Each is
        // cleared so that no copy keeps the deleted user.
        UserConfigStore(this).setUserInfo(null)
        SessionState.user = null
        AgsNet.saveUserInfo(null)
        finishWithExtras(RESULT_OK, "result", "finish")
    }

    /** Avatar upload: process the image first, then upload it. */
    private fun uploadHeader(path: String?) {
        if (path != null) {
            // Every outcome of the preparation step ends in an upload, falling back to the picked
            // path when no usable file comes back.
            cacheImageFile(path, object : DownloadListener {
                override fun onStart() {}

                override fun onSuccess(file: File?) {
                    // Upload the processed file if there is one, otherwise the original path.
                    if (file != null && file.exists()) {
                        uploadAvatarFromPath(file.absolutePath)
                    } else {
                        uploadAvatarFromPath(path)
                    }
                }

                override fun onError(e: Throwable?) {
                    uploadAvatarFromPath(path)
                }
            })
        }
    }

    /** Uploads the avatar and stores the new url in the cached user info. */
    fun uploadAvatarFromPath(path: String) {
        launchJob {
            // The pair carries the new url first and an error message second; a non-null error is
            // toasted and nothing is stored.
            val result = AgsNet.uploadHeadPhoto(path)
            val url = result.first
            val err = result.second
            if (err != null) {
                ContextUtils.showToast(this, err)
            } else {
                val userInfo = SessionState.user
                if (userInfo != null) {
                    // A null error is taken to mean that the url is present.
                    userInfo.userHeadUrl = url!!
                    val headView = findCachedView(ViewIds.headerImage) as CircleImageView
                    headView.loadImage(userInfo.userHeadUrl)
                    // Saves the changed user to UserConfigStore as well, keeping it in step with
                    // SessionState.
                    UserConfigStore(this).setUserInfo(userInfo)
                }
            }
        }
    }

    private fun refreshUserInfo() {
        // With no session user, the views keep whatever they showed before.
        val userInfo = SessionState.user
        if (userInfo != null) {
            val headImg = findCachedView(ViewIds.headerImage) as CircleImageView
            headImg.loadImage(userInfo.userHeadUrl)
            (findCachedView(ViewIds.userNameText) as TextView).setText(userInfo.userName)
            (findCachedView(ViewIds.phoneText) as TextView).setText(userInfo.concatPhone)
            // The team row shows only when teamType is 1; any other value, such as 0 or 2, hides
            // it.
            if (1 == userInfo.teamType) {
                (findCachedView(ViewIds.teamLayout) as LinearLayout).visibility = View.VISIBLE
            } else {
                (findCachedView(ViewIds.teamLayout) as LinearLayout).visibility = View.GONE
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Only the first returned path is uploaded.
            ViewIds.headerImage -> pickImagesFromGallery(1, imageRequestCode) { _, s ->
                uploadHeader(s[0])
            }
            // Changes made in these screens are picked up by refreshUserInfo when this activity
            // restarts.
            ViewIds.contactPhoneLayout -> openActivity(ContactPhoneNumActivity::class.java)
            ViewIds.qrcodeLayout -> openActivity(MineQrcodeActivity::class.java)
            ViewIds.teamLayout -> openActivity(CompanyInfoActivity::class.java)
        }
    }
}
