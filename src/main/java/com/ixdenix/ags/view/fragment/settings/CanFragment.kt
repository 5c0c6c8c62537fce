/*
 * Shows live CAN segments from DroneModel.canData in a RecyclerView, keyed by each segment's
 * length. The start and stop buttons only flip the listening flag, which decides whether incoming
 * batches are merged. Stopping keeps the current rows, and later batches merge into them again.
 * updateCanData replaces a row with the same length or appends a new one, and it notifies the
 * adapter row by row so the list refreshes without a full rebind.
 */
package com.ixdenix.ags.view.fragment.settings

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.ByteCodec
import app.protocol.Segment
import app.protocol.SegmentList
import callbacks.BaseFragment
import com.ixdenix.ags.R
import formatting.CanNameFormatter
import rtsp.ViewHolderAdapter
import app.viewmodel2.DroneModel

/**
 * CAN 数据查看页面
 */
class CanFragment : BaseFragment(R.layout.fragment_can) {

    /**
     * Starts true, so rows appear as soon as data is observed.
     */
    private var listening = true
    /**
     * Backing list shared with the adapter through setItems; updateCanData mutates it in place.
     */
    private val canDatas = mutableListOf<Segment>()
    private lateinit var adapter: CanAdapter
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    override fun setupViews() {
        adapter = CanAdapter()
        adapter.setItems(canDatas)
        val rv = findViewCached(R.id.can_list) as RecyclerView
        // Without an item animator, rows that change often are redrawn in place instead of being
        // animated.
        rv.setItemAnimator(null)
        rv.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        rv.adapter = adapter
        observeLiveData(DroneModel.canData) { segments -> onCanDataReceived(this, segments) }
        (findViewCached(R.id.btn_start) as TextView).setOnClickListener { v -> enableListening(this, v) }
        (findViewCached(R.id.btn_stop) as TextView).setOnClickListener { v -> disableListening(this, v) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releaseResources()
    }

    override fun releaseResources() {
        viewCache.clear()
    }

    private fun onCanDataReceived(fragment: CanFragment, segments: SegmentList?) {
        if (!fragment.listening) return
        segments?.let { fragment.updateCanData(it.items) }
    }

    private fun enableListening(fragment: CanFragment, v: View) {
        fragment.listening = true
    }

    private fun disableListening(fragment: CanFragment, v: View) {
        fragment.listening = false
    }

    /** 按 length 替换已有项或追加新项，并通知列表刷新 */
    private fun updateCanData(list: List<Segment>) {
        // Iterates over a snapshot, so changes to the incoming list during the loop do not affect
        // it. Worked case: with rows of length [3,5] and a batch [5,7], row 1 is replaced and
        // notifyItemChanged(1) runs; then 7 is appended and notifyItemInserted(2) runs.
        val copy = ArrayList<Segment>().apply { addAll(list) }
        copy.forEach { data ->
            val (_, existing) = findCanDataIndex(data.length)
            // The size is read before the add, so idx is the appended item's position.
            val idx: Int = existing ?: canDatas.size.also { canDatas.add(data) }
            if (existing != null) canDatas[idx] = data
            if (existing != null) adapter.notifyItemChanged(idx) else adapter.notifyItemInserted(idx)
        }
    }

    /**
     * Linear scan that returns the first row with a matching length; the Boolean only mirrors
     * whether an index was found.
     */
    private fun findCanDataIndex(length: Int): Pair<Boolean, Int?> {
        var i = 0
        for (data in canDatas) {
            if (data.length == length) return true to i
            i++
        }
        return false to null
    }

    private inner class CanAdapter : ViewHolderAdapter<Segment, CanViewHolder>(R.layout.item_can) {
        override fun holderFromView(v: View) = CanViewHolder(v)

        override fun bindItem(h: CanViewHolder, item: Segment) {
            h.nameView.text = CanNameFormatter.format(item.length)
            h.timeView.text = ByteCodec.toSpacedHex(item.payload)
            h.countView.text = item.offset.toString()
            h.hitView.text = item.count.toString()
            // Complete segments are drawn in the highlight colour and all others in the normal
            // colour, across all four columns.
            val color = if (item.complete) R.color.text_highlight else R.color.text_normal
            val res = this@CanFragment.resources
            val textColor = res.getColor(color)
            h.nameView.setTextColor(textColor)
            h.timeView.setTextColor(textColor)
            h.countView.setTextColor(textColor)
            h.hitView.setTextColor(textColor)
        }
    }

    private class CanViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val nameView: TextView = v.findViewById(R.id.can_name)
        val timeView: TextView = v.findViewById(R.id.can_time)
        val countView: TextView = v.findViewById(R.id.can_count)
        val hitView: TextView = v.findViewById(R.id.can_hit)
    }

    fun findViewCached(id: Int): View? {
        val cached = viewCache[id]
        if (cached != null) return cached
        // Misses are not cached, so a lookup made before the view exists can succeed later.
        val found = view?.findViewById<View>(id) ?: return null
        viewCache[id] = found
        return found
    }
}
