package com.ixdenix.ags.view.activity.mine

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.ixdenix.api.widget.CircleImageView

import app.list.ToolbarActivity

import app.log.QrCodeUtil
import app.log.loadImage

import app.ids.LayoutIds
import app.ids.SessionState
import app.ids.ViewIds

class MineQrcodeActivity : ToolbarActivity(LayoutIds.activity_mine_qrcode) {
    /**
     * The QR content is built from both the id and the name passed in.
     */
    private fun showQrcode(userId: Long, nickName: String) {
        val bitmap = QrCodeUtil.generateAccountQr(userId, nickName)
         (getCachedView(ViewIds.qrcode_image) as ImageView).setImageBitmap(bitmap)
    }
    private val viewCache = mutableMapOf<Int, View>()

    // Looks up a view by id once and keeps it for later calls
    fun getCachedView(id: Int): View? {
        // A missing id is not stored and is looked up again on the next call.
        return viewCache.getOrPut(id) {
            findViewById(id) ?: return null
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no signed-in user, the avatar, name and QR code are all left unset.
        SessionState.user?.let {
            (getCachedView(ViewIds.header) as CircleImageView).loadImage(it.userHeadUrl)
            (getCachedView(ViewIds.nick_name) as TextView).text = it.userName
            showQrcode(it.userId, it.userName)
        }
    }
}
