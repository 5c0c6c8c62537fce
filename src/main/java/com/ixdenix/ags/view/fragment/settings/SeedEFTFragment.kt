/*
 * Shows a seed settings page on top of SeedBaseFragment, whose parameter list is currently empty.
 * The radio listener turns a group id into a list index and, for index 0, opens an edit dialog and
 * writes the chosen value under key 70 to the active drone session. Views are memoized by id, and
 * the cache is cleared together with the view.
 */
package com.ixdenix.ags.view.fragment.settings

import android.view.View
import app.ui.param.MultiTypeAdapter
import app.ui.param.ChoiceSetting as RadioParameter
import app.viewmodel2.DroneModel

class SeedEFTFragment : SeedBaseFragment() {

    val viewCache = mutableMapOf<Int, View>()

    fun getCachedView(id: Int): View? {
        if (!viewCache.containsKey(id)) {
            val view = view?.findViewById<View>(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return viewCache[id]
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releaseResources()
    }

    private var radioOptions: List<MultiTypeAdapter.ItemType> = emptyList()
    override fun setupViews() {
        super.setupViews()
    }

    /**
     * Example: group id 5 gives index 0 and opens the dialog; any other group id does nothing.
     */
    private val radioSelectListener: (Int, Int) -> Unit = { groupId: Int, _: Int ->
        when (val index = groupId - 5) {
            0 -> {
                val setting = radioOptions[index] as RadioParameter
                showParamEditDialog(setting) { item ->
                    val session = DroneModel.activeDroneSession
                    session?.setPair(
                        70,
                        ((item as RadioParameter).value as Number).toInt()
                    )
                }
            }
        }
    }

    override fun getDefaultParams(): List<MultiTypeAdapter.ItemType> {
        radioOptions = emptyList()
        return radioOptions
    }

    override fun releaseResources() {
        viewCache.clear()
    }

    companion object
}
