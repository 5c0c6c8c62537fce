/*
 * Completes the holder creation of BaseRecyclerAdapter by inflating the layout given at
 * construction, without attaching it to the parent, and passing the view to holderFromView.
 */
package rtsp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class ViewHolderAdapter<T, VH : RecyclerView.ViewHolder> constructor(private val layoutId: Int) :
    BaseRecyclerAdapter<T, VH>() {
    override fun createViewHolder(parent: ViewGroup): VH {
        val v = LayoutInflater.from(parent.context).inflate(this.layoutId, parent, false)
        return this.holderFromView(v)
    }

    abstract fun holderFromView(view: View): VH
}
