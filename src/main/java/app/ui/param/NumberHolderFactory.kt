/*
 * Invoked as a function, inflates param_number unattached and wraps it in a SeekBarViewHolder for
 * NumberSetting rows.
 */
package app.ui.param

import android.view.LayoutInflater
import android.view.ViewGroup
import com.ixdenix.ags.R

object NumberHolderFactory : ((LayoutInflater, ViewGroup) -> SeekBarViewHolder) {

    override fun invoke(inflater: LayoutInflater, parent: ViewGroup): SeekBarViewHolder {
        return SeekBarViewHolder(inflater.inflate(R.layout.param_number, parent, false))
    }
}
