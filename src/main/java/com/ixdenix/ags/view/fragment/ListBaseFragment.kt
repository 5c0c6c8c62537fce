/*
 * A base fragment on the list layout: setupViews casts the root view to a ListView and passes it
 * with the context to the subclass's bindListView, and view teardown calls releaseResources after
 * the superclass has finished.
 */
package com.ixdenix.ags.view.fragment

import android.content.Context
import android.view.View
import android.widget.ListView
import app.ids.LayoutIds
import callbacks.BaseFragment

abstract class ListBaseFragment : BaseFragment(LayoutIds.fragmentList) {
    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    override fun setupViews() {
        bindListView(requireContext(), view as ListView)
    }

    abstract fun bindListView(context: Context, listView: ListView)

    override fun onDestroyView() {
        super.onDestroyView()
        releaseResources()
    }

    override fun releaseResources() {
        viewCache.clear()
    }
}
