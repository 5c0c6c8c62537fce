/*
 * A centered popup that lets the user pick one node from a region tree supplied by CacheModel,
 * then hands the chosen id and the joined names of its path to a callback. The list shows one
 * level of the tree at a time. Taps on an item, a breadcrumb entry or a mode tab all go through
 * updateSelection, which picks the nodes to list, rebinds the adapter, rebuilds the breadcrumb and
 * marks the active tab. selectedRegion is the shared state: the adapter reads it to highlight the
 * path, and confirm reports it. Nothing can be selected or searched until the live data observer
 * has stored the loaded regions.
 */
package com.ixdenix.ags.view.dialog

import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.format.ContextUtils
import app.ids.LayoutIds
import app.ids.ViewIds
import app.log.bindEditorAction
import app.viewmodel2.CacheModel
import app.viewmodel2.CacheModel.RegionNode
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.ixdenix.api.widget.ClickableRecyclerView
import com.lxj.xpopup.core.CenterPopupView
import kotlinx.coroutines.launch
import rtsp.BaseRecyclerAdapter
import rtsp.ViewHolderAdapter
import ui.PopupDefaults

class RegionDialog(
    val act: Activity, private val initialRegionId: Int?
) : CenterPopupView(act), View.OnClickListener {

    companion object {
        /**
         * Attaches the callback before the popup is shown, so that confirm and reset can reach it,
         * then shows the dialog through the shared popup builder.
         */
        fun show(
            act: Activity, regionId: Int?, change: (Int?, String?) -> Unit
        ) {
            val dialog = RegionDialog(act, regionId)
            dialog.onChangeListener = change

            PopupDefaults.PopupBuilder(act)
                .setNativeMode(true)
                .setPublic(true)
                .applyConfig(dialog)
                .show()
        }
    }

    /**
     * 0 while the China tab is active and 1 for the overseas tab; updateModeTabs reads it to
     * decide which tab looks selected.
     */
    private var regionMode = 0
    private var onChangeListener: ((Int?, String?) -> Unit)? = null

    private var selectedRegion: RegionNode? = null
    /**
     * Breadcrumb names from the root down to the selection, joined with no separator: a path A, B,
     * C gives "ABC". Only updateAddressBox sets it, and confirm passes it to the listener.
     */
    private var selectedNames: String? = null

    private val chineseTV: TextView by lazy { findViewById(ViewIds.chineseTv) }
    private val overseasTV: TextView by lazy { findViewById(ViewIds.overseasTv) }
    private val confirmButton: TextView by lazy { findViewById(ViewIds.confirm) }
    private val cancelButton: TextView by lazy { findViewById(ViewIds.cancel) }
    private val resetButton: TextView by lazy { findViewById(ViewIds.reset) }
    private val recycler: ClickableRecyclerView by lazy { findViewById(ViewIds.recycler) }
    private val searchInput: EditText by lazy { findViewById(ViewIds.searchData) }
    private val addressBox: LinearLayout by lazy { findViewById(ViewIds.addressBox) }
    private val loadingView: View by lazy { findViewById(ViewIds.loading) }

    private var allRegions: List<RegionNode> = emptyList()

    private lateinit var adapter: BaseRecyclerAdapter<RegionNode, AddressViewHolder>

    private var filtering = false
    /**
     * Set equal to allRegions when the data arrives; search always walks this list rather than the
     * list on screen.
     */
    private var filteredRegions: List<RegionNode> = emptyList()
    private val suffixes = listOf("省", "市", "区")

    /**
     * Used as the failure callback for loading, so besides the toast it hides the spinner and
     * shows the list instead of leaving the dialog on the loading view.
     */
    private fun showMessage(s: String) {
        ContextUtils.showToast(context, s)

        loadingView.visibility = View.GONE
        recycler.visibility = View.VISIBLE
    }

    private val searchResults = mutableListOf<RegionNode>()

    /**
     * Depth-first and pre-order, so a parent lands before its descendants, and both are kept when
     * both match: query "A" over [A1 with child A2] gives [A1, A2]. The match is a case-sensitive
     * substring test.
     */
    private fun searchRegions(
        query: String, list: List<RegionNode>
    ): List<RegionNode> {
        val leveList = mutableListOf<RegionNode>()
        fun collectMatches(nodes: List<RegionNode>, query: String) {
            for (node in nodes) {
                if (node.name.contains(query)) leveList.add(node)
                if (node.children.isNotEmpty()) collectMatches(node.children, query)
            }
        }
        collectMatches(list, query)
        return leveList
    }

    /**
     * Looks only at top-level entries and returns the first matching index, or null when none
     * matches.
     */
    private fun findChinaIndex(): Int? {
        allRegions.forEachIndexed { index, region ->
            // 156 is the numeric country code of China
            if (region.id == 156) {
                return index
            }
        }
        return null
    }

    /**
     * The filtering flag is set while results are applied, and the editor action checks it and
     * drops searches that arrive in the meantime.
     */
    private fun applySearch(query: String) {
        filtering = true
        searchResults.clear()

        if (regionMode == 1) {
            val results = searchRegions(query, filteredRegions)
            searchResults.addAll(results)
        } else {
            val results = searchRegions(query, filteredRegions)
            searchResults.addAll(results)
            regionMode = 0
        }
        adapter.setItems(searchResults)
        adapter.notifyItemRangeChanged(0, adapter.items.size)
        filtering = false
    }

    /**
     * Descends into every node that does not match before moving on to its next sibling. When
     * initialRegionId is null, nothing is assigned.
     */
    private fun findSelectedRegion(regions: List<RegionNode>) {
        for (region in regions) {
            val id = region.id
            if (initialRegionId == null || id != initialRegionId) {
                findSelectedRegion(region.children)
                continue
            }
            selectedRegion = region
            break
        }
    }

    private fun selectChinaDefault() {
        val chinaIndex = findChinaIndex()
        if (chinaIndex == null) {
            return
        }
        val index: Int = chinaIndex
        selectedRegion = allRegions[index]
        updateSelection(selectedRegion)
    }

    private fun clearSelection() {
        selectedRegion = null
        updateSelection(null)
    }

    /**
     * A null selection lists the top level. A leaf lists its parent's children, so the leaf stays
     * visible among its siblings; a leaf at the top level has no parent, gets an empty list and
     * keeps the current items. Any other node lists its children.
     */
    private fun updateSelection(selected: RegionNode?) {
        val items: List<RegionNode> = when {
            selected == null -> allRegions
            selected.children.isEmpty() -> selected.parent?.children ?: emptyList()
            else -> selected.children
        }
        if (items.isNotEmpty()) {
            adapter.setItems(items)
        }
        // The refresh runs even when the items were kept, so that bindItem recomputes the
        // highlight for the new selection.
        adapter.notifyItemRangeChanged(0, adapter.items.size)
        updateBreadcrumb()
        updateModeTabs()
    }

    private fun updateModeTabs() {
        if (regionMode == 1) {
            overseasTV.isSelected = true
            chineseTV.isSelected = false
        } else {
            overseasTV.isSelected = false
            chineseTV.isSelected = true
        }
    }

    /**
     * Walks parent links up to the root, then reverses the chain so the root comes first. With no
     * selection it returns early, so the previous breadcrumb and selectedNames stay.
     */
    private fun updateBreadcrumb() {
        val node = selectedRegion
        if (node == null) {
            return
        }
        val chain = mutableListOf<RegionNode>()
        chain.add(node)

        var p = node.parent
        while (p != null) {
            chain.add(p)
            p = p.parent
        }
        chain.reverse()
        updateAddressBox(chain)
    }

    private fun updateAddressBox(nodes: List<RegionNode>) {
        addressBox.removeAllViews()

        val names = mutableListOf<String>()
        for ((_, node) in nodes.withIndex()) {
            val tv = LayoutInflater.from(context)
                .inflate(LayoutIds.itemRegion, addressBox, false)
                    as TextView

            tv.text = node.name
            names.add(node.name)

            // Tapping a breadcrumb entry makes that ancestor the selection, which lists its
            // children.
            tv.setOnClickListener {
                selectedRegion = node
                updateSelection(node)
            }

            addressBox.addView(tv)
        }

        Log.v("devlog", "names:$names")
        selectedNames = names.joinToString("")
    }

    private fun selectChinaMode() {
        regionMode = 0
        selectChinaDefault()
    }

    private fun selectOverseasMode() {
        regionMode = 1
        // Clearing the selection shows the top level, but the breadcrumb is left as it was because
        // updateBreadcrumb skips a null selection.
        clearSelection()
    }

    override fun onCreate() {
        super.onCreate()
        // Loading starts in the popup's lifecycle scope; results come back through the live data
        // observed below, and failures come back through showMessage.
        lifecycleScope.launch {
            CacheModel.loadAllRegions(
                ::showMessage
            )
        }

        // The adapter must be assigned before the observer is registered, because the observer
        // calls updateSelection, which uses this lateinit field.
        adapter = AddressAdapter()
        recycler.itemAnimator = null
        recycler.adapter = adapter

        // Region names are laid out as chips in rows that wrap.
        val layoutManager = FlexboxLayoutManager(context, FlexDirection.ROW, FlexWrap.WRAP)
        layoutManager.justifyContent = 0
        recycler.layoutManager = layoutManager

        chineseTV.setOnClickListener(this)
        overseasTV.setOnClickListener(this)
        confirmButton.setOnClickListener(this)
        cancelButton.setOnClickListener(this)
        resetButton.setOnClickListener(this)

        // Tapping an item selects it and drills into its children, or keeps its siblings listed
        // when it is a leaf.
        recycler.setOnItemClickListener { _, _, position, _ ->
            selectedRegion = adapter.items[position]
            updateSelection(selectedRegion)
        }

        // Stores the tree and reveals the list. It then either searches for the starting id or
        // defaults to the first top-level node, and renders that selection.
        CacheModel.getRegionsLiveData().observe(this) { data: List<RegionNode> ->
            allRegions = data
            filteredRegions = allRegions
            recycler.visibility = View.VISIBLE
            loadingView.visibility = View.GONE

            Log.v("devlog", "region:" + initialRegionId)
            if (initialRegionId != null) {
                findSelectedRegion(allRegions)
            } else {
                selectedRegion = allRegions[0]
            }
            updateSelection(selectedRegion)
        }

        // Blank input returns to the top level, and input equal to one of the suffixes is ignored.
        // Any other text is run as a search.
        searchInput.bindEditorAction(
            act,
            EditorInfo.IME_ACTION_SEARCH
        ) {
            if (filtering) {
                return@bindEditorAction
            }

            val text = searchInput.text.toString()
            if (text.isBlank()) {
                updateSelection(null)
                return@bindEditorAction
            }

            if (suffixes.contains(text)) {
                return@bindEditorAction
            }

            applySearch(text)
        }
    }

    override fun getImplLayoutId(): Int {
        return LayoutIds.dialogRegion
    }

    /**
     * Confirm does nothing until a region is selected, so the popup stays open. Reset reports two
     * nulls and closes. Cancel closes without calling the listener.
     */
    override fun onClick(v: View?) {
        val id = v?.id
        when (id) {
            ViewIds.chineseTv -> {
                selectChinaMode()
            }

            ViewIds.overseasTv -> {
                selectOverseasMode()
            }

            ViewIds.confirm -> {
                val region = selectedRegion
                if (region == null) {
                    return
                }
                onChangeListener?.invoke(region.id, selectedNames)
                dismiss()
            }

            ViewIds.cancel -> {
                dismiss()
            }

            ViewIds.reset -> {
                onChangeListener?.invoke(null, null)
                dismiss()
            }
        }
    }

    /**
     * Binds each node's name and highlights it when it is the selection or one of its ancestors,
     * so higher levels still show the chosen path.
     */
    inner class AddressAdapter : ViewHolderAdapter<RegionNode, AddressViewHolder>(LayoutIds.itemRegion) {

        /**
         * Compares ids while climbing parent links from the selection, and returns false when
         * nothing is selected.
         */
        private fun isSelectedOrAncestor(id: Int): Boolean {
            val selected = selectedRegion
            if (selected?.id == id) return true

            var p = selected?.parent
            while (p != null) {
                if (p.id == id) return true
                p = p.parent
            }
            return false
        }

        override fun holderFromView(v: View): AddressViewHolder {
            return AddressViewHolder(v)
        }

        override fun bindItem(holder: AddressViewHolder, region: RegionNode) {
            holder.textView.text = region.name
            holder.textView.isSelected = isSelectedOrAncestor(region.id)
        }
    }

    /**
     * Looks up the name view once per inflated row so that bindItem can reuse it.
     */
    inner class AddressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView
        private val rootView: View

        init {
            this.rootView = itemView
            this.textView = itemView.findViewById(ViewIds.itemName)
        }
    }

}
