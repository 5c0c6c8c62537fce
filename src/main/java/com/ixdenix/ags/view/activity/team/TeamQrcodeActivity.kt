/*
 * Displays a QR code bitmap for one team, built by QrCodeUtil from the group id and name in the
 * intent; the name is also used as the toolbar title.
 */
package com.ixdenix.ags.view.activity.team

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import app.ids.LayoutIds
import app.ids.ViewIds
import app.list.ToolbarActivity
import app.log.QrCodeUtil

class TeamQrcodeActivity: ToolbarActivity(LayoutIds.activity_team_qrcode) {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Missing extras fall back to an empty name and -1, which are still passed to the
        // generator.
        val name = intent.getStringExtra("extra_group_name") ?: ""
        val id = intent.getLongExtra("extra_group_id",-1L)
        super.onCreate(savedInstanceState)
        findViewById<TextView>(ViewIds.toolbar_title).setText(name)
        showQrCode(id,name)
    }

    fun showQrCode(id: Long,name: String){
        val bitmap = QrCodeUtil.generateTextQr(id,name)
        findViewById<ImageView>(ViewIds.qrcode).setImageBitmap(bitmap)
    }
}
