/*
 * Bottom sheet that lists task blocks, with a count label and a delete button on each row. The
 * list it edits is blocks, a separate copy filled in init from the list passed in. onCreate hands
 * blocks to the adapter and sets the count. A row's delete button removes its entry by the
 * position recorded at bind time, refreshes the list and updates the count. Dismissing the sheet
 * runs onComplete, and the caller can then read blocks for what is left.
 */
package com.ixdenix.ags.view.dialog

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import app.ids.LayoutIds
import app.ids.ViewIds
import app.log.formatDateYmd
import app.log.getEstimateText
import com.ixdenix.ags.model.TaskBlock
import com.lxj.xpopup.core.BottomPopupView
import rtsp.BaseItemAdapter

class TaskAddBlockPopup(context: Context, block: List<TaskBlock>, private val onComplete: () -> Unit) :
    BottomPopupView(context) {
    private lateinit var adapter: BlockAdapter
    private val viewCache = mutableMapOf<Int, View>()
    /**
     * Keeps the caller's list as given. Deletions change only blocks, which is a separate
     * ArrayList.
     */
    var block: List<TaskBlock> = block
    val blocks: MutableList<TaskBlock> = arrayListOf()

    init {
        blocks.addAll(this.block)
    }

    override fun getImplLayoutId() = LayoutIds.popupTaskList

    /**
     * A count of zero shows an empty label instead of "0".
     */
    private fun setNumText(num: Int) {
        if (num > 0) {
            (findCachedView(ViewIds.tvCount) as TextView).text = num.toString()
        } else {
            (findCachedView(ViewIds.tvCount) as TextView).text = ""
        }
    }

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

    override fun onCreate() {
        adapter = BlockAdapter(context)
        (findCachedView(ViewIds.listView) as ListView).emptyView = (findCachedView(ViewIds.ivEmpty) as ImageView)
        (findCachedView(ViewIds.listView) as ListView).adapter = adapter
        adapter.setItems(blocks)
        setNumText(blocks.size)
        (findCachedView(ViewIds.llClose) as LinearLayout).setOnClickListener { dismiss() }
    }

    override fun onDismiss() {
        onComplete()
    }

    private inner class BlockAdapter(context: Context) :
        BaseItemAdapter<TaskBlock, BlockViewHolder>(context, LayoutIds.itemTaskBlock, arrayListOf()) {
        override fun createHolder(itemView: View) = BlockViewHolder(itemView)

        override fun bindViewHolder(item: TaskBlock, position: Int, holder: BlockViewHolder) {
            holder.blockName.text = item.blocks.blockName
            holder.regionName.text = item.blocks.regionName
            holder.blockNum.text = item.blocks.blockNum
            holder.area.text = this@TaskAddBlockPopup.context.getEstimateText(item.blocks.area)
            holder.createTime.text = formatDateYmd(item.blocks.createTime)
            // Stores the row index so the delete listener set up in the holder knows which entry
            // to remove.
            holder.position = position
        }
    }

    private inner class BlockViewHolder(itemView: View) {
        val blockName: TextView = itemView.findViewById(ViewIds.tvBlockName)
        val regionName: TextView = itemView.findViewById(ViewIds.tvRegionName)
        val blockNum: TextView = itemView.findViewById(ViewIds.tvBlockNum)
        val area: TextView = itemView.findViewById(ViewIds.tvArea)
        val createTime: TextView = itemView.findViewById(ViewIds.tvCreateTime)
        /**
         * Stays -1 until the holder is first bound.
         */
        var position = -1
        init {
            itemView.findViewById<ImageView>(ViewIds.ivDelete).setOnClickListener {
                // Example: with three blocks, deleting the row bound at position 1 leaves two
                // entries and the count shows 2.
                blocks.removeAt(position)
                adapter.notifyDataSetInvalidated()
                setNumText(blocks.size)
            }
        }
    }
}
