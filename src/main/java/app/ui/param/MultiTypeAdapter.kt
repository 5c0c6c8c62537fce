/*
 * Shows a list of mixed items in one RecyclerView, with each item binding its own holder. View
 * types come from the items' runtime classes, and each class's holder factory is taken from its
 * first item, so all items of a class must accept the holders that factory builds.
 */
package app.ui.param

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class MultiTypeAdapter(
    items: List<ItemType>,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val items: List<ItemType> = items
    private val typeIndices: MutableMap<Class<*>, Int> = mutableMapOf()
    private val creators: MutableList<(inflater: LayoutInflater, parent: ViewGroup) -> RecyclerView.ViewHolder> = mutableListOf()

    init {
        rebuildTypes()
    }

    private fun rebuildTypes() {
        typeIndices.clear()
        creators.clear()
        var id = 0
        for (item in items)
            if (!typeIndices.containsKey(item.javaClass)) {
                // Ids follow first appearance: items of classes A, B, A, C give A 0, B 1 and C 2,
                // which also index creators in onCreateViewHolder.
                typeIndices[item.javaClass] = id++
                creators.add(item.createViewHolderFactory())
            }
    }

    abstract class ItemType(val viewType: Int) {
        abstract fun createViewHolderFactory(): (
            inflater: LayoutInflater,
            parent: ViewGroup,
        )-> RecyclerView.ViewHolder

        abstract fun bind(holder: RecyclerView.ViewHolder)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return creators[viewType].invoke(LayoutInflater.from(parent.context), parent)
    }

    override fun getItemViewType(position: Int): Int =
        typeIndices[items[position].javaClass] ?: 0

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        items[position].bind(holder)
    }
}
