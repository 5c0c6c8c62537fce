/*
 * RecyclerView adapter base whose item list starts empty. Subclasses supply createViewHolder and
 * bindItem, and onBindViewHolder passes bindItem the item at the bound position.
 */
package rtsp

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class BaseRecyclerAdapter<T, VH : RecyclerView.ViewHolder> constructor() : RecyclerView.Adapter<VH>() {
    private var itemList: List<T> = emptyList()

    fun getItems(): List<T> {
        return this.itemList
    }

    /** The same list as getItems(), for callers that read it as a property. */
    @get:JvmName("itemsList")
    val items: List<T> get() = itemList

    /**
     * Every replacement triggers a full rebind through notifyDataSetChanged, with no per-item
     * change events.
     */
    fun setItems(value: List<T>) {
        this.itemList = value
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    /**
     * viewType is ignored, so all rows share one holder type.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): VH {
        return this.createViewHolder(parent)
    }

    abstract fun bindItem(holder: VH, item: T)

    abstract fun createViewHolder(parent: ViewGroup): VH

    override fun onBindViewHolder(
        holder: VH,
        position: Int
    ) {
        this.bindItem(holder, this.itemList[position])
    }
}
