/*
 * Hosts one of four map-based editing fragments for a block passed as JSON in the "block" extra.
 * The choice depends on the "mode" extra and the block's type. The chosen fragment also serves as
 * the FlagProvider that decides whether leaving needs confirmation.
 */
package com.ixdenix.ags.view.activity.blocks

import android.os.Bundle
import callbacks.FlagProvider
import com.google.gson.Gson
import com.ixdenix.ags.R
import com.ixdenix.ags.model.Block
import com.ixdenix.ags.view.activity.MapBaseActivity
import com.ixdenix.ags.view.dialog.ConfirmDialog
import com.ixdenix.ags.view.fragment.MapBaseFragment
import com.ixdenix.ags.view.fragment.block.BlockEditFragment
import com.ixdenix.ags.view.fragment.block.BlockSliceFragment
import com.ixdenix.ags.view.fragment.block.TrackEditFragment
import com.ixdenix.ags.view.fragment.block.TrackSliceFragment

class EditActivity : MapBaseActivity(R.layout.block_container, false) {

    private lateinit var checker: FlagProvider

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        applyStatusBarPadding()
        setLightStatusBar(true)
        // After recreation the fragment manager restores the fragment itself, so only checker is
        // re-read from the container; without this, the lateinit checker would be uninitialized
        // when back is pressed.
        if (bundle == null) showFragment()
        else checker = supportFragmentManager.findFragmentById(R.id.fragmentContainer) as FlagProvider
    }

    override fun onBackPressed() {
        // When the fragment reports itself ready, the user is asked to confirm before leaving, and
        // only the dialog's negative button leaves.
        if (checker.isReady()) {
            ConfirmDialog(this, getString(R.string.edit_not_upload)).setNegativeListener {
                super.onBackPressed()
            }.show()
        } else {
            super.onBackPressed()
        }
    }

    private fun showFragment() {
        val json = intent.getStringExtra("block")
        val block = Gson().fromJson(json, Block::class.java)
        // Mode "edit" with TYPE_BLOCK gives BlockEditFragment, and "edit" with any other type
        // gives TrackEditFragment; any other or missing mode gives the matching slice fragment.
        val fragment: MapBaseFragment = if (intent.getStringExtra("mode") == "edit")
            if (block.blockType == Block.TYPE_BLOCK) BlockEditFragment().also { checker = it }
            else TrackEditFragment().also { checker = it }
        else if (block.blockType == Block.TYPE_BLOCK) BlockSliceFragment().also { checker = it }
        else TrackSliceFragment().also { checker = it }
        // The fragment gets the original JSON string, not the parsed Block.
        fragment.arguments = Bundle().apply {
            putString("block", json)
        }
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment).commit()
    }
}
