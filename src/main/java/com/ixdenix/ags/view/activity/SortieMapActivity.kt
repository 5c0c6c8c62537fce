/*
 * Shows sorties on a map, either from explicit ids or from the flight records of given works, and
 * offers CSV or KML export. onCreate reads both intent extras. The loadSortieIds override fetches
 * per work only when work ids are present, and otherwise returns the ids it was given.
 */
package com.ixdenix.ags.view.activity

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import base.BaseSortieActivity
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.ags.net.AgsNet
import ui.PopupDefaults
import app.format.ContextUtils

class SortieMapActivity : BaseSortieActivity(LayoutIds.sortieMapLayout) {

    private val sortieIds = ArrayList<Long>()
    private lateinit var workIds: Array<String>

    private fun showExportDialog() {
        val builder = PopupDefaults.PopupBuilder(this)
                .setAttachView(findViewById<TextView>(ViewIds.exportButton))
        builder.buildAttachList(arrayOf("CSV", "KML"), null) { position: Int, _: String? ->
            when (position) {
                0 -> exportCsv()
                1 -> exportKml()
            }
        }.show()
    }

    /**
     * Each work is asked for page 1 with up to 10000 records, and the ids are appended after any
     * passed in through the intent. A failed request shows its error and the loop moves on. A
     * non-numeric work id makes toLong throw.
     */
    private suspend fun getSorties(): List<Long> {
        for (workId in workIds) {
            val (page, error) = AgsNet.getWorkFlyHistories(workId.toLong(), 1, 10000)
            if (error != null) {
                ContextUtils.showToast(this, error)
            } else if (page != null) {
                for (record in page.list) {
                    sortieIds.add(record.id)
                }
            }
        }
        return sortieIds
    }

    override suspend fun loadSortieIds(): List<Long> {
        return if (workIds.isNotEmpty()) {
            getSorties()
        } else {
            sortieIds
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The extras are read before super.onCreate, so both fields are already set if the base
        // class uses them during its own onCreate.
        val sortieIds = intent.getLongArrayExtra("ids")
        workIds = intent.getStringArrayExtra("workIds") ?: arrayOf()
        if (sortieIds != null) {
            this.sortieIds.addAll(sortieIds.asList())
        }
        super.onCreate(savedInstanceState)
        findViewById<TextView>(ViewIds.titleText).setText(StringIds.sortieMapTitle)
        findViewById<View>(ViewIds.infoView).visibility = View.VISIBLE
        findViewById<LinearLayout>(ViewIds.sortieLayout).visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.exportButton).setOnClickListener { showExportDialog() }
    }
}
