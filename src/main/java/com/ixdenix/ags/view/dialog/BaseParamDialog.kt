/*
 * Shows a list of editable parameters supplied by a subclass, with confirm and cancel buttons.
 * onCreate wires the buttons, calls createParams once and hands the array to a ParamAdapter that
 * backs the list. Confirm runs onConfirm, where subclasses read params back, and then dismisses.
 * Changes reported by the adapter are forwarded to the onParamChanged2 hook.
 */
package com.ixdenix.ags.view.dialog

import app.ui.param.ParamAdapter
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.ixdenix.ags.R

/**
 * 参数设置对话框基类
 */
open abstract class BaseParamDialog(ctx: Context) : Dialog(
    ctx, android.R.style.Theme_Material_Light_Dialog_NoActionBar
), View.OnClickListener, ParamAdapter.OnParamChangeListener {

    /**
     * Called once, from onCreate; the array order sets the index that subclasses later use into
     * params.
     */
    abstract fun createParams(): Array<ParamAdapter.Parameter>

    abstract fun onConfirm()


    override fun onClick(v: View?) {
        val id = v?.getId()
        if (id == R.id.btn_confirm) {
            onConfirm()
            dismiss()
        } else if (id == R.id.btn_cancel) {
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_param)

        findViewById<TextView>(R.id.btn_confirm).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_cancel).setOnClickListener(this)

        this.params = createParams()
        this.adapter = ParamAdapter(getContext(), this.params)
        adapter.setListener(this)
        findViewById<ListView>(R.id.mListView).setAdapter(adapter)
    }

    /**
     * Set only in onCreate, so notifyAdapter and anything reading these fields must run after the
     * dialog is created.
     */
    protected lateinit var params: Array<ParamAdapter.Parameter>
    protected lateinit var adapter: ParamAdapter

    fun notifyAdapter() {
        adapter.refresh()
    }

    open fun onParamChanged2(param: ParamAdapter.Parameter) {
    }

    override fun onParamChanged(param: ParamAdapter.Parameter) {
        onParamChanged2(param)
    }

}
