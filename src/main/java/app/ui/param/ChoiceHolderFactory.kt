/*
 * Invoked as a function, inflates param_radio unattached (RecyclerView attaches it) and wraps the
 * view in a ChoiceViewHolder.
 */
package app.ui.param

import android.view.LayoutInflater
import android.view.ViewGroup
import com.ixdenix.ags.R

object ChoiceHolderFactory : ((LayoutInflater, ViewGroup) -> ChoiceViewHolder) {
    override fun invoke(inflater: LayoutInflater, parent: ViewGroup): ChoiceViewHolder {
        val view = inflater.inflate(R.layout.param_radio, parent, false)
        return ChoiceViewHolder(view)
    }
}
