/*
 * Drop-down panel for editing an optional drone-id filter kept in droneId. onCreate fills the
 * input from droneId and wires both buttons. Search stores the typed text, or null if it is blank.
 * Clear sets null. Both then call the confirm listener, which can read droneId, and dismiss the
 * panel. setConfirmListener must be called before either button is tapped, because the listener is
 * lateinit.
 */
package com.ixdenix.ags.view.dialog

import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.ids.LayoutIds
import app.ids.ViewIds
import com.ixdenix.ags.view.activity.BaseActivity

class SearchPopup(val activity: BaseActivity) : PartShadowPopupViewKt(activity), View.OnClickListener {
    private lateinit var confirmListener: () -> Unit
    var droneId: String? = null

    override fun getImplLayoutId() = LayoutIds.popupSearch

    override fun onCreate() {
        (findCachedView(ViewIds.btnSearch) as TextView).setOnClickListener(this)
        (findCachedView(ViewIds.btnClear) as TextView).setOnClickListener(this)
        (findCachedView(ViewIds.etDroneId) as EditText).setText(droneId ?: "")
    }

    /**
     * Each id is looked up once in the inherited viewCache map. Only found views are stored, so a
     * miss is retried on the next call.
     */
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

    fun setConfirmListener(l: () -> Unit) {
        confirmListener = l
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            ViewIds.btnSearch -> {
                val dd = (findCachedView(ViewIds.etDroneId) as EditText).text.toString()
                droneId = if (dd.isBlank()) null else dd
            }

            ViewIds.btnClear -> {
                droneId = null
            }

            else -> return
        }
        confirmListener()
        dismiss()
    }
}
